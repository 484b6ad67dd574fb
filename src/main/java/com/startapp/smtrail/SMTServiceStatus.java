/*
 * Holds SMTService's current navigation mode and tells registered listeners when it changes. The
 * value is UNKNOWN until the first setStatus call.
 */
package com.startapp.smtrail;

import java.util.ArrayList;

/** Object that encapsulate information about SMTService status
 * Fields:
 * status: indicates if SMTService navigate and in what mode.
 * **/
public class SMTServiceStatus {

    public interface SMTServiceStatusListener {
        public void onServiceStatusChange(Status status);
    }

    public enum Status {
        UNKNOWN, IDLE, TRAIL, GOTO, BEARING, NORTH
    };

    private Status status = Status.UNKNOWN;
    private final ArrayList<SMTServiceStatusListener> listeners = new ArrayList<>();

    public SMTServiceStatus() { }

    public void register(SMTServiceStatusListener listener) {
        listeners.add(listener);
    }

    public void unregister(SMTServiceStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners hear only real changes, so a repeated IDLE is not announced again. They are called
     * synchronously while the list is being iterated. A listener that registers or unregisters
     * inside its callback makes the for-each throw ConcurrentModificationException.
     */
    public void setStatus(Status status) {
        if (this.status != status) {
            this.status = status;
            for(SMTServiceStatusListener listener : listeners)
                listener.onServiceStatusChange(status);
        }
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
