/*
 * Holds one boxed Boolean flag, which may be null, set at construction.
 */
package com.startapp.smtrail.events;

public class StopNavigationEvent {
    public Boolean stopNavigation;

    public StopNavigationEvent(Boolean stopNavigation) {
        this.stopNavigation = stopNavigation;
    }
}
