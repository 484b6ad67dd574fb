/*
 * Holds the current sponsor, trail and point selection shared by the map, trail and point screens,
 * and pushes changes to registered listeners. Setting a sponsor clears the trail and the point,
 * setting a trail clears the point, and setting a point clears the trail. Of these, only the
 * sponsor id is saved, in the same "be_preferences" file that SMTFilters uses. The provisional
 * fields, server POIs, closest point, location and page index are plain holders; of them, only the
 * server POI setter notifies anyone.
 */
package com.startapp.smtrail;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.model.Sponsor;

import java.util.ArrayList;
import java.util.List;

import org.caltelin.gpx.beans.Waypoint;

/** Object that encapsulate information about selection in screens for Map, Trails and Points
 * Fields:
 * selectedSponsor: last selected sponsor, its id is persisted and can be loaded again
 * selectedTrail: last selected trail, it is not persistent. When a trail is selected the selectedPoint is reset to null.
 * selectedPoint: last point selected. If the point is selected here then selectedTrail is reset to null.
 * preferences: to persist just the id_sponsor_select
 * **/
public class SMTSelection {

    /**
     * Each setter passes only the item it changed and nulls for the other two. Any setter called
     * with null therefore delivers three nulls, so the listener cannot tell which selection was
     * cleared.
     */
    public interface SMTSelectionListener {
        public void onSelectionChange(Sponsor sponsor, MTrack track, Waypoint point);
    }

    public interface SMTServerPoisListener {
        public void onServerPoisChange(List<Poi> pois);
    }

    /**
     * Public and written directly; setting it notifies no listener.
     */
    public Waypoint nearPoi;

    /**
     * Copy of the stored sponsor id. The value 0 is written when no sponsor is selected.
     */
    private int id_sponsor_select;
    private Sponsor selectedSponsor;
    private MTrack selectedTrail;
    /**
     * This and the other provisional fields are independent of the real selection: setting them
     * fires no listener and clears nothing.
     */
    private MTrack selectedTrail_provisional;
    private Waypoint selectedPoint;
    private Waypoint selectedPoint_provisional;
    private Poi selectedPoi_provisional;
    /**
     * Starts as an empty list, but setServer_pois stores whatever reference it is given.
     */
    private List<Poi> server_pois;
    private Waypoint closestPoint;
    private Location lastLocation;
    private int pointPageSelected = 0;
    private final ArrayList<SMTSelectionListener> selectionListeners = new ArrayList<>();
    private final ArrayList<SMTServerPoisListener> poisListeners = new ArrayList<>();
    private SharedPreferences preferences;
    private Context context;
    private boolean isFirstCharge = true;


    public SMTSelection(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("be_preferences", Context.MODE_PRIVATE);
        server_pois = new ArrayList<>();
    }

    /**
     * Needs SMT.storage to be set. The loop has no break, so if two sponsors share the stored id,
     * the last one wins. If none match, selectedSponsor keeps its previous value instead of being
     * reset. No listener is notified.
     */
    public void chargeSavedSponsorSelected(){
        id_sponsor_select = preferences.getInt("id_sponsor_select", 0);
        // Take sponsor if it is actually on sponsor list
        for (Sponsor sponsor : SMT.storage.getSponsors()) {
            if (id_sponsor_select == sponsor.getId()) {
                selectedSponsor = sponsor;

            }
        }
    }

    public void registerSelection(SMTSelectionListener listener) {
        selectionListeners.add(listener);
    }

    public void unregisterSelection(SMTSelectionListener listener) {
        selectionListeners.remove(listener);
    }

    public void registerPois(SMTServerPoisListener listener) {
        poisListeners.add(listener);
    }

    public void unregisterPois(SMTServerPoisListener listener) {
        poisListeners.remove(listener);
    }

    public void setSelectedSponsor(Sponsor selectedSponsor) {

        // Identity check: a different Sponsor object with the same id counts as a change, so
        // preferences are rewritten and listeners are notified.
        if (selectedSponsor == this.selectedSponsor)
            return;
        // Persist new id selected in shared preferences
        SharedPreferences.Editor edt = preferences.edit();
        if (selectedSponsor != null) {
            edt.putInt("id_sponsor_select", selectedSponsor.getId());
        } else {
            // A stored 0 later selects a sponsor only if one in storage really has id 0.
            edt.putInt("id_sponsor_select", 0);
        }
        // commit() writes synchronously, so the id is on disk before the field changes and
        // listeners run.
        edt.commit();
        this.selectedSponsor = selectedSponsor;
        // Update sponsor selected
        selectedTrail = null;
        selectedPoint = null;
        for (SMTSelectionListener listener : selectionListeners) {
            listener.onSelectionChange(this.selectedSponsor, null, null);
        }
    }

    public Sponsor getSelectedSponsor() {
        return selectedSponsor;
    }

    public void setSelectedTrack(MTrack selectedTrail) {
        // Same identity shortcut as for sponsors. The sponsor is left unchanged and the point is
        // cleared.
        if (selectedTrail == this.selectedTrail)
            return;
        this.selectedTrail = selectedTrail;
        // Update trail selected
        selectedPoint = null;
        for (SMTSelectionListener listener : selectionListeners) {
            listener.onSelectionChange(null, selectedTrail, null);
        }
    }

    public MTrack getSelectedTrack() {
        return selectedTrail;
    }

    public MTrack getSelectedTrail_provisional() {return selectedTrail_provisional;}

    public void setSelectedTrail_provisional(MTrack selectedTrail_provisional) {
        this.selectedTrail_provisional = selectedTrail_provisional;
    }

    public void setSelectedPoint(Waypoint selectedPoint) {
        // Selecting a point clears the trail, but the sponsor stays selected.
        if (selectedPoint == this.selectedPoint)
            return;
        // Update point selected
        selectedTrail = null;
        this.selectedPoint = selectedPoint;
        for (SMTSelectionListener listener : selectionListeners) {
            listener.onSelectionChange(null, null, selectedPoint);
        }
    }

    public Waypoint getSelectedPoint() {
        return selectedPoint;
    }

    public Waypoint getSelectedPoint_provisional() {return selectedPoint_provisional;}

    public void setSelectedPoint_provisional(Waypoint selectedPoint_provisional) {
        this.selectedPoint_provisional = selectedPoint_provisional;
    }

    public Poi getSelectedPoi_provisional() {return selectedPoi_provisional;}

    public void setSelectedPoi_provisional(Poi selectedPoi_provisional) {
        this.selectedPoi_provisional = selectedPoi_provisional;
    }

    public void setClosestPoint(Waypoint closestPoint) {
        this.closestPoint = closestPoint;
    }

    public Waypoint getClosestPoint() {
        return closestPoint;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Location getLastLocation() { return lastLocation; }

    public List<Poi> getServer_pois() {return server_pois;}

    /**
     * Unlike the selection setters, this one has no equality check: every call notifies every
     * listener, even when passed the same list.
     */
    public void setServer_pois(List<Poi> server_pois) {
        this.server_pois = server_pois;
        // Notify pois listeners
        for (SMTServerPoisListener listener : poisListeners) {
            listener.onServerPoisChange(this.server_pois);
        }
    }

    public int getPointPageSelected() {
        return pointPageSelected;
    }

    /**
     * No range check; whoever reads it must accept any int.
     */
    public void setPointPageSelected(int pointPageSelected) {
        this.pointPageSelected = pointPageSelected;
    }

    public boolean isFirstCharge() {
        return this.isFirstCharge;
    }

    public void setFirstCharge(boolean firstCharge) {
        this.isFirstCharge = firstCharge;
    }


}
