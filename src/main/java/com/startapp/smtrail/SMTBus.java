package com.startapp.smtrail;

import com.startapp.smtrail.core.routers.SMTRouter;
import com.startapp.smtrail.model.Poi;

import org.caltelin.gpx.beans.Waypoint;
import org.greenrobot.eventbus.EventBus;

/**
 * The app's event bus and its events. The bus is EventBus.getDefault(), so screens that register
 * here also receive what the services post on the default bus.
 */
public final class SMTBus {

    /**
     * No separate instance: this is the library's default bus.
     */
    public static EventBus getDefault() {
        return EventBus.getDefault();
    }

    /**
     * The logged account, or null when nobody is logged; always kept sticky.
     */
    public static class SMTAccountUpdated {
        /**
         * Null means nobody is logged, so readers must handle a null account.
         */
        private final SMTAccountHelper.SMTAccount account;

        public SMTAccountUpdated(SMTAccountHelper.SMTAccount account) {
            this.account = account;
        }

        public SMTAccountHelper.SMTAccount getAccount() {
            return account;
        }
    }

    /**
     * A server point is near; distance is null for a beacon.
     */
    public static class SMTNearPoiEvent {
        public final Poi nearPoi;
        /**
         * Already formatted as text for display.
         */
        public final String distance;

        public SMTNearPoiEvent(Poi nearPoi, String distance) {
            this.nearPoi = nearPoi;
            this.distance = distance;
        }
    }

    /**
     * One of the user's own points is near.
     */
    public static class SMTMyPointEvent {
        public final Poi myPoint;
        public final String distance;

        public SMTMyPointEvent(Poi myPoint, String distance) {
            this.myPoint = myPoint;
            this.distance = distance;
        }
    }

    /**
     * A featured waypoint of the route being walked is near.
     */
    public static class SMTNearWaypointEvent {
        public final Waypoint nearWaypoint;
        public final String distance;

        public SMTNearWaypointEvent(Waypoint nearWaypoint, String distance) {
            this.nearWaypoint = nearWaypoint;
            this.distance = distance;
        }
    }

    /**
     * The router now takes the bearing from the compass or from the GPS.
     */
    public static class SMTBearingSourceChangeEvent {
        public final SMTRouter.BearingSource bearingSource;

        public SMTBearingSourceChangeEvent(SMTRouter.BearingSource bearingSource) {
            this.bearingSource = bearingSource;
        }
    }

    /**
     * Holds only statics and event classes, so it is never instantiated.
     */
    private SMTBus() {
    }
}
