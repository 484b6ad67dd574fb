/*
 * Holds one trail's data for map display and stats: a GPX track, its map bounds, polyline style,
 * waypoints with matching map markers, and elevation, ascent, descent and distance figures that
 * callers compute and set. Only setWaypoints derives anything: it turns each waypoint into a
 * marker whose icon depends on the waypoint's symbol. The other members store or return what was
 * set. Name and track-point access go through the track, so setTrack must run before getName,
 * getTrackPoints or setName, or they throw a NullPointerException.
 */
package com.startapp.smtrail.core;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.startapp.smtrail.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.caltelin.gpx.beans.Track;
import org.caltelin.gpx.beans.Waypoint;

public class SMTTrail {

	/**
	 * Fixed at construction; the only field without a setter.
	 */
	private final String id;
	private Track track;
	private LatLngBounds bounds;
	/**
	 * Starts as a TreeSet, so Waypoint must be comparable, and points that are equal under
	 * compareTo collapse to one; setWaypoints swaps in the caller's set as it is.
	 */
	private Set<Waypoint> waypoints;
	/**
	 * Rebuilt only by setWaypoints, so it matches the waypoints only when that setter is used.
	 */
	private LinkedList<MarkerOptions> markers;
	private PolylineOptions pol;
	private double ascent;
	private double descent;
	private double minimumElevation;
	private double maximumElevation;
	private double distance;

	public SMTTrail(final String id) {
		this.id = id;
		this.markers = new LinkedList<MarkerOptions>();
		this.waypoints = new TreeSet<Waypoint>();
		// Default bounds, kept until setBounds replaces them.
		bounds = new LatLngBounds(new LatLng(-180, 0), new LatLng(180, 180));
		pol=new PolylineOptions();
	}

	public void setBounds(final LatLngBounds bounds) {
		this.bounds = bounds;
	}

	public void setPolylineOptions(PolylineOptions pol){
		this.pol=pol;
	}
	
	public PolylineOptions getPolylineOptions(){
		return this.pol;
	}
	public void setPol(PolylineOptions pol){
		this.pol=pol;
	}
	public LatLngBounds getBounds() {
		return bounds;
	}

	public void setTrack(final Track track) {
		this.track = track;
	}

	public void setMinimumElevation(final double min) {
		this.minimumElevation = min;
	}

	public void setMaximumElevation(final double max) {
		this.maximumElevation = max;
	}

	public String getName() {
		return track.getName();
	}

	public ArrayList<Waypoint> getTrackPoints() {
		return track.getTrackPoints();
	}

	public void setAscent(final double ascent) {
		this.ascent = ascent;
	}

	public void setDescent(final double descent) {
		this.descent = descent;
	}

	public Track getTrack() {
		return track;
	}

	public double getMinimumElevation() {
		return minimumElevation;
	}

	public double getMaximumElevation() {
		return maximumElevation;
	}

	public double getAscent() {
		return ascent;
	}

	public double getDescent() {
		return descent;
	}

	/**
	 * Sum of the two stored values, e.g. ascent 120 and descent 80 give 200.
	 */
	public double getGradient() {
		return ascent + descent;
	}

	public void setWaypoints(final Set<Waypoint> waypoints) {

		this.waypoints = waypoints;

		// prepare the marker options
		markers = new LinkedList<MarkerOptions>();
		// Markers follow the set's iteration order; an empty set leaves an empty list.
		for (Waypoint pnt : this.waypoints) {
			// Blue is the fallback for a null symbol or any value not matched below; matching is
			// case-sensitive, so "start" stays blue.
			int markerIcon = R.drawable.map_blue_marker;
			final String type = pnt.getSym();
			if (type != null) {
				if (type.equals("START")) {
					markerIcon = R.drawable.map_start_marker;
				} else if (type.equals("END")) {
					markerIcon = R.drawable.map_end_marker;
				} else if (type.equals("SOS")) {
					markerIcon = R.drawable.map_sos_marker;
				} else if (type.equals("SUPPORT")) {
					markerIcon = R.drawable.map_provisioning_marker;
				} else if (type.equals("MILESTONE")) {
					markerIcon = R.drawable.map_milestone_marker;
				}
			}

			final MarkerOptions options = new MarkerOptions().position(
					new LatLng(pnt.getLatitude(), pnt.getLongitude())).icon(
					BitmapDescriptorFactory.fromResource(markerIcon)).title(
					pnt.getName()).snippet(pnt.getDescription());

			markers.add(options);
		}
	}

	public Set<Waypoint> getWaypoints() {
		return waypoints;
	}

	/**
	 * Returns the live list, so a caller's changes alter this trail's markers.
	 */
	public List<MarkerOptions> getMarkerOptions() {
		return markers;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getDistance() {
		return distance;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		track.setName(name);
	}
}
