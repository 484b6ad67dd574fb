/*
 * Shows a Google map in one of two modes chosen once from the launching intent. In view mode it
 * draws the selected track, local POIs in green and server POIs with the default marker, and shows
 * the reverse-geocoded address of the current position in a card. In record mode it shows record
 * buttons instead; while recording is on, each fix from the device GPS, or from a Bluetooth GNSS
 * receiver when one is running, is appended to locationList and drawn as a blue line. The list is
 * saved through a naming screen and saveGPX. onCreateView requests the map asynchronously, so
 * drawing and camera moves wait for onMapReady. Listeners registered in onCreateView and onStart
 * are removed in onDestroy.
 */
package com.startapp.smtrail.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSelection;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.model.Sponsor;
import com.startapp.smtrail.popup.ConfirmationPopup;
import com.startapp.smtrail.popup.ErrorPopup;
import com.startapp.smtrail.utils.AppManager;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;

import es.zalrolia.gnss.bt.device.GNSSBluetoothManager;
import es.zalrolia.gnss.bt.device.GPSBTLocationProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.caltelin.gpx.beans.GPX;
import org.caltelin.gpx.beans.Track;
import org.caltelin.gpx.beans.Waypoint;

/**
 * Acts as the callback for selection and server-POI changes, map readiness, device location
 * updates, Bluetooth receiver status and Bluetooth fixes, so all of these end up calling back into
 * this one screen.
 */
public class MapActivity extends SMTActivity implements View.OnClickListener, SMTSelection.SMTSelectionListener, SMTSelection.SMTServerPoisListener, Comparable<Object>, OnMapReadyCallback, LocationListener, GNSSBluetoothManager.GNSSBluetoothManagerStatusListener, GPSBTLocationProvider.GPSBTLocationProviderDelegate {

    // Record routes
    TextView btnStartRecord, btnSaveRecord, btnCancelRecord;
    MapFragment mapFragment;
    LinearLayout recordSaveCancelOptions;
    View card_myPosition;
    TextView tv_myPosition;
    View recordRouteOptions;
    /**
     * Set once from the "record_route" extra. It stops updateMap from drawing, makes
     * updateLocation show the record buttons instead of the address card, and turns on the
     * Bluetooth handling in onStart and onResume.
     */
    boolean recordRoute = false;
    /**
     * True between the start button and cancel. It decides whether fixes are added to the route
     * and whether back asks for confirmation.
     */
    boolean isRecordingRoute = false;

    /**
     * Matched in onActivityResult to recognise the result of the route-naming screen.
     */
    private final int SAVE_ROUTE_REQUEST_CODE = 1111;

    // My location
    private Location myLocation;
    /**
     * Used only from the background thread started in updateLocation.
     */
    private Geocoder geocoder;
    public AccessibilityManager amanager;

    // Tracks
    private MTrack track;

    // Google Maps
    private SpeakerManager spm;
    /**
     * Stays null until onMapReady runs, so every use here checks for null first.
     */
    private GoogleMap googleMap;
    private LocationManager locationManager;
    /**
     * Replaced in onResume and by onServerPoisChange; updateMap draws both lists on every redraw.
     */
    private List<Poi> localPois;
    private List<Poi> serverPois;
    /**
     * Recorded waypoints, kept in arrival order. Cleared on cancel and handed to the GPX track in
     * saveGPX.
     */
    private ArrayList<Waypoint> locationList;
    /**
     * Created again on each onStart in record mode; the same instance has to be passed to
     * removeSentenceListener to unregister it.
     */
    private GPSBTLocationProvider btProvider;
    /**
     * Latch that keeps the low-accuracy toasts from repeating on every fix while accuracy stays
     * poor. It is reset by the next fix with good accuracy.
     */
    private Boolean is_accuracy_message_sent = false;

    /**
     * Sets up data, views and listeners. The map is not available yet: drawing happens once
     * getMapAsync delivers onMapReady.
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        //----------------------------------- init data -------------------------------------
        setContentView(R.layout.activity_map);
        // Paired with removeActivity in onDestroy.
        AppManager.getAppManager().addActivity(this);

        // The mode is fixed for the life of this screen; nothing here changes recordRoute later.
        recordRoute = getIntent().getExtras().getBoolean("record_route");
        geocoder = new Geocoder(this);
        amanager = (AccessibilityManager) getApplicationContext().getSystemService(ACCESSIBILITY_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Speaks the screen title, queued behind any speech already playing.
        spm = new SpeakerManager(this);
        if (recordRoute) {
            spm.playSMSwithTTS(getString(R.string.title_activity_explore_record_track), TextToSpeech.QUEUE_ADD);
        } else {
            spm.playSMSwithTTS(getString(R.string.tab_home_map), TextToSpeech.QUEUE_ADD);
        }
        this.mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
        // onMapReady runs later with the map; until then googleMap is null and updateMap returns
        // early.
        this.mapFragment.getMapAsync(this);

        localPois = new ArrayList<>();
        serverPois = new ArrayList<>();
        locationList = new ArrayList<Waypoint>();

        // Initial track. onSelectionChange replaces it afterwards, and these registrations are
        // undone in onDestroy.
        track = SMTApp.selection.getSelectedTrack();
        SMTApp.selection.registerSelection(this);
        SMTApp.selection.registerPois(this);

        SMTApp.trackScreen(getClass());

        //-----------------------------------------------------------------------------------

        //----------------------------------- init views ------------------------------------
        card_myPosition = findViewById(R.id.card_my_position);
        tv_myPosition = card_myPosition.findViewById(R.id.tv_my_position);
        recordRouteOptions = findViewById(R.id.record_route_options);
        btnStartRecord = recordRouteOptions.findViewById(R.id.btn_start_record);
        btnSaveRecord = recordRouteOptions.findViewById(R.id.btn_save_record);
        btnCancelRecord = recordRouteOptions.findViewById(R.id.btn_cancel_record);
        recordSaveCancelOptions = recordRouteOptions.findViewById(R.id.save_cancel_record_options);

        //-----------------------------------------------------------------------------------

        //----------------------------------- listeners -------------------------------------
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_map_type).setOnClickListener(this);
        findViewById(R.id.btn_location).setOnClickListener(this);
        card_myPosition.findViewById(R.id.btn_close).setOnClickListener(this);

        // Record routes
        btnStartRecord.setOnClickListener(this);
        btnSaveRecord.setOnClickListener(this);
        btnCancelRecord.setOnClickListener(this);

        // In record mode, tries to reconnect to the last used Bluetooth GNSS receiver as soon as
        // the screen is built.
        if (recordRoute) {
            updateUIWithConnectionStatus();
        }

        //-----------------------------------------------------------------------------------
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Record mode registers this screen and a new provider on the singleton on each start, so
        // those of an earlier start (back from the naming screen) are removed first.
        if (recordRoute) {
            GNSSBluetoothManager.getInstance().removeStatusListener(this);
            GNSSBluetoothManager.getInstance().removeSentenceListener(this.btProvider);

            // Add bluetooth GPS listener
            // Configure bluetooth location provide
            this.btProvider = new GPSBTLocationProvider(this);
            GNSSBluetoothManager btManager = GNSSBluetoothManager.getInstance();
            btManager.addStatusListener(this);
            btManager.addSentenceListener(this.btProvider);
            Log.d("SMTrail", "[Explore][RecordTrack] startRecording: listening bt gps provider");

            // With no Bluetooth receiver running, device GPS updates are requested with 0 ms and 0
            // m minimums, so every fix is delivered.
            if (!btManager.isStarted()) {
                Log.d("SMTrail", "[Explore][RecordTrack] startRecording: starting device location provider");
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without either location permission, returns without requesting updates and
                    // without any message.
                    return;
                }
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }
            } else {
                Log.d("SMTrail", "[Explore][RecordTrack] startRecording: calling status change");
                // Passing status 0 reaches onGPSBTStatusChange, which only logs.
                this.onGPSBTStatusChange(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        localPois = SMT.storage.getLocalPois();
        serverPois = SMTApp.selection.getServer_pois();
        updateMap();

        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // get GPS status
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            myLocation = getLastKnownLocation();
            updateLocation();
        }
        Log.d("SMTrail", "[WhereAmI] last known location = " + myLocation);

        // Retries the Bluetooth reconnect each time the screen returns to the foreground.
        if (this.recordRoute) updateUIWithConnectionStatus();
    }

    @Override
    public void onDestroy() {
        // Stops location updates and speech, then removes every registration made in onCreateView
        // and onStart before calling super.
        if (locationManager!= null) {
            locationManager.removeUpdates(this);
        }
        if (spm != null) {
            spm.stopSpeakerManager();
        }

        SMTApp.selection.unregisterSelection(this);
        SMTApp.selection.unregisterPois(this);

        // Unregister GNSS classes
        GNSSBluetoothManager.getInstance().removeSentenceListener(this.btProvider);
        GNSSBluetoothManager.getInstance().removeStatusListener(this);

        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While recording, leaving goes through a confirmation, because the recorded points are
        // lost once the screen finishes.
        if (isRecordingRoute) {
            showAlertDialog();
        } else {
            finish();
        }
    }


    /**
     * Shows a yes/no popup. Yes finishes the screen and drops the recorded route; No only closes
     * the popup.
     */
    public void showAlertDialog() {

        //Creamos el administrador de fragmentos
        FragmentManager fm = getSupportFragmentManager();

        //Hago una transaccion de fragmentos
        FragmentTransaction transaction = fm.beginTransaction();

        //Busco si hay un fragmento de item information anterior y lo anulo, solo queremos uno visible
        Fragment prev = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
        // Any earlier popup with the same tag is removed first, so only one is visible at a time.
        if (prev != null) {
            transaction.remove(prev);
        }

        //Adiciono al admnistrador de transacciones la transaccion que acabo de crear para que no pierda el estado del item information actual
        transaction.addToBackStack(null);

        //Creo el dialog
        final ConfirmationPopup confirmationPopup = new ConfirmationPopup();
        confirmationPopup.setQuestion(getString(R.string.alert_record_route_body));

        //Adiciono el listener
        confirmationPopup.setConfirmationInterface(new ConfirmationPopup.ConfirmationInterface() {
            @Override
            public void yesSelected() {
                confirmationPopup.dismiss();
                finish();
            }

            @Override
            public void noSelected() {
                confirmationPopup.dismiss();
            }
        });

        //Llamo al dialog
        confirmationPopup.show(transaction, getString(R.string.popup_bundle));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.btn_map_type:
                // Toggles between satellite and normal. Any map type other than satellite switches
                // to satellite.
                if (googleMap != null) {
                    if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                }
                break;

            case R.id.btn_location:
                // Re-centres on the stored myLocation; it does not ask for a new fix.
                updateLocation();
                break;

            case R.id.btn_close:
                card_myPosition.setVisibility(View.GONE);
                break;

            case R.id.btn_start_record:
                // Start recording the route
                Log.d("SMTrail", "[Explore][RecordTrack] onClick: start");
                startRecording();
                break;
            case R.id.btn_cancel_record:
                // Discard the recorded route
                Log.d("SMTrail", "[Explore][RecordTrack] onClick: cancel");
                cancelRecording();
                break;
            case R.id.btn_save_record:
                // Ask for the route name before saving the GPX file
                Log.d("SMTrail", "[Explore][RecordTrack] onClick: save");
                saveTrack();
                break;
        }
    }

    /**
     * Pinta en el mapa las rutas y los POIs.
     */
    private void updateMap() {
        // In record mode this does nothing. Because it returns early, the map is never cleared
        // here, so the recorded line survives onResume and selection changes.
        if (!recordRoute) {

            // Before onMapReady there is nothing to draw; onMapReady calls this method again.
            if (googleMap == null) return;

            // Falls back to the current selection when no track has been set yet.
            if (track == null) {
                track = SMTApp.selection.getSelectedTrack();
            }

            runOnUiThread(() -> {
                // Removes all polylines and markers, so each call redraws the track and both POI
                // lists from scratch.
                googleMap.clear();
                // Mtrack
                if (track != null) {
                    googleMap.addPolyline(track.getTrail().getPolylineOptions());

                    // First animates to a 30-degree tilt at 0,0; the bounds animation right after
                    // replaces it. If building or running the bounds update throws, the exception
                    // is swallowed and the camera heads to the tilted 0,0 position instead.
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.tilt(30);
                    builder.target(new LatLng(0, 0));
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    try {
                        // Padding is 8 dp converted to pixels; for example, a density of 2.0 gives
                        // 16 px around the track bounds.
                        googleMap.animateCamera(
                                CameraUpdateFactory.newLatLngBounds(track.getTrail().getBounds(), (int) (8 * getResources().getDisplayMetrics().density)));
                    } catch (Exception e) {
                    }

                    for (MarkerOptions opt : track.getTrail().getMarkerOptions()) {
                        googleMap.addMarker(opt);
                    }
                }
                // Local pois
                for (Poi poi : localPois) {

                    // Local POIs use green default markers; server POIs below use the default
                    // marker colour.
                    googleMap.addMarker(new MarkerOptions().position(new LatLng(poi.getLat(), poi.getLon()))
                            .title(poi.getName())
                            .snippet(poi.getDesc())
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                }
                // Server pois
                for (Poi poi : serverPois) {
                    googleMap.addMarker(new MarkerOptions().position(new LatLng(poi.getLat(), poi.getLon()))
                            .title(poi.getName())
                            .snippet(poi.getDesc()));
                }
            });
        }
    }

    /**
     * Actualiza el mapa cuando este ya ha sido creado.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Stores the map and sets its controls. The location layer depends only on the fine
        // location permission.
        this.googleMap = googleMap;

        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.getUiSettings().setAllGesturesEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.resetMinMaxZoomPreference();

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The location button is shown only when the blue location dot can be shown too.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
            findViewById(R.id.btn_location).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_location).setVisibility(View.GONE);
            this.googleMap.setMyLocationEnabled(false);
        }

        // updateLocation animates to the user at zoom 17. In view mode with a track, updateMap
        // then starts a bounds animation that interrupts it, so the camera ends on the track.
        updateLocation();
        updateMap();
    }

    @Override
    public void onSelectionChange(Sponsor sponsor_item, MTrack track, Waypoint point) {
        // The sponsor and point arguments are ignored; only the track is kept before redrawing.
        this.track = track;
        updateMap();
    }

    @Override
    public void onServerPoisChange(List<Poi> serverPois) {
        // Replaces the server POI list and redraws everything.
        this.serverPois = serverPois;
        updateMap();
    }

    @Override
    public int compareTo(Object o) {
        if (o == null) return hashCode();
        return hashCode() - o.hashCode();
    }

    @Override
    public void onLocationChanged(Location location) {
        // get location
        this.myLocation = location;

        // Check if we are recording the route
        Log.d("SMTrail", "[Explore][RecordTrack] onLocationChanged: new device location: " + location.getLatitude() + "/" + location.getLongitude());
        if (this.isRecordingRoute && !GNSSBluetoothManager.getInstance().isStarted()) {
            // Device fixes are added to the route only while recording and no Bluetooth receiver
            // feeds it; otherwise they only update myLocation.
            this.addLocationToRoute(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // The message is shown as a toast and also spoken, queued behind current speech.
        Toast.makeText(this, getString(R.string.sms_speak_gps_enabled), Toast.LENGTH_LONG).show();
        spm.playMessage(getString(R.string.sms_speak_gps_enabled), TextToSpeech.QUEUE_ADD);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, getString(R.string.sms_speak_gps_disabled), Toast.LENGTH_LONG).show();
        spm.playMessage(getString(R.string.sms_speak_gps_disabled), TextToSpeech.QUEUE_ADD);
    }

    /**
     * Looks only at enabled providers and keeps the cached fix with the smallest accuracy radius.
     * For example, gps at 20 m and network at 50 m gives the gps fix. How old a fix is plays no
     * part. Returns null when no provider has a cached fix.
     */
    private Location getLastKnownLocation() {
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    /**
     * Does nothing until a fix is known. Otherwise it centres at zoom 17, then either fills the
     * address card (view mode) or shows the record buttons (record mode).
     */
    private void updateLocation() {
        Log.d("SMTrail", "[WhereAmI] last known location = " + myLocation);
        if (myLocation != null) {
            final CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 17);
            if (googleMap != null) {
                googleMap.animateCamera(center);
            }

            // Geocoder lookups block on I/O, so the address is fetched on a new thread and the
            // views are updated back on the UI thread.
            if (!recordRoute) {
                new Thread(() -> {
                    try {
                        Address address = null;
                        // Asks for at most one address. An empty result leaves the text empty, but
                        // the card is still shown and spoken.
                        List<Address> list = geocoder.getFromLocation(myLocation.getLatitude(), myLocation.getLongitude(), 1);
                        if (!list.isEmpty()) {
                            address = list.get(0);
                        }

                        final Address finalAddress = address;
                        runOnUiThread(() -> {
                            String addressString = "";
                            if (finalAddress != null) {
                                // Fill the address text
                                for (int idx = 0; idx <= finalAddress.getMaxAddressLineIndex(); idx++) {
                                    addressString += finalAddress.getAddressLine(idx);
                                    if (idx != finalAddress.getMaxAddressLineIndex()) {
                                        addressString += ", ";
                                    }
                                }
                            }
                            tv_myPosition.setText(addressString);

                            // Announce the position after a short delay
                            new Handler().postDelayed(() -> spm.playMessage(getString(R.string.r_your_position) + tv_myPosition.getText().toString(), TextToSpeech.QUEUE_ADD), 1000);

                            card_myPosition.setVisibility(View.VISIBLE);
                            // Gives accessibility services the same text that is spoken.
                            card_myPosition.setContentDescription(getString(R.string.r_your_position) + tv_myPosition.getText().toString());
                        });
                    } catch (IOException e) {
                        // When the lookup fails, the card is not updated or shown.
                        e.printStackTrace();
                    }
                }).start();
            } else {
                // Show the bottom options
                recordRouteOptions.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {

        if (requestCode == 0) {
            if ((permission.length == 1) && android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permission[0]) && (grantResult[0] == PackageManager.PERMISSION_GRANTED) && (googleMap != null)) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                findViewById(R.id.btn_location).setVisibility(View.VISIBLE);
                googleMap.setMyLocationEnabled(true);
            } else {
                findViewById(R.id.btn_location).setVisibility(View.GONE);
                googleMap.setMyLocationEnabled(false);
            }
        }
    }

    /**
     * Only flips the flag and swaps the buttons. Fix sources were already registered in onStart
     * and onResume, so points are added from the next fix on.
     */
    private void startRecording() {
        this.isRecordingRoute = true;
        Log.d("SMTrail", "[Explore][RecordTrack] startRecording");

        // Update UI
        this.btnStartRecord.setVisibility(View.GONE);
        this.recordSaveCancelOptions.setVisibility(View.VISIBLE);

        Toast.makeText(getBaseContext(), R.string.route_record_starting, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the Bluetooth status and sentence listeners, so Bluetooth fixes stop reaching this
     * screen until the next onStart; device updates stay registered. Clearing the map removes the
     * recorded line, and the point list starts empty for the next recording.
     */
    private void cancelRecording() {
        // Clear the map and the location list
        Log.d("SMTrail", "[Explore][RecordTrack] cancelRecording");
        Toast.makeText(getBaseContext(), R.string.route_record_cancelling, Toast.LENGTH_SHORT).show();
        GNSSBluetoothManager btManager = GNSSBluetoothManager.getInstance();
        btManager.removeSentenceListener(this.btProvider);
        btManager.removeStatusListener(this);
        if (this.googleMap != null) this.googleMap.clear();
        if (this.locationList != null) this.locationList.clear();

        this.isRecordingRoute = false;
        // Update UI
        this.btnStartRecord.setVisibility(View.VISIBLE);
        this.recordSaveCancelOptions.setVisibility(View.GONE);
    }

    private void saveTrack() {
        // Open the screen to name the route, or show an error if nothing was recorded
        Log.d("SMTrail", "[Explore][RecordTrack] saveTrack");
        // With no recorded points, an error popup replaces any earlier popup with the same tag.
        // Otherwise the naming screen is opened with the save request code.
        if (this.locationList.size() <= 0) {

            //Creamos el administrador de fragmentos
            FragmentManager fm = getSupportFragmentManager();

            //Hago una transaccion de fragmentos
            FragmentTransaction transaction = fm.beginTransaction();

            //Busco si hay un fragmento de item information anterior y lo anulo, solo queremos uno visible
            Fragment prev = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
            if (prev != null) {
                transaction.remove(prev);
            }

            //Adiciono al admnistrador de transacciones la transaccion que acabo de crear para que no pierda el estado del item information actual
            transaction.addToBackStack(null);

            ErrorPopup confirmationPopup = new ErrorPopup();
            confirmationPopup.setDescription(getString(R.string.route_record_error_no_points));
            confirmationPopup.show(transaction, getString(R.string.popup_bundle));
        } else {
            Intent intent = new Intent(this, EditRouteActivity.class);
            startActivityForResult(intent, SAVE_ROUTE_REQUEST_CODE);
        }
    }

    /**
     * Builds a GPX holding one track from the recorded points. The track is named without an
     * extension and the file name gets ".gpx"; for example, "Morning" is written as "Morning.gpx".
     * The file is written first and then registered as a local track with the same name and
     * description.
     */
    public void saveGPX(String fileName, String trackDescription) {
        String trackName = fileName + ".gpx";
        Log.d("SMTrail", "[Explore][RecordTrack] saveGPX: " + trackName);
        Track track = new Track();
        track.setName(fileName);
        track.setDescription(trackDescription);
        track.setTrackPoints(this.locationList);

        GPX gpx = new GPX();
        gpx.addTrack(track);

        SMTUtils.saveRecordedGPX(this, gpx, trackName);
        SMTUtils.saveLocalTrack(trackName, trackDescription, getBaseContext());
    }

    private void updateUIWithConnectionStatus() {
        this.tryConnectToLastDevice();
    }

    /**
     * Skips the attempt when the receiver is already started or starting. Otherwise it needs both
     * the saved address and the saved UUID, and it starts the manager only for a bonded device
     * whose address matches the saved one.
     */
    private void tryConnectToLastDevice() {
        if (GNSSBluetoothManager.getInstance().isStarted() || GNSSBluetoothManager.getInstance().isStarting()) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String address = pref.getString(this.getString(R.string.prefs_last_device_address), null);
        String uuid = pref.getString(this.getString(R.string.prefs_last_device_uuid), null);

        if ((address != null) && (uuid != null)) {
            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                // previously paired device has been found. Reconnect
                if (device.getAddress().equals(address)) {
                    // The stored UUID string is parsed here; the start result arrives later
                    // through onGNSSBluetoothStatusChange.
                    GNSSBluetoothManager.getInstance().start(this, device, UUID.fromString(uuid));
                }
            }
        }
    }

    @Override
    public void onGNSSBluetoothStatusChange(int newStatus) {
        Log.d("SMTrail", "[Explore][RecordTrack] onGNSSBluetoothStatusChange: new status " + newStatus);

        this.updateUIWithConnectionStatus();

        if (!this.isRecordingRoute) {
            // We are not recording the route. Do not care about the connection changes
            return;
        }
        if (GNSSBluetoothManager.getInstance().isStarted()) {
            Log.d("SMTrail", "[Explore][RecordTrack] onGNSSBluetoothStatusChange: GPS BT is started, removing device locations");
            // GPS BT is started: remove device updates
            if (locationManager != null) {
                // After this, myLocation is no longer updated from the device while the Bluetooth
                // receiver feeds the route.
                locationManager.removeUpdates(this);
            }
        } else {
            // GPS BT is not started: add device updates
            Log.d("SMTrail", "[Explore][RecordTrack] onGNSSBluetoothStatusChange: GPS BT is not started, requestint device locations");
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
        }
    }

    @Override
    public void onGPSBTStatusChange(int newstatus) {
        Log.d("SMTrail", "[Explore][RecordTrack] onGPSBTStatusChanged");
    }

    @Override
    public void onGPSBTLocationUpdate(Location loc) {
        Log.d("SMTrail", "[Explore][RecordTrack] onGPSBTLocationUpdate: new BT GPS location: " + loc.getLatitude() + "/" + loc.getLongitude());
        // Like device fixes, Bluetooth fixes are added to the route only while recording.
        if (this.isRecordingRoute) {
            // Bluetooth fixes go through the same accuracy check and polyline drawing as device
            // fixes.
            this.addLocationToRoute(loc);
        }
    }

    /**
     * Appends one fix and redraws the whole route. Each call adds a new polyline covering every
     * point so far on top of the earlier ones, which stay on the map until it is cleared.
     */
    private void addLocationToRoute(Location location) {
        Log.d("SMTrail", "[Explore][RecordTrack] addLocationToRoute: location changed, size = " + this.locationList.size() + " new location = " + location);
        final String LOW_ACCURACY_TAG = "ACCURACY: ";

        PolylineOptions rectOptions = new PolylineOptions().width(4).color(Color.BLUE);

        Log.d(LOW_ACCURACY_TAG, Float.toString(location.getAccuracy()));

        // Accuracy is an estimated radius in metres, and the int cast truncates it. A fix at 15.9
        // m counts as good and resets the latch; one at 16.2 m counts as low.
        if ((int) location.getAccuracy() > 15) {
            if (!is_accuracy_message_sent) {
                Toast.makeText(this, getString(R.string.low_accuracy), Toast.LENGTH_SHORT).show();
                Toast.makeText(this, getString(R.string.low_accuracy_message), Toast.LENGTH_SHORT).show();
                Log.d(LOW_ACCURACY_TAG, getString(R.string.low_accuracy) + getString(R.string.low_accuracy_message));
                is_accuracy_message_sent = true;
            }
        } else {
            is_accuracy_message_sent = false;
        }

        // The waypoint name is empty, and latitude and longitude are narrowed to float before they
        // are stored.
        Waypoint newWayPoint = new Waypoint("", (float) location.getLatitude(), (float) location.getLongitude());
        // Location reports an altitude of 0.0 when the fix has none, so such points are saved at
        // elevation 0.
        newWayPoint.setElevation(location.getAltitude());
        this.locationList.add(newWayPoint);
        for (Waypoint pt : this.locationList) {
            rectOptions.add(new LatLng(pt.getLatitude(), pt.getLongitude()));
        }
        if (this.googleMap != null) {
            this.googleMap.addPolyline(rectOptions);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SAVE_ROUTE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}
