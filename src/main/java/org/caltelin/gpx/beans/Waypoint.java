/*
 * Holds one GPX point: a name and position given at construction, plus an optional description,
 * elevation, symbol, source and extension data set afterwards. Latitude and longitude have no
 * setters, so a point's position cannot change after it is built.
 */
package org.caltelin.gpx.beans;

import java.util.HashMap;

/**
 * A GPX point: a featured waypoint (wpt) or a track point (trkpt). Latitude, longitude and
 * elevation are boxed; elevation stays null when the point has none.
 */
public class Waypoint {

    private String name;
    private String description;
    private Double latitude;
    private Double longitude;
    private Double elevation;
    private String sym;
    private String src;
    private HashMap<String, Object> extensionData;

    /**
     * The primitive coordinates are boxed into the Double fields, so getLatitude and getLongitude
     * never return null for a built point. Elevation is not set here and stays null until
     * setElevation is called.
     */
    public Waypoint(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public void setElevation(Double elevation) {
        this.elevation = elevation;
    }

    public String getSym() {
        return sym;
    }

    public void setSym(String sym) {
        this.sym = sym;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setExtensionData(HashMap<String, Object> extensionData) {
        this.extensionData = extensionData;
    }
}
