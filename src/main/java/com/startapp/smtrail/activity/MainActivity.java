/*
 * Home screen of the trail app. It shows the selected track or point and opens the settings,
 * routes, points, map and compass screens. It also starts and stops navigation through the bound
 * SMTService. Selection and service status come from the app-wide SMTApp.selection and
 * SMTApp.serviceStatus listeners; each change is stored in a field and redraws the navigation
 * panel through updateViewsState. Every navigation start first passes checkLocationPermissions,
 * which may raise a request or a rationale dialog and then abandons that start. Router callbacks
 * from the service keep the last location and the track progress bar current, and a Bluetooth GNSS
 * receiver is reconnected from saved preferences on resume and on each receiver status change.
 */
package com.startapp.smtrail.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.SMTSelection;
import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.SMTServiceStatus;
import com.startapp.smtrail.core.SMTTrail;
import com.startapp.smtrail.core.routers.SMTRouter;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Sponsor;
import com.startapp.smtrail.popup.MapAdvisePopup;
import com.startapp.smtrail.utils.AppManager;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;
import com.startapp.smtrail.view.ProgressBar;

import es.zalrolia.gnss.bt.device.GNSSBluetoothManager;

import java.util.UUID;

import org.caltelin.gpx.beans.Waypoint;

/**
 * Listens to four sources: GNSS receiver status, view clicks, selection changes and service
 * status. It also gets the router callbacks below once onServiceConnected registers it with the
 * service. It is Comparable only through hash codes (see compareTo).
 */
public class    MainActivity extends SMTServiceActivity
        implements GNSSBluetoothManager.GNSSBluetoothManagerStatusListener, View.OnClickListener,
        SMTSelection.SMTSelectionListener, SMTServiceStatus.SMTServiceStatusListener, Comparable<Object> {

    /**
     * Request codes passed into checkLocationPermissions by each caller.
     * onRequestPermissionsResult handles all four the same way and only logs the outcome, so a
     * grant does not restart the navigation that asked for it.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 0;
    private static final int REQUEST_LOCATION_TRACK_PERMISSION = 1;
    private static final int REQUEST_LOCATION_POINT_PERMISSION = 2;
    private static final int REQUEST_LOCATION_BEARING_PERMISSION = 3;

    /**
     * Read in onActivityResult to tell whether touch exploration is on, which delays the start of
     * navigation.
     */
    private AccessibilityManager accesibilityManager;


    /**
     * showMapAdvise is shared by the map and compass buttons, so the advice popup appears once per
     * activity instance for whichever is tapped first. showWarningAdvise stays true until
     * WarningActivity has been launched; while it is true, onResume does not speak the home
     * announcement.
     */
    private boolean showMapAdvise = true, showWarningAdvise = true;
    /**
     * locationPermissionShown blocks the Android 11+ foreground rationale from reappearing after
     * it was shown and dismissed; only its OK button resets it. locationPermissionGranted is set
     * when the user taps OK on a rationale dialog, before any system result; once true, later
     * calls skip the rationale and request directly.
     */
    private boolean locationPermissionShown = false, locationPermissionGranted = false;
    /**
     * These views are looked up once in onCreate, which must finish before onResume calls
     * updateViewsState.
     */
    TextView noNavigationText;
    RelativeLayout navigationContainer;
    ProgressBar navigationProgressBar;
    RelativeLayout navigationBackground;
    TextView navigationTitle;
    TextView btnNavigationStop;
    TextView btnNavigationResume;
    /**
     * Cached copies of the current selection and service status, first read in onCreate and then
     * replaced by onSelectionChange and onServiceStatusChange; updateViewsState and
     * updateProgressbarRoute read only these copies.
     */
    private MTrack selMTrack;
    private Waypoint selPoint;
    private SMTServiceStatus.Status serviceStatus;
    /**
     * Last position reported by the router; each router callback that carries it overwrites it.
     */
    private Location location;
    /**
     * Storage request code; a grant recreates the tracks folders in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE_STORAGE = 115;
    /**
     * Created in onCreate and stopped in both onStop and onDestroy; onResume checks it for null
     * before speaking.
     */
    private SpeakerManager spm;

    /**
     * Sets up the screen in a fixed order. Listeners are registered and cached values read before
     * any view is touched, and every view is found before onResume first calls updateViewsState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppManager.getAppManager().addActivity(this);// Agrega esta actividad a la pila
        spm = new SpeakerManager(this);

        accesibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Registering before reading the current values means any change that lands between the
        // two still arrives through onSelectionChange or onServiceStatusChange.
        SMTApp.selection.registerSelection(this);
        selMTrack = SMTApp.selection.getSelectedTrack();
        selPoint = SMTApp.selection.getSelectedPoint();
        SMTApp.serviceStatus.register(this);
        serviceStatus = SMTApp.serviceStatus.getStatus();

        SMTApp.trackScreen(getClass());

        //check for compass
        MainActivity.this.existGyroscope( this );
        Log.d("SMTrail", "[Kim9] " + "[onAllReady]: "  );

        // The same folder creation runs again after the storage permission is granted.
        SMTUtils.createTracksFolders(this);

        navigationBackground = findViewById(R.id.background_navigation);
        noNavigationText = findViewById(R.id.tv_no_navigating);
        navigationContainer = findViewById(R.id.container_navigating);
        navigationProgressBar = findViewById(R.id.navigator_progressbar);
        navigationTitle = findViewById(R.id.navigator_title);
        btnNavigationStop = findViewById(R.id.btn_navigator_stop);
        btnNavigationResume = findViewById(R.id.btn_navigator_resume);

        findViewById(R.id.btn_settings).setOnClickListener(this);
        findViewById(R.id.btn_routes).setOnClickListener(this);
        findViewById(R.id.btn_points).setOnClickListener(this);
        findViewById(R.id.btn_map).setOnClickListener(this);
        findViewById(R.id.btn_compass).setOnClickListener(this);
        findViewById(R.id.btn_navigator_info).setOnClickListener(this);
        btnNavigationStop.setOnClickListener(this);
        btnNavigationResume.setOnClickListener(this);
    }

    /**
     * Pairs with the removal in onStop, so receiver status changes reach this screen only while it
     * is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GNSSBluetoothManager.getInstance().addStatusListener(this);
    }

    /**
     * Each resume tries to reconnect the receiver and redraws the panel from the cached selection
     * and status. It then either opens the warning screen or speaks the home announcement.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateUIWithConnectionStatus();
        updateViewsState();
        if (showWarningAdvise) {
            // The sticky account event is read without a null check, so it must already
            // have been posted before this activity resumes. The warning screen opens at most once
            // per activity instance, and only when an account is present.
            if (SMT.bus.getStickyEvent(SMTBus.SMTAccountUpdated.class).getAccount() != null) {
                showWarningAdvise = false;
                Intent intent = new Intent(this, WarningActivity.class);
                startActivity(intent);
            }
        } else {
            // Reached only after the warning screen has already been launched, so the first resume
            // with an account present is silent. QUEUE_ADD places the announcement after any
            // speech already queued.
            if (spm != null) {
                spm.playSMSwithTTS(getString(R.string.tab_home_home), TextToSpeech.QUEUE_ADD);
            }
        }
    }

    /**
     * The location check runs on every resume and its result is ignored here; it only triggers a
     * request or a rationale dialog if something is missing.
     */
    @Override
    protected void onPostResume() {
        Log.d("SMTrail", "[MainActivity] onPostResume");
        super.onPostResume();
        checkLocationPermissions(REQUEST_LOCATION_PERMISSION);
    }

    /**
     * The listener is removed and speech stopped before super.onStop, mirroring onStart.
     */
    @Override
    protected void onStop() {
        GNSSBluetoothManager.getInstance().removeStatusListener(this);
        if (spm != null) {
            spm.stopSpeakerManager();
        }
        super.onStop();
    }

    /**
     * Removes the registrations made in onCreate. stopSpeakerManager is called here as well as in
     * onStop, so a normal teardown calls it twice.
     */
    @Override
    public void onDestroy() {
        SMTApp.selection.unregisterSelection(this);
        SMTApp.serviceStatus.unregister(this);
        // Undoes onServiceConnected's own registration; the base class undoes its one.
        if (service != null) service.unregister(this);
        super.onDestroy();
        if (spm != null) {
            spm.stopSpeakerManager();
        }
    }

    /**
     * Dispatches on the view id, and each branch logs an analytics event before acting. Ids not
     * listed fall through to default and do nothing.
     */
    public void onClick(final View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.btn_settings:
                SMTApp.trackEvent("ui", "click", "home.settings", 1);
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            // A selected track takes precedence, so with both a track and a point selected the
            // route info screen opens. The current selection is copied into the provisional slot
            // that the info screen works on.
            case R.id.btn_navigator_info:
                SMTApp.trackEvent("ui", "click", "home.info", 1);
                if (SMTApp.selection.getSelectedTrack() != null) {
                    SMTApp.selection.setSelectedTrail_provisional(SMTApp.selection.getSelectedTrack());
                    intent = new Intent(this, RouteInfoActivity.class);
                    intent.putExtra("fromOptions", false);
                    startActivity(intent);
                } else if (SMTApp.selection.getSelectedPoint() != null) {
                    SMTApp.selection.setSelectedPoint_provisional(SMTApp.selection.getSelectedPoint());
                    intent = new Intent(this, PointInfoActivity.class);
                    intent.putExtra("fromOptions", false);
                    startActivity(intent);
                }
                break;
            // The stop and resume buttons swap at once, without waiting for the service. The next
            // updateViewsState sets them again from serviceStatus.
            case R.id.btn_navigator_stop:
                SMTApp.trackEvent("ui", "click", "home.navigate", 1);
                stopNavigation();
                btnNavigationStop.setVisibility(View.GONE);
                btnNavigationResume.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_navigator_resume:
                SMTApp.trackEvent("ui", "click", "home.navigate", 1);
                startNavigation();
                btnNavigationResume.setVisibility(View.GONE);
                btnNavigationStop.setVisibility(View.VISIBLE);
                break;
            // Routes and points both use request code 108. onActivityResult ignores the code and
            // reacts only to RESULT_OK together with the NAVIGATING extra.
            case R.id.btn_routes:
                SMTApp.trackEvent("ui", "click", "home.MTracks", 1);
                startActivityForResult(new Intent(this, RoutesActivity.class), 108);
                break;
            case R.id.btn_points:
                SMTApp.trackEvent("ui", "click", "home.points", 1);
                startActivityForResult(new Intent(this, PointsActivity.class), 108);
                break;
            case R.id.btn_map:
                SMTApp.trackEvent("ui", "click", "home.map", 1);

                intent = new Intent(MainActivity.this, MapActivity.class);
                intent.putExtra("record_route", false);
                // On the first tap the map does not open directly; the popup's callback opens it.
                // Any earlier popup under the same tag is removed first so only one is shown, and
                // addToBackStack lets Back dismiss it.
                if (showMapAdvise) {
                    showMapAdvise = false;

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    final MapAdvisePopup newFragment = new MapAdvisePopup();
                    // The local intent is assigned in several branches and so is not effectively
                    // final; the lambda needs this final copy to capture it.
                    Intent finalIntent = intent;
                    newFragment.setMapAdviseInterface(() -> startActivity(finalIntent));
                    newFragment.show(ft, getString(R.string.popup_bundle));
                } else {
                    startActivity(intent);
                }
                break;
            case R.id.btn_compass:
                SMTApp.trackEvent("ui", "click", "home.compass", 1);
                // Same one-time popup as the map button. It uses the same flag, so once the map
                // popup has been shown the compass opens directly.
                if (showMapAdvise) {
                    showMapAdvise = false;

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    final MapAdvisePopup newFragment = new MapAdvisePopup();
                    newFragment.setMapAdviseInterface(() -> startActivity(new Intent(MainActivity.this, CompassActivity.class)));
                    newFragment.show(ft, getString(R.string.popup_bundle));
                } else {
                    startActivity(new Intent(MainActivity.this, CompassActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when all required location permissions are held. For example, on Android 9
     * with fine and coarse granted it returns true whatever the background state; on Android 10
     * the same grants without background return false and start a request.
     */
    private boolean checkLocationPermissions(int permissionRequestCode) {
        Log.d("SMTrail", "[MainActivity] checkLocationPermissions: " +
                "coarse=" + (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        Log.d("SMTrail", "[MainActivity] checkLocationPermissions: " +
                "fine=" + (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        Log.d("SMTrail", "[MainActivity] checkLocationPermissions: " +
                "background=" + (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED));
        // Fine, coarse and, from Android 10 where it exists, background location must be granted
        // to proceed; lacking any one triggers a request and returns false, which makes the
        // start*Navigation methods return without starting anything.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Log.d("SMTrail", "[MainActivity] checkLocationPermissions: " + "location permission not granted");
            askPermissionForBackgroundUsage(permissionRequestCode);
            return false;
        } else {
            Log.d("SMTrail", "[MainActivity] checkLocationPermissions: " + "location permission already granted");
            return true;
        }
    }

    /**
     * Picks a request strategy by platform level. On Android 11 and later, foreground location is
     * requested first and background location in a later, separate request, as the platform
     * requires. On Android 10, all three are requested together. On older versions, a disclaimer
     * dialog always comes first.
     */
    private void askPermissionForBackgroundUsage(int permissionRequestCode) {
        Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage: " + "VERSION_CODES.R");
            // After the foreground rationale has been shown and cancelled, every later call
            // returns here without asking again for the life of this activity.
            if (locationPermissionShown) {
                Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage: " + "dialog already shown");
                return;
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage: " + "needed fine/coarse location");
                // The rationale is shown only when the user has not accepted one before and the
                // system reports a rationale is due. Otherwise the request goes straight to the
                // system.
                if (!locationPermissionGranted && (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
                    Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage: " + "show request permission rationale fine/coarse location");
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.location_permission_disclaimer_title))
                            .setMessage(getString(R.string.location_permission_disclaimer_message))
                            .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                                locationPermissionGranted = true;
                                locationPermissionShown = false;
                                ActivityCompat.requestPermissions(this, new String[]{
                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.ACCESS_FINE_LOCATION},
                                        permissionRequestCode);
                            })
                            .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();

                    // Set right after show(), which returns at once; the dialog's OK handler
                    // clears it again.
                    locationPermissionShown = true;
                } else {
                    Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage: " + "fine/coarse location");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            permissionRequestCode);
                }
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage: " + "needed background location");
                if (!locationPermissionGranted
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage: " + "show request permission rationale background location");
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.location_permission_disclaimer_title))
                            .setMessage(getString(R.string.location_permission_disclaimer_message))
                            .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                                ActivityCompat.requestPermissions(this, new String[]{
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                }, permissionRequestCode);
                                locationPermissionGranted = true;
                            })
                            .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                } else {
                    Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage: " + "background location");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            permissionRequestCode);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage: " + "VERSION_CODES.Q");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.location_permission_disclaimer_title))
                        .setMessage(getString(R.string.location_permission_disclaimer_message))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            ActivityCompat.requestPermissions(this, new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    permissionRequestCode);
                            locationPermissionGranted = true;
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        permissionRequestCode);
            }
        } else {
            Log.d("SMTrail", "[MainActivity] askPermissionForBackgroundUsage: " + "VERSION_CODES.older");
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.location_permission_disclaimer_title))
                    .setMessage(getString(R.string.location_permission_disclaimer_message))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        ActivityCompat.requestPermissions(this, new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                },
                                permissionRequestCode);
                        locationPermissionGranted = true;
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }
    }

    /**
     * Only the first grant result decides the log line. For example, a request for coarse and fine
     * with coarse granted and fine denied is logged as granted. An empty array, from a cancelled
     * request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_POINT_PERMISSION:
            case REQUEST_LOCATION_TRACK_PERMISSION:
            case REQUEST_LOCATION_PERMISSION:
            case REQUEST_LOCATION_BEARING_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay!
                    Log.d("SMTrail", "[MainActivity] onRequestPermissionsResult: " + "location permission granted");
                } else {
                    // permission denied
                    Log.d("SMTrail", "[MainActivity] onRequestPermissionsResult: " + "location permission NOT granted");
                }
                break;

            case PERMISSIONS_REQUEST_CODE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay!
                    Log.d("SMTrail", "[MainActivity] onRequestPermissionsResult: " + "storage permission granted");
                    SMTUtils.createTracksFolders(this);
                } else {
                    // permission denied
                    Log.d("SMTrail", "[MainActivity] onRequestPermissionsResult: " + "storage permission NOT granted");
                }
                break;
            }
        }
    }

    /**
     * Runs only when the GNSS manager is neither started nor starting, so repeated resumes do not
     * restart a live connection. Both the saved address and the saved UUID must exist. The bonded
     * devices are scanned for a matching address, and the connection is started with the saved
     * UUID.
     */
    private void tryConnectToLastDevice() {
        if (!GNSSBluetoothManager.getInstance().isStarted() &&
                !GNSSBluetoothManager.getInstance().isStarting()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String lastAddress = prefs.getString(getString(R.string.prefs_last_device_address), null);
            String lastUUIDAddress = prefs.getString(getString(R.string.prefs_last_device_uuid), null);
            if (lastAddress != null && lastUUIDAddress != null) {
                for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                    if (device.getAddress().equals(lastAddress)) {
                        GNSSBluetoothManager.getInstance().
                                start(this, device, UUID.fromString(lastUUIDAddress));
                    }
                }
            }
        }
    }

    /**
     * Called from onResume and from every GNSS status change; its only work is the reconnect
     * attempt.
     */
    private void updateUIWithConnectionStatus() {
        tryConnectToLastDevice();
    }

    /**
     * This registration is what makes the router callbacks below reach this activity; onDestroy
     * and onServiceDisconnected undo it.
     */
    @Override
    public void onServiceConnected() {
        service.register(this);
    }

    @Override
    public void onServiceDisconnected() {
        service.unregister(this);
    }

    /**
     * Returns the base class's bound service, which is null until the binding connects.
     */
    public SMTService getService() {
        return service;
    }

    /**
     * Does nothing if the service is not bound yet; callers such as the stop button still swap the
     * buttons.
     */
    public void stopNavigation() {
        SMTService service = getService();
        if (service != null) {
            service.stopNavigation();
        }
    }

    /**
     * Reads the live selection rather than the cached fields. A selected point wins over a
     * selected track, and with neither selected nothing happens.
     */
    public void startNavigation() {
        MTrack selMTrack = SMTApp.selection.getSelectedTrack();
        Waypoint selPoint = SMTApp.selection.getSelectedPoint();
        if (selPoint != null) {
            startPointNavigation(selPoint);
        } else if (selMTrack != null) {
            startTrackNavigation(selMTrack);
        }
    }

    /**
     * Navigation is handed to the bound service if there is one. startService runs either way, so
     * the service keeps running as a started service after this activity unbinds.
     */
    private void startPointNavigation(Waypoint point) {
        if (!checkLocationPermissions(REQUEST_LOCATION_POINT_PERMISSION)) return;

        SMTService service = getService();
        if (service != null) {
            service.startGotoNavigation(point, this);
        }
        Intent intent = new Intent(this, SMTService.class);
        startService(intent);
    }

    /**
     * A track whose trail is null ends here, before the service is started.
     */
    private void startTrackNavigation(MTrack selMTrack) {
        if (!checkLocationPermissions(REQUEST_LOCATION_TRACK_PERMISSION)) return;
        SMTTrail trail = selMTrack.getTrail();
        if (trail == null) {
            return;
        }
        SMTService service = getService();
        if (service != null) {
            service.startTrailNavigation(trail, this);
        }
        Intent intent = new Intent(this, SMTService.class);
        startService(intent);
    }

    /**
     * Uses the same permission gate as the other starts and passes the bearing to the service
     * unchanged.
     */
    public void startBearingNavigation(int bearing){
        if (!checkLocationPermissions(REQUEST_LOCATION_BEARING_PERMISSION)) return;
        Log.d("SMTrail", "[MainActivity] startBearingNavigation, bearing = " + bearing);
        service.startBearingNavigation(bearing, this);
        Intent intent = new Intent(this, SMTService.class);
        startService(intent);
    }

    /**
     * Any RESULT_OK result must carry the NAVIGATING extra, because it is read without a null
     * check. Only the value start_navigating begins navigation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (data.getStringExtra("NAVIGATING").equals("start_navigating")) {
                //Si estaba activo TalkBack esperar un segundo antes de comenzar a navegar
                int waiting = 0;
                if (accesibilityManager.isTouchExplorationEnabled()) {
                    waiting = 1000;
                }

                // Even with a delay of 0, startNavigation runs after this callback returns, as a
                // separate message on the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startNavigation();
                    }
                }, waiting);
            }
        }
    }

    /**
     * The only router callback that moves the progress bar; the others below just store the
     * router's current location.
     */
    @Override
    public void onCurrentBearingChanged(SMTRouter router) {
        Log.d("SMTrail", "onCurrentBearingChanged. new location = " + router.getLocation());
        this.location = router.getLocation();
        updateProgressbarRoute(router);
    }

    /**
     * This callback and those that follow each copy the router's location into the location field
     * and change nothing on screen.
     */
    @Override
    public void onDesiredBearingChanged(SMTRouter router) {
        Log.d("SMTrail", "onCurrentBearingChanged. new location = " + router.getLocation());
        this.location = router.getLocation();
    }

    /**
     * Left empty; the location field is updated from the router in the other callbacks instead.
     */
    @Override
    public void onLocationChanged(SMTRouter router, Location location) {
    }

    @Override
    public void onDestinyReached(SMTRouter router) {
        Log.d("SMTrail", "onCurrentBearingChanged. new location = " + router.getLocation());
        this.location = router.getLocation();
    }

    @Override
    public void onLocationProviderAvailable(SMTRouter router) {
        Log.d("SMTrail", "onCurrentBearingChanged. new location = " + router.getLocation());
        this.location = router.getLocation();
    }

    @Override
    public void onLocationProviderDisabled(SMTRouter router) {
        Log.d("SMTrail", "onCurrentBearingChanged. new location = " + router.getLocation());
        this.location = router.getLocation();
    }

    @Override
    public void onLocationProviderEnabled(SMTRouter router) {
        Log.d("SMTrail", "onCurrentBearingChanged. new location = " + router.getLocation());
        this.location = router.getLocation();
    }

    @Override
    public void onLocationProviderUnavailable(SMTRouter router) {
        Log.d("SMTrail", "onCurrentBearingChanged. new location = " + router.getLocation());
        this.location = router.getLocation();
    }

    @Override
    public void onNextWaypointChanged(SMTRouter router, int nextWaypointIndex) {
        Log.d("SMTrail", "onCurrentBearingChanged. new location = " + router.getLocation());
        this.location = router.getLocation();
    }

    @Override
    public void onMessageReceived(SMTRouter router, String message) {
        Log.d("SMTrail", "onCurrentBearingChanged. new location = " + router.getLocation());
        this.location = router.getLocation();
    }

    @Override
    public void onFeaturedWaypointReached(SMTRouter router, Waypoint featuredPoint) {
        Log.d("SMTrail", "onCurrentBearingChanged. new location = " + router.getLocation());
        this.location = router.getLocation();
    }

    /**
     * GNSSBluetoothManagerStatusListener events
     */

    @Override
    public void onGNSSBluetoothStatusChange(int new_status) {
        //update UI
        updateUIWithConnectionStatus();
    }

    /**
     * Checks for the orientation sensor type, not a gyroscope. A null default sensor means the
     * device lacks it, and the no-compass dialog is shown.
     */
    private void existGyroscope(Context context) {
        Log.d("SMTrail", "[Kim] Check sensor state");
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        if (orientationSensor == null) { //If orientationSensor == null, the sensor is not supported
            showAdvertiseNoCompass();
        }
    }

    /**
     * Uses the platform AlertDialog with the Material alert theme from Lollipop on, and the
     * default theme before that. OK only cancels the dialog.
     */
    private void showAdvertiseNoCompass() {
        android.app.AlertDialog.Builder alertDialog;
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new android.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new android.app.AlertDialog.Builder(this);
        }
        alertDialog.setTitle(getResources().getString(R.string.not_available_compass_title));
        alertDialog.setMessage(getResources().getString(R.string.not_available_compass_body));
        alertDialog.setPositiveButton("OK", (dialog, which) -> dialog.cancel());

        alertDialog.show();
    }

    /**
     * The sponsor argument is ignored; updateViewsState looks the sponsor up from the track
     * instead.
     */
    @Override
    public void onSelectionChange(Sponsor sponsor, MTrack selMTrack, Waypoint selPoint) {
        this.selMTrack = selMTrack;
        this.selPoint = selPoint;
        updateViewsState();
    }

    @Override
    public void onServiceStatusChange(SMTServiceStatus.Status status) {
        Log.d("SMTrail", "service status changed to " + status);
        this.serviceStatus = status;
        updateViewsState();
    }

    /**
     * Orders by the difference of hash codes; a null argument yields this object's own hash code.
     */
    @Override
    public int compareTo(Object o) {
        if (o == null)
            return this.hashCode();
        return this.hashCode() - o.hashCode();
    }

    /**
     * Redraws the navigation panel from the cached selection and status. With nothing selected,
     * only the placeholder text shows. A selected track shows the progress bar and the sponsor
     * logo. A selected point replaces the title and hides the logo, even when a track is also
     * selected. Button visibility is decided last, from serviceStatus alone.
     */
    private void updateViewsState() {
        if (selMTrack == null && selPoint == null) {
            navigationBackground.setBackgroundResource(R.drawable.bg_square_40_10_10_10_white_transparent_white);
            noNavigationText.setVisibility(View.VISIBLE);
            navigationContainer.setVisibility(View.GONE);
        } else {
            navigationBackground.setBackgroundResource(R.drawable.bg_square_40_10_10_10_white);
            noNavigationText.setVisibility(View.GONE);
            navigationContainer.setVisibility(View.VISIBLE);
            // Looked up on each call, since this view has no field.
            ImageView imageLogo = findViewById(R.id.iv_sponsor_logo);
            if (selMTrack != null) {
                navigationProgressBar.setVisibility(View.VISIBLE);
                // The sponsor comes from the track's entity id; a null result hides the logo.
                Sponsor sponsor = SMTUtils.getSponsorById(selMTrack.getId_entity());  //No montamos el logo encima de los puntos.
                if (sponsor != null) {
                    imageLogo.setVisibility(View.VISIBLE);
                    final Uri uri = Uri.parse("http://admin.sponsors.example/storage/images/entities/" + sponsor.getEntity_logo());
                    try {
                        // The logo is loaded in a pre-draw listener so that the laid-out height is
                        // known. The height is capped at 250, so a measured 400 becomes 250 and
                        // 180 stays 180. A height of 0 skips the load. The listener removes itself
                        // after its first pass, so each call of this method loads the image at
                        // most once.
                        imageLogo.getViewTreeObserver().addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {

                                    public boolean onPreDraw() {
                                        int height = imageLogo.getHeight();
                                        if (height > 250) {
                                            height = 250;
                                        }
                                        if (height > 0) {
                                            // A width of 0 in resize tells Picasso to scale the
                                            // width so the aspect ratio is kept at the given
                                            // height.
                                            Picasso.get().load(uri).error(R.drawable.ic_logo_sponsor_eerror).resize(0, height).into(imageLogo);
                                        }
                                        imageLogo.getViewTreeObserver().removeOnPreDrawListener(this);
                                        return true;
                                    }
                                });
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    imageLogo.setContentDescription("Logo " + sponsor.getEntity_name());
                } else {
                    imageLogo.setVisibility(View.GONE);
                }
                // Set with both the track and the point; replaced just below when a point is also
                // selected.
                navigationTitle.setText(SMTUtils.getTrailInfoString(this, selMTrack, selPoint));

                if (selPoint != null) {
                    imageLogo.setVisibility(View.GONE);
                    String navigatorTitle = SMTUtils.getTrailInfoString(this, null, selPoint);
                    navigationTitle.setText(navigatorTitle);
                }
            } else if (selPoint != null) {
                String navigatorTitle = SMTUtils.getTrailInfoString(this, null, selPoint);
                navigationTitle.setText(navigatorTitle);
                imageLogo.setVisibility(View.GONE);
                navigationProgressBar.setVisibility(View.GONE);

                btnNavigationStop.setVisibility(View.VISIBLE);
                btnNavigationResume.setVisibility(View.GONE);
            }
        }
        // Only the TRAIL and GOTO states count as navigating and show the stop button; every other
        // status, including null, shows resume.
        if (serviceStatus == SMTServiceStatus.Status.TRAIL || serviceStatus == SMTServiceStatus.Status.GOTO) {
            btnNavigationStop.setVisibility(View.VISIBLE);
            btnNavigationResume.setVisibility(View.GONE);
        } else {
            btnNavigationStop.setVisibility(View.GONE);
            btnNavigationResume.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets progress as an integer percent of waypoints reached, and only while a track is
     * selected. For example, index 3 of 12 waypoints gives 3 * 100 / 12 = 25. A negative index
     * gives 0, and a waypoint count of 0 throws ArithmeticException, which is caught and also
     * gives 0.
     */
    private void updateProgressbarRoute(SMTRouter router) {
        if (selMTrack != null) {
            int total_waypoints = router.getWaypointCount();
            int waypoint_reached = router.getCurrentWaypointIndex();
            if (waypoint_reached >= 0) {
                try {
                    navigationProgressBar.setProgress(waypoint_reached * 100 / total_waypoints);
                } catch (ArithmeticException e) {
                    navigationProgressBar.setProgress(0);
                }
            } else {
                navigationProgressBar.setProgress(0);
            }

        }
    }
}
