package com.startapp.smtrail.events;

public class StopNavigationEvent {
    /**
     * Event carrying a nullable stop-navigation flag.
     */
    public Boolean stopNaviation;

    public StopNavigationEvent(Boolean stopNavigation) {
        this.stopNaviation = stopNavigation;
    }
}
