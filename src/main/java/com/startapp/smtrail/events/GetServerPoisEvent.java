/*
 * Holds one public boolean flag, set at construction, as an event payload.
 */
package com.startapp.smtrail.events;

public class GetServerPoisEvent {
    public boolean get_server_pois;

    public GetServerPoisEvent(boolean get_server_pois) {
        this.get_server_pois = get_server_pois;
    }
}
