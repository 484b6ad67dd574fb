/*
 * Holds one public boolean flag, set at construction, carried as an event payload.
 */
package com.startapp.smtrail.events;

public class ChangeServerPoisEvent {
    public boolean have_server_pois_changed;

    public ChangeServerPoisEvent(boolean have_server_pois_changed) {
        this.have_server_pois_changed = have_server_pois_changed;
    }
}
