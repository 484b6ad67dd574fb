/*
 * Holds one track as a name, a description and an ordered, mutable list of points. The list starts
 * empty, and the getter returns the live list, so callers add points to it directly.
 */
package org.caltelin.gpx.beans;

import java.util.ArrayList;

/**
 * A GPX track (trk): a name, a description and its points in order.
 */
public class Track {

    private String name;
    private String description;
    private ArrayList<Waypoint> trackPoints = new ArrayList<Waypoint>();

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

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }

    /**
     * Replaces the list outright, and a null passed here reaches later callers of getTrackPoints
     * unchanged.
     */
    public void setTrackPoints(ArrayList<Waypoint> trackPoints) {
        this.trackPoints = trackPoints;
    }
}
