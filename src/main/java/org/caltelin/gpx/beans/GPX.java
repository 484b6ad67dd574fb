package org.caltelin.gpx.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * A GPX document: its tracks, written out by SMTUtils.saveRecordedGPX.
 */
public class GPX {

    private final List<Track> tracks = new ArrayList<Track>();

    public void addTrack(Track track) {
        tracks.add(track);
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this document.
     */
    public List<Track> getTracks() {
        return tracks;
    }
}
