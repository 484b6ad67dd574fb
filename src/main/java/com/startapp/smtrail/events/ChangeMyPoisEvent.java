/*
 * Holds one public boolean flag, set at construction, as an event payload.
 */
package com.startapp.smtrail.events;

public class ChangeMyPoisEvent {
    public boolean is_my_pois_changes;

    public ChangeMyPoisEvent(boolean is_my_pois_changes) {
        this.is_my_pois_changes = is_my_pois_changes;
    }
}
