package com.startapp.smtrail.model;

/**
 * A route zone as cached in the zones table.
 */
public class Zone {
    int id;
    String title;

    /**
     * There are no setters, so id and title stay as they were read from the zones table.
     */
    public Zone(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() { return id; }

    public String getTitle() { return title; }
}
