package com.startapp.smtrail.api;

/**
 * Position sent to ask for the points near it.
 */
public class LocTemp {
    /**
     * The field names are the JSON keys, so renaming one changes the request.
     */
    public double smart_lat;
    public double smart_lon;

    public LocTemp(double smart_lat, double smart_lon) {
        this.smart_lat = smart_lat;
        this.smart_lon = smart_lon;
    }
}
