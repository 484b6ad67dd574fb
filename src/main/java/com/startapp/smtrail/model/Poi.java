/*
 * Serializable location record: the constructor fills coordinates, elevation and descriptive
 * strings, while distance, keep-alive, beacon and ownership fields keep their defaults until
 * setters or package code assign them.
 */
package com.startapp.smtrail.model;

import java.io.Serializable;

public class Poi implements Serializable {
    int id;
    double poi_lat;
    double poi_lon;
    String poi_name;
    double poi_ele;
    String poi_cmt;
    String poi_url;
    String poi_src;
    String poi_sym;
    String poi_type;
    String poi_time;
    String poi_desc;
    /**
     * No getter exposes this value.
     */
    int poi_danger;
    /**
     * No setter or constructor argument assigns the beacon fields, so they stay 0 unless package
     * code writes them, and hasBeaconEnabled then reports false.
     */
    int beacon_enabled;
    int beacon_major;
    int beacon_minor;
    int beacon_threshold;
    long keepAlive;
    /**
     * Held apart from distance_m; neither setter updates the other, so the two can disagree.
     */
    String distance;
    float distance_m;
    boolean mine;

    /**
     * poi_ele follows poi_lon here, and poi_name and poi_desc come last, after poi_danger, unlike
     * the field order.
     */
    public Poi(int id, double poi_lat, double poi_lon, double poi_ele, String poi_cmt, String poi_url,
               String poi_src, String poi_sym, String poi_type, String poi_time, int poi_danger, String poi_name, String poi_desc  )
    {
        this.id = id;
        this.poi_lat = poi_lat;
        this.poi_lon = poi_lon;
        this.poi_ele = poi_ele;
        this.poi_cmt = poi_cmt;
        this.poi_url = poi_url;
        this.poi_src = poi_src;
        this.poi_sym = poi_sym;
        this.poi_type = poi_type;
        this.poi_time = poi_time;
        this.poi_danger = poi_danger;
        this.poi_name = poi_name;
        this.poi_desc = poi_desc;
    }

    public int getId(){return  id;}
    public double getLat(){return poi_lat;}
    public double getLon(){return poi_lon;}
    public String getName(){return poi_name;}
    public String getSrc(){return poi_src;}
    public String getUrl(){ return poi_url;}
    public String getDesc(){ return poi_desc;}

    public long getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(long keepAlive) {
        this.keepAlive = keepAlive;
    }

    public String getDistance() { return distance; }
    /**
     * Autoboxes the primitive field, so it never returns null; it reads 0.0 until
     * setDistanceMeters runs.
     */
    public Float getDistanceInMeters() { return distance_m; }

    public void setDistance(String distance) { this.distance = distance; }
    public void setDistanceMeters(float distance) { this.distance_m = distance; }
    /**
     * Any positive value counts as enabled; zero or a negative value means disabled.
     */
    public boolean hasBeaconEnabled() { return this.beacon_enabled>0; }
    public int getBeaconMajor() { return this.beacon_major; }
    public int getBeaconMinor() { return this.beacon_minor; }
    public int getBeaconThreshold() { return this.beacon_threshold; }
    public boolean isMine() {return mine;}
    public void setMine(boolean mine) {this.mine = mine;}
}
