/*
 * Abstract base for navigation routers. It merges location fixes, taken from either the platform
 * GPS provider or a Bluetooth GNSS receiver, with orientation-sensor readings to keep a current
 * bearing and a desired bearing, and it passes events on to registered listeners. start() checks
 * permissions, hooks into the Bluetooth manager, and requests platform GPS updates only when that
 * manager is not started; later Bluetooth status changes switch platform updates off or back on.
 * Each location or sensor event stores its readings, recomputes the current bearing, then calls
 * the subclass's updateDesiredBearing, which reports through setDesiredBearing. stop() clears the
 * listeners and unregisters from every source.
 */
package com.startapp.smtrail.core.routers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.core.SMTRouterListener;

import es.zalrolia.gnss.bt.device.GNSSBluetoothManager;
import es.zalrolia.gnss.bt.device.GPSBTLocationProvider;

import java.util.LinkedList;

import org.caltelin.gpx.beans.Waypoint;

public abstract class SMTRouter implements
		LocationListener, SensorEventListener,
		GNSSBluetoothManager.GNSSBluetoothManagerStatusListener, GPSBTLocationProvider.GPSBTLocationProviderDelegate {

	/**
	 * Listeners are called in registration order. register adds without checking for duplicates,
	 * so a listener registered twice is called twice, and unregister removes only one occurrence.
	 */
	private final LinkedList<SMTRouterListener> listeners = new LinkedList<>();

	private int currentBearing;
	private int desiredBearing;

	/**
	 * Raw readings from the latest fix and the latest sensor event, kept separately so
	 * updateCurrentBearing can choose between them whenever either one changes.
	 */
	private float locationBearing;
	private float locationSpeed;
	private int sensorBearing;

	private final LocationManager lman;
	private final SensorManager sman;

	private Location location;
	private GPSBTLocationProvider btProvider;
	/**
	 * Time in ms from SystemClock.elapsedRealtime of the last desired-bearing notification; it
	 * starts at 0.
	 */
	private long lastDesiredBearingNotify;

	public enum BearingSource {
		COMPASS,
		GPS
	}

	public enum Type {
		BEARING,
		GOTO,
		NORTH,
		TRACK
	}

	private final Type type;
	private BearingSource bearingSource;

	/**
	 * Wall-clock time in ms of the last posted bearing-source event; it stays null until the first
	 * post.
	 */
	private Long lastBearingSourceChangeNotify;

	public SMTRouter(Context context, Type type) {
		lman = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		sman = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.type = type;

		bearingSource = null;
		lastBearingSourceChangeNotify = null;
	}

	protected abstract void startSpeech();

	public abstract Intent getIntent(Context context);

	public abstract String getGAName();

	public abstract String getGACategory();

	public int getCurrentBearing() {
		return currentBearing;
	}

	public int getDesiredBearing() {
		return desiredBearing;
	}

	public LocationManager getLocationManager() {
		return lman;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * These geometry getters return zero unless a subclass overrides them.
	 */
	public int getSeparation() {
		return 0;
	}

	public int getAlpha() {
		return 0;
	}

	public int getBeta() {
		return 0;
	}

	public int getPrecision() {
		return 0;
	}

	public int getDelta() {
		return 0;
	}

	public int getRelativeHeading() {
		return 0;
	}

	public String getActiveSegment() {
		return "[A, B]";
	}

	/** Devuelve la distancia al próximo punto.
	 * @return La distancia al próximo punto.*/
	public abstract int getDistanceToNextPoint();

	/** Devuelve la distancia restante hasta el final.
	 * @return La distancia restante al final. */
	public abstract int getDistanceToDestination();

	/** Devuelve el número de waypoints en la trayectoria.
	 * @return El número de waypoints. */
	public abstract int getWaypointCount();

	/** Devuelve el índice del waypoint actual.
	 * @return El índice del waypoint actual. */
	public abstract int getCurrentWaypointIndex();

	/** Devuelve el nombre del waypoint siguiente.
	 * @return El nombre del waypoint siguiente. */
	public abstract String getNextWaypoint();

	/** Devuelve el nombre de la traza.
	 * @return El nombre de la traza*/
	public abstract String getTrackName();

	/** Devuelve el tipo de router.
	 * @return Tipo del router.*/
	public Type getType() {
		return type;
	}

	public abstract String getTitle();

	public abstract String getMessage();

	private void notifyCurrentBearingChanged() {
		for (SMTRouterListener listener : listeners) {
			listener.onCurrentBearingChanged(this);
		}
	}

	private void notifyDesiredBearingChanged() {
		for (SMTRouterListener listener : listeners) {
			listener.onDesiredBearingChanged(this);
		}
	}

	public void notifyFeaturedWaypointReached(Waypoint wp) {
		for (SMTRouterListener listener : listeners) {
			listener.onFeaturedWaypointReached(this, wp);
		}
	}

	protected void notifyDestinyReached() {
		for (SMTRouterListener listener : listeners) {
			listener.onDestinyReached(this);
		}
	}

	private void notifyLocationProviderAvailable() {
		for (SMTRouterListener listener : listeners) {
			listener.onLocationProviderAvailable(this);
		}
	}

	private void notifyLocationProviderDisabled() {
		// Clearing the fix makes getLocation return null and makes the next sensor event fall back
		// to the compass bearing.
		location = null;

		for (SMTRouterListener listener : listeners) {
			listener.onLocationProviderDisabled(this);
		}
	}

	private void notifyLocationProviderEnabled() {
		for (SMTRouterListener listener : listeners) {
			listener.onLocationProviderEnabled(this);
		}
	}

	private void notifyLocationProviderUnavailable() {
		location = null;

		for (SMTRouterListener listener : listeners) {
			listener.onLocationProviderUnavailable(this);
		}
	}

	public void notifyNextWaypointChanged(int index) {
		for (SMTRouterListener listener : listeners) {
			listener.onNextWaypointChanged(this, index);
		}
	}

	public void notifyLocationChanged() {
		for (SMTRouterListener listener : listeners) {
			listener.onLocationChanged(this, location);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Speed and bearing are stored before the recalculation because updateCurrentBearing reads
		// them together with location.
		locationBearing = location.getBearing();
		locationSpeed = location.getSpeed();
		this.location = location;
		updateCurrentBearing();
		updateDesiredBearing();
		notifyLocationChanged();
	}

	@Override
	public void onProviderDisabled(String s) {
		Log.d("SMTrail", "[SMTRouter] [onProviderDisabled]: " + s);
		// Only the GPS provider is ever requested, so events from other providers are ignored.
		if (!s.equals(LocationManager.GPS_PROVIDER)) return;
		notifyLocationProviderDisabled();
	}

	@Override
	public void onProviderEnabled(String s) {
		Log.d("SMTrail", "[SMTRouter] [onProviderEnabled]: " + s);
		if (!s.equals(LocationManager.GPS_PROVIDER)) return;
		notifyLocationProviderEnabled();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// For TYPE_ORIENTATION, values[0] is the azimuth in degrees; the cast truncates it, e.g.
		// 359.7 becomes 359. Unlike a location update, this path does not notify location
		// listeners.
		sensorBearing = (int) sensorEvent.values[0];
		updateCurrentBearing();
		updateDesiredBearing();
	}

	/** Actualiza el rumbo deseado. */
	protected abstract void updateDesiredBearing();

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
		if (!s.equals(LocationManager.GPS_PROVIDER)) return;
		// Any status other than AVAILABLE, such as OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE, is
		// reported as unavailable and clears the stored fix.
		if (i != LocationProvider.AVAILABLE) {
			notifyLocationProviderUnavailable();
		} else {
			notifyLocationProviderAvailable();
		}
	}

	public void register(SMTRouterListener listener) {
		listeners.add(listener);
	}

	private void setCurrentBearing(int bearing) {
		// Listeners hear only real changes, unlike the desired bearing, which is also re-sent on a
		// timer.
		if (currentBearing != bearing) {
			currentBearing = bearing;
			notifyCurrentBearingChanged();
		}
	}

	protected void setDesiredBearing(int desiredBearing) {
		Log.d("SMTrail", "[SMTRouter] setDesiredBearing: " + desiredBearing);

		final long now = SystemClock.elapsedRealtime();
		// The value is re-sent even when it has not changed, but only once more than 100 ms have
		// passed since the last send. Listeners therefore get periodic refreshes without one call
		// per sensor event. lastDesiredBearingNotify starts at 0, so the first call always sends.
		if (this.desiredBearing != desiredBearing || now - lastDesiredBearingNotify > 100) {
			Log.d("SMTrail", "[SMTRouter] actually setting desired bearing: " + desiredBearing);
			this.desiredBearing = desiredBearing;
			notifyDesiredBearingChanged();
			lastDesiredBearingNotify = now;
		}
	}

	/** Empieza a escuchar eventos del router. Debe de ser llamada antes
	 * de comenzar a usarlo. */
	public boolean start(Context context) {
		Log.d("SMTrail", "[SMTRouter] start: start");
		// Returns false only when none of the three location permissions is granted; any one of
		// them is enough to continue.
		if (	ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
		) {
			return false;
		}
		final LocationProvider prov = lman.getProvider(LocationManager.GPS_PROVIDER);
		// With no GPS provider the method returns false before anything is registered.
		if (prov == null) return false;
		final GNSSBluetoothManager manager = GNSSBluetoothManager.getInstance();
		btProvider = new GPSBTLocationProvider(this);
		manager.addStatusListener(this);
		manager.addSentenceListener(btProvider);

		Log.d("SMTrail", "[SMTRouter] start: listening bt gps provider");
		// If the Bluetooth receiver is already running, platform updates are skipped and its state
		// is pushed at once as a provider status; the 0 argument is only logged.
		if (!manager.isStarted()) {
			Log.d("SMTrail", "[SMTRouter] start: starting device location provider");
			lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
		} else {
			Log.d("SMTrail", "[SMTRouter] start: calling status change");
			onGPSBTStatusChange(0);
		}

		// The orientation sensor is registered whichever fix source is active, so a compass
		// bearing is always there for low speeds.
		Sensor s = sman.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sman.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);

		Log.d("SMTrail", "[SMTRouter] start: registering device gps provider");

		// Speech starts last, after every source has been registered.
		startSpeech();

		return true;
	}

	public void stop() {
		// Listeners are dropped here, so a router that is started again needs its listeners
		// registered again.
		listeners.clear();
		// If removing updates throws, the stack trace is printed and the sensor and Bluetooth
		// teardown still runs.
		try {
			lman.removeUpdates(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sman.unregisterListener(this);
		Log.d("SMTrail", "[SMTRouter] stop: unregistering sensor manager");
		GNSSBluetoothManager.getInstance().removeSentenceListener(btProvider);
		GNSSBluetoothManager.getInstance().removeStatusListener(this);
		Log.d("SMTrail", "[SMTRouter] stop: unregistering gps bt");
	}

	/** Deja de escuchar al router.
	 * @param listener Escuchador a dejar de escuchar.*/
	public void unregister(SMTRouterListener listener) {
		listeners.remove(listener);
	}


	@Override
	public void onGNSSBluetoothStatusChange(int status) {
		Log.d("SMTrail", "[SMTRouter] [GNSSBTStatusChanged]: new status " + status);
		final GNSSBluetoothManager m = GNSSBluetoothManager.getInstance();
		// While the Bluetooth receiver is started, platform updates are removed so fixes come from
		// one source at a time; when it stops, they are requested again.
		if (m.isStarted()) {
			lman.removeUpdates(this);
		} else {
			lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
		}
	}

	@Override
	public void onGPSBTStatusChange(int status) {
		Log.d("SMTrail", "[SMTRouter] [GPSBTStatusChanged]: new status " + status);
		// Maps the Bluetooth state onto a GPS provider status through onStatusChanged: started
		// becomes AVAILABLE, anything else becomes OUT_OF_SERVICE. The null bundle is never read
		// there.
		if (GNSSBluetoothManager.getInstance().isStarted()) {
			onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		} else {
			onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
		}
	}

	@Override
	public void onGPSBTLocationUpdate(Location location) {
		Log.d("SMTrail", "[SMTRouter] [GPSBTLocationUpdated]: new location " + location);
		// Bluetooth fixes take the same path as platform fixes.
		onLocationChanged(location);
	}

	private void updateCurrentBearing() {
		if (location == null) {
			setCurrentBearing(sensorBearing);
			bearingSourceChangeNotify(BearingSource.COMPASS);
		} else {
			Log.d("SMTrail", "[SMTRouter] updateCurrentBearing: locationSpeed = " + locationSpeed);
			// Below 1 m/s the GPS course is not used and the compass wins: 0.6 m/s gives
			// sensorBearing, while 2.5 m/s with a fix bearing of 87.9 gives 87.
			if (locationSpeed < 1) {
				setCurrentBearing(sensorBearing);
				bearingSourceChangeNotify(BearingSource.COMPASS);
			} else {
				setCurrentBearing((int) locationBearing);
				bearingSourceChangeNotify(BearingSource.GPS);
			}
		}
	}

	private void bearingSourceChangeNotify(BearingSource bearingSource) {
		Log.d("SMTrail", "[SMTRouter] bearingSourceChangeNotify");

		// The first call always posts, whatever the source.
		if (this.bearingSource == null || lastBearingSourceChangeNotify == null) {
			Log.d("SMTrail", "[SMTRouter] bearingSourceChangeNotify: first time, notifying");
			this.bearingSource = bearingSource;
			lastBearingSourceChangeNotify = System.currentTimeMillis();
			SMTBus.getDefault().postSticky(new SMTBus.SMTBearingSourceChangeEvent(bearingSource));
		} else {
			// For the same source nothing is posted and the timestamp is not refreshed, so the 30
			// s window counts from the last actual post.
			if (this.bearingSource == bearingSource) {
				Log.d("SMTrail", "[SMTRouter] bearingSourceChangeNotify: same src");
			} else {

				// A switch within 30 s of the last post is dropped, and bearingSource keeps its
				// old value, so later events retry the switch. For example, COMPASS is posted at 0
				// s, a GPS request at 12 s is ignored, and one at 31 s is posted.
				if (System.currentTimeMillis() - lastBearingSourceChangeNotify >= 30 * 1e3) {
					Log.d("SMTrail", "[SMTRouter] bearingSourceChangeNotify: already notified, notifiying");
					this.bearingSource = bearingSource;
					lastBearingSourceChangeNotify = System.currentTimeMillis();
					SMTBus.getDefault().postSticky(new SMTBus.SMTBearingSourceChangeEvent(bearingSource));
				} else {
					Log.d("SMTrail", "[SMTRouter] bearingSourceChangeNotify: already notified, waiting");
				}
			}
		}
	}
}
