/*
 * Runs as a long-lived foreground service that watches GPS fixes, BLE beacon adverts and the
 * accelerometer to alert the user near points of interest. onHandleIntent shows the foreground
 * notification, loads the local points and posts two repeating main-thread runnables: one
 * refreshes the server point list through GetPoisTask or a cached JSON copy, the other expires
 * entries from the notified list. Each location fix checks both lists against distance thresholds
 * and posts sticky bus events. The scan callback does the same for beacon points, matched by major
 * and minor, and adds speech and a system notification. A strong shake opens the details screen
 * for the point held in the sticky near-point event, and the worker thread blocks on a latch until
 * onDestroy releases it and stopDiscovering undoes the setup.
 */
package com.startapp.smtrail.service;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.activity.PointInfoActivity;
import com.startapp.smtrail.activity.SettingsNotificationsActivity;
import com.startapp.smtrail.api.Api;
import com.startapp.smtrail.api.LocTemp;
import com.startapp.smtrail.events.ChangeMyPoisEvent;
import com.startapp.smtrail.events.ChangeServerPoisEvent;
import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.sync.SMTSyncAuthenticator;
import com.startapp.smtrail.utils.SMTNotificationManager;
import com.startapp.smtrail.utils.SpeakerManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements LocationListener and SensorEventListener itself, so onCreate registers this instance
 * for GPS updates and accelerometer readings and stopDiscovering unregisters the same instance.
 */
public class DiscoverService extends IntentService implements LocationListener, SensorEventListener {

    private static String TAG = "[DiscoverService]";

    /**
     * Obtained in onCreate before the permission check, so stopDiscovering can call removeUpdates
     * on it even when no updates were requested.
     */
    private LocationManager lman;
    /**
     * Last known GPS position read once in onCreate; it only seeds locTemp.
     */
    private Location location;

    /**
     * Coordinates sent to the server. It is created on the first fix and then updated in place by
     * onLocationChanged, so a GetPoisTask holding this same object sees later positions. While
     * null, getPoisTask reads the cached list instead of calling the server.
     */
    private LocTemp locTemp;

    private SpeakerManager spm;
    /**
     * Created on the main thread in onCreate, so getPoisTask and garbagePoisTask run on the main
     * looper, not on the IntentService worker thread.
     */
    private Handler handler;

    private BluetoothAdapter btAdapter;
    /**
     * Adverts must carry this UUID in their manufacturer data to pass the scan filter built in
     * startBeaconScanner.
     */
    private final String IBKS_UUID = "FE201873-6791-5254-5250-316462130390";
    private final String IBKS_UUID_MASK = "00000000-0000-0000-0000-000000000000";

    private SMTNotificationManager notificationManager;

    /**
     * Points stored on the device, reloaded by chargeLocalPois at start and on each
     * ChangeMyPoisEvent, and checked against the my-points distance setting.
     */
    private List<Poi> my_pois;
    /**
     * Points near the last position, replaced as a whole list by getPoisTask or GetPoisTask under
     * syncro_server; any beacon point in it turns the BLE scanner on.
     */
    public List<Poi> server_pois;
    /**
     * Points already alerted, each stamped with setKeepAlive. garbagePoisTask drops entries older
     * than 45 seconds, after which isPoiNotified no longer finds them.
     */
    private List<Poi> pois_notified;
    /**
     * Points whose popup event was posted. For GPS points an entry leaves only when a later fix
     * puts the point beyond its threshold, so a point does not pop up twice while the user stays
     * near it.
     */
    private List<Poi> pois_notified_popup;
    private int nearPointIndex = -1;
    /**
     * Guards adds to, and removals from, the two notified lists.
     */
    private final Object syncro = new Object();
    /**
     * Guards the swap of server_pois together with the matching selection update and bus event.
     */
    private final Object syncro_server = new Object();

    private boolean scanning = false;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * mAccelCurrent and mAccelLast hold the magnitude of the last two readings; mAccel is the
     * smoothed change that onSensorChanged compares with the shake threshold.
     */
    private float mAccelCurrent;
    private float mAccelLast;
    private float mAccel;

    /**
     * Released by onDestroy; until then onHandleIntent waits on it, so the IntentService does not
     * stop itself.
     */
    private final CountDownLatch destroyed = new CountDownLatch(1);

    /**
     * Receives the Stop action of the foreground notification.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    /**
     * IntentService needs a no-argument constructor; the name passed to super labels its worker
     * thread.
     */
    public DiscoverService() {

        super("DiscoverService");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first so the Stop button of the foreground notification works even when the
        // permission check below returns early; onDestroy unregisters it.
        registerReceiver(stopReceiver, new IntentFilter("STOP_ACTION"));
        // Set before the permission check, as stopDiscovering uses it.
        spm = new SpeakerManager(this);

        lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Returns only when none of the three location permissions is granted. In that case
        // handler, the lists and the sensor listener stay unset, and onHandleIntent posts no
        // tasks.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED&&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED&&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (lman != null) {
            // A minimum time and distance of 0 ask for every GPS fix; since this runs in onCreate,
            // the callbacks arrive on the main thread's looper.
            lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            // May be null if GPS has never produced a fix; locTemp then stays null until
            // onLocationChanged.
            location = lman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            //current snapshot of last known location
            SMTApp.selection.setLastLocation(location);
        }

        if (location != null) {
            locTemp = new LocTemp(location.getLatitude(),location.getLongitude());
        }

        handler = new Handler();

        // Checked first, as EventBus throws when the same instance registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().register(this);
        }

        // Created here so getPoisTask can read server_pois.size() before the first server answer
        // arrives.
        server_pois = new ArrayList<Poi>();
        pois_notified = new ArrayList<Poi>();
        pois_notified_popup = new ArrayList<Poi>();

        // The adapter may be null on devices without Bluetooth; startBeaconScanner checks for that
        // before scanning.
        btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        notificationManager = new SMTNotificationManager(this);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The Handler created here makes readings at SENSOR_DELAY_UI arrive on the main thread.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI, new Handler());

    }


    @Override
    protected void onHandleIntent(Intent workIntent) {

        // Called before anything else so the service enters the foreground right after it starts.
        showForegroundNotification();
        this.startDiscovering();
        Log.d(TAG,"[DiscoverService] onHandleIntent: init Discover Service");

        // Both runnables are fields, so only a null handler (no location permission) skips them. A
        // delay of 0 runs each on the next main-loop pass, and each then reschedules itself.
        if (handler != null && getPoisTask != null && garbagePoisTask != null) {

            handler.postDelayed(getPoisTask,0);
            handler.postDelayed(garbagePoisTask,0);

        }

        // Waits without using the CPU until onDestroy; returning would let the IntentService stop
        // itself.
        try {
            // Later start intents stay queued behind this wait, so starting the service again
            // while it runs repeats no setup.
            destroyed.await();
        } catch (InterruptedException e) {
            Log.d(TAG,"[DiscoverService] onHandleIntent: interrupted");
        }

    }

    public void startDiscovering(){

        Log.d(TAG,"[DiscoverService] startDiscovering: start DiscoverService");
        // Only the local list is loaded here; the server list arrives through getPoisTask.
        chargeLocalPois();


    }

    public void chargeLocalPois() {

        // Clearing first means a null storage leaves an empty list rather than stale points. When
        // storage is set, the reference is replaced by whatever getLocalPois returns.
        if (my_pois != null) {
            my_pois.clear();
        } else {
            my_pois = new ArrayList<Poi>();
        }

        if (SMT.storage != null) {

            my_pois = SMT.storage.getLocalPois();
            Log.d(TAG,"[DiscoverService] chargeLocalPois: local pois size=" + my_pois.size());

        } else {

            Log.d(TAG,"[DiscoverService] chargeLocalPois: local pois not loaded, storage null");
        }

    }

    /**
     * Undoes onCreate and onHandleIntent: scanner, location updates, timers, notification 3,
     * speech, bus registration, the shake listener and every list.
     */
    public void stopDiscovering(){

        Log.d(TAG,"[DiscoverService] stopDiscovering: stop Discover Service");

        // Stopped first so no scan callback runs against the lists cleared below.
        stopBeaconScanner();

        if (lman != null) {
            lman.removeUpdates(this);
        }

        // Null when onCreate found no location permission: nothing was posted then.
        if (handler != null) {
            handler.removeCallbacks(getPoisTask);
            handler.removeCallbacks(garbagePoisTask);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 3 matches NOTIFICATION_ID used in showForegroundNotification.
        mNotificationManager.cancel(3);

        spm.stopSpeakerManager();

        // Null when onCreate found no location permission: no listener was registered then.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        if (EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().unregister(this);

        }

        // The lists are cleared last, after every source that adds to them has been stopped.
        if (server_pois != null) {
            server_pois.clear();
        }

        if (my_pois != null) {
            my_pois.clear();
        }

        if (pois_notified != null) {
            pois_notified.clear();
        }

        if (pois_notified_popup != null) {
            pois_notified_popup.clear();
        }

    }

    /**
     * Matches by the stored element's own kind: GPS points by exact equality of latitude and
     * longitude, beacon points by major and minor. It returns on the first match, so duplicates in
     * the list do not change the result.
     */
    public Boolean isPoiNotified(Poi p) {

        for (Poi element : pois_notified){

            if (!element.hasBeaconEnabled()) {

                if (element.getLat() == p.getLat() && element.getLon() == p.getLon()) return true;

            } else {

                if (element.getBeaconMajor() == p.getBeaconMajor() && element.getBeaconMinor() == p.getBeaconMinor()) return true;

            }

        }

        return false;

    }

    /**
     * Applies the same matching rule as isPoiNotified, but to the popup list.
     */
    public Boolean isPoiPopupNotified(Poi p) {

        for (Poi element : pois_notified_popup){

            if (!element.hasBeaconEnabled()) {

                if (element.getLat() == p.getLat() && element.getLon() == p.getLon()) return true;

            } else {

                if (element.getBeaconMajor() == p.getBeaconMajor() && element.getBeaconMinor() == p.getBeaconMinor()) return true;

            }

        }

        return false;

    }

    /**
     * Compares only latitude and longitude and removes just the first match; returning right after
     * remove stops the for-each before it steps over the changed list.
     */
    public void removePoiPopupNotified(Poi p) {

        for (Poi element : pois_notified_popup){

            if (element.getLat() == p.getLat() && element.getLon() == p.getLon()) {

                Log.d(TAG,"[DiscoverService] removePoiPopupNotified: removing poi popup notified " + p.getName());

                pois_notified_popup.remove(element);
                return;

            }

        }

    }

    /**
     * Checks each GPS point in the list, leaving beacon points to the scan callback, against the
     * distance setting for its kind: my points use the my-points distance, server points the poi
     * distance. A point inside the radius that is neither notified nor popup-notified, with alerts
     * enabled for its kind, gets a sticky bus event. A point outside the radius loses its popup
     * record.
     */
    public void findNearestPoiInList(List<Poi> list, Location loc, boolean myPois) {

        float[] results = new float[1];

        for (Poi lp : list) {

            if (!lp.hasBeaconEnabled()) {

                // results[0] receives the distance in metres.
                Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), lp.getLat(), lp.getLon(), results);
                Log.d(TAG, "[DiscoverService] findNearestPoiInList: myPois=" + myPois + " - name=" + lp.getName() + " - distance=" + results[0] + " - threshold=" + SMTApp.settings.getSettingsNotificationsPoiDistance());

                // Example: with a 50 m threshold, a point 32.4 m away passes, while one 61 m away
                // falls to the else branch below.
                if (results[0] <= (myPois ? SMTApp.settings.getSettingsNotificationsMypointsDistance() : SMTApp.settings.getSettingsNotificationsPoiDistance())) {

                    Log.d(TAG, "[DiscoverService] findNearestPoiInList: myPois=" + myPois + " - name=" + lp.getName() +" - distance " + results[0]);

                    if (isPoiNotified(lp) == false) {

                        Log.d(TAG, "[DiscoverService] findNearestPoiInList: myPois=" + myPois + " - name=" + lp.getName() + " - poi not notified");
                        if ((myPois && SMTApp.settings.getSettingsNotificationsMypointsEnabled()) || (!myPois && SMTApp.settings.getSettingsNotificationsPoiEnabled())) {

                            // Formats to one decimal in the default locale, so 32.44 becomes
                            // "32.4", or "32,4" where the locale uses a comma.
                            String dist_string = String.format("%.1f",results[0]);
                            if (isPoiPopupNotified(lp) == false) {

                                Log.d(TAG, "[DiscoverService] findNearestPoiInList: myPois=" + myPois + " - name=" + lp.getName() + " - poi not notified - notifying");
                                boolean bPopupNotified = false;
                                // The event is posted only when something subscribes to it.
                                // Otherwise nothing is recorded, so the next fix tries again.
                                if (myPois) {

                                    if (SMTBus.getDefault().hasSubscriberForEvent(SMTBus.SMTMyPointEvent.class)) {

                                        SMTBus.getDefault().postSticky(new SMTBus.SMTMyPointEvent(lp, dist_string));
                                        bPopupNotified = true;

                                    }

                                } else {

                                    if (SMTBus.getDefault().hasSubscriberForEvent(SMTBus.SMTNearPoiEvent.class)) {

                                        SMTBus.getDefault().postSticky(new SMTBus.SMTNearPoiEvent(lp, dist_string));
                                        bPopupNotified = true;

                                    }

                                }

                                if (bPopupNotified) {

                                    synchronized (syncro) {
                                        pois_notified_popup.add(lp);
                                    }

                                    // The keep-alive stamp starts the 45-second window after which
                                    // garbagePoisTask forgets the point.
                                    lp.setKeepAlive(System.currentTimeMillis());
                                    synchronized (syncro) {
                                        pois_notified.add(lp);
                                    }

                                }

                            }

                        }

                    } else {

                        // Already alerted within the keep-alive window, so nothing is posted
                        // again.
                        Log.d(TAG, "[DiscoverService] findNearestPoiInList: myPois=" + myPois + " - name=" + lp.getName() + " - poi already notified, still " + (System.currentTimeMillis() - lp.getKeepAlive()));


                    }

                } else {

                    // Leaving the radius clears the popup record, so a later return can pop up
                    // again once garbagePoisTask has also expired the notified entry.
                    if (isPoiPopupNotified(lp) == true) {

                        synchronized (syncro) {
                            removePoiPopupNotified(lp);
                        }

                    }

                }

            }

        }

    }

    /**
     * Refreshes server_pois. With a known position it starts a GetPoisTask; without one it reads
     * the last list stored under "nearPois", so beacon scanning can start before the first fix.
     */
    private Runnable getPoisTask = new Runnable() {

        @Override
        public void run() {

            if (locTemp != null) {
                Log.d(TAG, "[DiscoverService] getPoisTask: run exec post nearby with lat: " + locTemp.smart_lat + " , loc_lon : " + locTemp.smart_lon);
                new DiscoverService.GetPoisTask(locTemp, getBaseContext()).execute();
            } else {
                SharedPreferences preferences_global = DiscoverService.this.getSharedPreferences("be_preferences", Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String json_pois = preferences_global.getString("nearPois", null);

                Type listType = new TypeToken<List<Poi>>(){}.getType();

                // Gson returns null when no list was ever stored, so a missing cache changes
                // nothing.
                List<Poi> list_pois = gson.fromJson(json_pois, listType);

                if (list_pois != null) {
                    synchronized (syncro_server) {
                        server_pois = list_pois;
                        SMTApp.selection.setServer_pois(server_pois);
                        if (EventBus.getDefault().hasSubscriberForEvent(ChangeServerPoisEvent.class)) {

                            EventBus.getDefault().post(new ChangeServerPoisEvent(true));
                        }
                    }

                    Log.d(TAG, "[DiscoverService] getPoisTask: complete, exec, and return list near pois is: " + list_pois.size());
                    // Scanning runs only while the current list holds at least one beacon point.
                    if (poisListHasBeacon(server_pois) == true) {
                        startBeaconScanner();
                    } else {
                        stopBeaconScanner();
                    }
                }
            }

            Log.d(TAG,"[DiscoverService] getPoisTask: run exec post nearby waypoints");

            // Example: with points loaded, the next refresh comes in 300000 ms (5 minutes); with
            // an empty list it retries after 15000 ms. GetPoisTask answers asynchronously, so the
            // size seen here predates its result.
            if (server_pois.size() > 0) {

                handler.postDelayed(this, 5*60*1000);

            } else {

                handler.postDelayed(this, 15*1000);

            }

        }

    };

    /**
     * Runs every 5 seconds on the main thread and rebuilds pois_notified from the entries stamped
     * less than 45 seconds ago. Example: a point stamped at t=0 survives the run at t=40 s and is
     * dropped at t=45 s.
     */
    private Runnable garbagePoisTask = new Runnable() {

        @Override
        public void run() {

            List<Poi> pois_filtered = new ArrayList<Poi>();

            for (Poi p : pois_notified) {

                if (System.currentTimeMillis() - p.getKeepAlive() < 45*1000) {

                    pois_filtered.add(p);

                } else {

                    Log.d(TAG,"[DiscoverService] garbagePoisTask: remove this poi: " + p.getName());

                }

            }

            synchronized (syncro) {
                // Swapped in as a new list rather than edited in place, so the loop above never
                // changes the list it iterates.
                pois_notified = pois_filtered;
            }

            handler.postDelayed(this, 5*1000);

        }

    };

    /**
     * Each GPS fix updates the shared selection, moves locTemp and checks both point lists. The
     * final ChangeServerPoisEvent lets subscribers refresh on every fix, not only when the list
     * changes.
     */
    @Override
    public void onLocationChanged(Location loc) {

        //current snapshot of last known location is changed
        SMTApp.selection.setLastLocation(loc);
        // The first fix creates locTemp, which switches the next getPoisTask run from the cache to
        // the server.
        if (locTemp == null) {
            locTemp = new LocTemp(loc.getLatitude(),loc.getLongitude());
        } else {
            locTemp.smart_lat = loc.getLatitude();
            locTemp.smart_lon = loc.getLongitude();
        }

        if (my_pois != null) {

            findNearestPoiInList(my_pois, loc, true);

        }

        if (server_pois != null) {

            findNearestPoiInList(server_pois, loc, false);

        }

        if (EventBus.getDefault().hasSubscriberForEvent(ChangeServerPoisEvent.class)) {

            EventBus.getDefault().post(new ChangeServerPoisEvent(true));
        }

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {

        // The provider change is announced both on screen and by speech.
        Toast.makeText(this,getString(R.string.sms_speak_gps_enabled),  Toast.LENGTH_LONG).show();
        spm.playMessage(getString(R.string.sms_speak_gps_enabled), TextToSpeech.QUEUE_ADD);
    }

    @Override
    public void onProviderDisabled(String s) {


        Toast.makeText(this,getString(R.string.sms_speak_gps_disabled),  Toast.LENGTH_LONG).show();
        spm.playMessage(getString(R.string.sms_speak_gps_disabled), TextToSpeech.QUEUE_ADD);

    }


    /**
     * Builds the ongoing notification that keeps the service in the foreground. Tapping it opens
     * the notifications settings screen, and it carries a Stop action.
     */
    private void showForegroundNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), SettingsNotificationsActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentAction = new Intent();
        intentAction.setAction("STOP_ACTION");

        // The broadcast carries only the STOP_ACTION action, which stopReceiver listens for; its
        // stopSelf leads to onDestroy.
        PendingIntent pIntentStop = PendingIntent.getBroadcast(this, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        // Not 1 (GNSSBluetoothService) nor 2 (SMTService), so neither replaces the other.
        int NOTIFICATION_ID = 3;

        // Before Android O the channel id given to this builder is ignored; from O on, the builder
        // is recreated below with a real channel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String CHANNEL_ID = "be_notify_service_state_discover_service";
            String name = getString(R.string.title_channel_notify_state_discover);// The user-visible name of the channel.
            String description = getString(R.string.description_channel_notify_state_discover);// The user-visible description of the channel.

            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Calling this on every start with the same id does not add a second channel.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            notificationChannel.setDescription(description);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableLights(true);
            //To create channel for the first time.
            mNotificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        }

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_action_stop, getString(R.string.stop_service), pIntentStop).build();
        notificationBuilder.setContentTitle(getString(R.string.foreground_notification_title_discover));
        notificationBuilder.setContentText(getString(R.string.foreground_notification_subtitle_discover));
        notificationBuilder.setSmallIcon(R.drawable.ic_discover_dark);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.addAction(action);
        // setAutoCancel(false) keeps the notification in place after a tap.
        notificationBuilder.setAutoCancel(false);
        notification = notificationBuilder.build();

        // Same id 3 is cancelled in stopDiscovering.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Lookup table for bytesToHex, indexed by a 4-bit value.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Decodes each filtered advert. It finds the marker bytes 0x02, 0x15 near the start of the raw
     * record, reads a 16-byte UUID and a big-endian major and minor after them, and alerts
     * matching beacon points whose signal is strong enough.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            boolean iBeaconFound = false;
            if (result.getScanRecord() == null) return;
            byte[] scanData = result.getScanRecord().getBytes();
            if (scanData == null) return;
            int iteration;
            int index = 0; // When the data comes to you, the location of the UUID will start here, +2 for B2 +3 for B3
            // Tries start offsets 2 to 5, with the marker pair two bytes after the offset.
            // Example: a marker at bytes 7 and 8 gives index 5, so the UUID spans bytes 9 to 24,
            // the major bytes 25 and 26, and the minor bytes 27 and 28.
            for(iteration=2; iteration<=5 && iteration+3 < scanData.length; iteration++) //iBeacon type (0x02) and length (0x15)?
            {if (((scanData[iteration+2]&0xff) == 0x02) && ((scanData[iteration+3]&0xff) == 0x15)){iBeaconFound = true; index = iteration; break;}}
            // Requires the minor's last byte, at index+23, to lie inside the record.
            if (iBeaconFound && index+23 < scanData.length)
            {
                ///////////////////////  GET UUID
                byte[] uuidBytes = new byte[16];
                System.arraycopy(scanData, index+4, uuidBytes, 0, 16);
                String StrUuid = bytesToHex(uuidBytes);
                // Splits the 32 hex digits 8-4-4-4-12 into the usual UUID form. The major and
                // minor below are read high byte first: bytes 0x01 and 0x2C give 1*256+44 = 300.
                StrUuid = StrUuid.substring(0, 8) + "-" + StrUuid.substring(8, 12) + "-" + StrUuid.substring(12, 16) + "-" + StrUuid.substring(16, 20) + "-" + StrUuid.substring(20, 32);
                ///////////////////////  GET MAJOR
                int GotMajor = (scanData[index+20]&0xFF)*256 + (scanData[index+21]&0xFF);
                ///////////////////////  GET MINOR
                int GotMinor = (scanData[index+22]&0xFF)*256 + (scanData[index+23]&0xFF);
                ////////////////////////////////////////////////////////
                for (Poi lp: server_pois) {

                    if (lp.hasBeaconEnabled()) {

                        if (lp.getBeaconMajor() == GotMajor && lp.getBeaconMinor() == GotMinor) {

                            // RSSI is a negative dBm value, so a threshold of -70 accepts -65 and
                            // rejects -80, which only logs LOW_POWER.
                            if (result.getRssi() >= lp.getBeaconThreshold()) {

                                if (!isPoiNotified(lp)) {

                                    //behaviours for point notification
                                    Log.d(TAG,"[DiscoverService] onScanResult: major=" + GotMajor + " minor=" + GotMinor + " rssi=" + result.getRssi());
                                    // The spoken text joins the point name, a fixed prompt and the
                                    // description.
                                    spm.playMessage(lp.getName() + ". Pulsa o agita para saber más. " + lp.getDesc(), TextToSpeech.QUEUE_ADD);

                                    if (!isPoiPopupNotified(lp)) {

                                        if (SMTBus.getDefault().hasSubscriberForEvent(SMTBus.SMTNearPoiEvent.class)) {

                                            // The distance string is null here. Unlike the GPS
                                            // path, the popup record below is added whether or not
                                            // a subscriber exists.
                                            SMTBus.getDefault().postSticky(new SMTBus.SMTNearPoiEvent(lp, null));

                                        }

                                        synchronized (syncro) {
                                            pois_notified_popup.add(lp);
                                        }

                                    }

                                    // Adds a system notification for the point on top of the
                                    // speech and bus event.
                                    new SMTNotificationManager(DiscoverService.this.getBaseContext()).createNearPoiNotification(lp);

                                    // The stamp lets garbagePoisTask allow a new alert for this
                                    // beacon 45 seconds later, if it is still heard above the
                                    // threshold.
                                    lp.setKeepAlive(System.currentTimeMillis());
                                    synchronized (syncro) {
                                        pois_notified.add(lp);
                                    }

                                } else {

                                    Log.d(TAG,"[DiscoverService] onScanResult: ALREADY NOTIFIED : major=" + GotMajor + " minor=" + GotMinor + " rssi=" + result.getRssi());

                                }

                            } else {


                                Log.d(TAG,"[DiscoverService] onScanResult: LOW_POWER : major=" + GotMajor + " minor=" + GotMinor + " rssi=" + result.getRssi());
                            }

                        }

                    }

                }
            }

        }
    };

    /**
     * Delivered on the main thread, the same thread on which onLocationChanged reads my_pois.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeMyPoisEvent event) {

        if (event.is_my_pois_changes) {

            Log.d(TAG,"[DiscoverService] ChangeMyPoisEvent: update local points");
            chargeLocalPois();

        }

    }


    /**
     * Removing the app's task from recents stops the service, which leads to onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG,"[DiscoverService] onTaskRemoved: DiscoverService kill");
        stopSelf();
    }

    @Override
    public void onDestroy(){

        // The latch is released before the cleanup so onHandleIntent can return while
        // stopDiscovering runs; super.onDestroy comes last, after the listeners are gone.
        unregisterReceiver(stopReceiver);
        destroyed.countDown();
        this.stopDiscovering();
        Log.d(TAG,"[DiscoverService] onDestroy");
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Works on the acceleration magnitude rather than single axes, so the phone's orientation does
     * not matter.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        mAccelLast = mAccelCurrent;
        mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
        float delta = mAccelCurrent - mAccelLast;
        // mAccel shrinks by 10% per reading and adds the latest change in magnitude. Example: at
        // rest the magnitude stays near 9.8 and mAccel near 0; a jump to 40 adds about 30 and
        // crosses the threshold of 25.
        mAccel = mAccel * 0.9f + delta;

        if(mAccel >= 25) {

            Log.d(TAG,"[DiscoverService] onSensorChanged: mAccel = " + mAccel);

            // Reads only the sticky near-point event; the my-points event plays no part in shakes.
            SMTBus.SMTNearPoiEvent shakeEvent = SMTBus.getDefault().getStickyEvent(SMTBus.SMTNearPoiEvent.class);
            if(shakeEvent == null) return;

            Poi nearPoi = shakeEvent.nearPoi;
            if(nearPoi==null) return;

            Log.d(TAG,"[DiscoverService] onSensorChanged: shake detected and near poi");
            Intent intent = new Intent(this, PointInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The point id goes into the intent extra, and its waypoint form goes to the shared
            // selection before the activity opens.
            intent.putExtra("nearPoi",nearPoi.getId());
            SMTApp.selection.nearPoi = SMTNotificationManager.waypointOf(nearPoi);
            startActivity(intent);

        }

    }

    /**
     * Returns on the first beacon point; an empty list yields false, which stops the scanner.
     */
    private boolean poisListHasBeacon(List<Poi> listPois) {
        for (Poi lp: listPois) {
            if (lp.hasBeaconEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses one scanner obtained lazily from the adapter. When Bluetooth is off or no scanner is
     * available, it only logs.
     */
    private void startBeaconScanner() {

        Log.d(TAG,"[DiscoverService] startBeaconScanner: starting beacon scanner");

        if (this.btAdapter != null && this.btAdapter.isEnabled()) {

            if (bleScanner == null) {
                bleScanner = btAdapter.getBluetoothLeScanner();
            }

            if (bleScanner == null) {
                Log.e(TAG,"[DiscoverService] startBeaconScanner: cannot start ble scanner");
                return;
            }

            // Builds a 23-byte manufacturer-data filter: cert bytes 2 to 17 receive the 16 UUID
            // bytes, and the mask marks only those positions, so the two leading bytes and the
            // trailing major, minor and last byte may take any value.
            byte[] cert = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[] mask = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
            System.arraycopy(hexStringToByteArray(IBKS_UUID.replace("-","")), 0, cert, 2, 16);
            ScanFilter scanFilter = new ScanFilter.Builder().setManufacturerData(76, cert, mask).build();

            List<ScanFilter> filters = new ArrayList();
            filters.add(scanFilter);

            // Balanced mode sits between low-latency and low-power scanning.
            ScanSettings scanSetting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            bleScanner.startScan(filters, scanSetting, scanCallback);

        } else {

            Log.d(TAG,"startBeaconScanner: bluetooth adapter not enabled");

        }

        // Set even when Bluetooth is off and no scan started.
        scanning = true;

    }

    /**
     * scanning is cleared before the null check, so it reads false even if no scanner was ever
     * obtained.
     */
    private void stopBeaconScanner() {

        Log.d(TAG,"[DiscoverService] stopBeaconScanner: stopping beacon scanner");
        scanning = false;
        if (bleScanner == null) return;
        bleScanner.stopScan(scanCallback);

    }

    /**
     * Obtained on the first successful startBeaconScanner and kept for stopBeaconScanner.
     */
    private BluetoothLeScanner bleScanner;


    /**
     * Asks the server for points near loc using the first account's stored token, falls back to
     * the "nearPois" cache on any failure, then installs the result as server_pois. Being an inner
     * class, its doInBackground writes the service's fields directly from a background thread.
     */
    public class GetPoisTask extends AsyncTask<Void, Void, Void> {

        LocTemp loc;

        private AccountManager accountManager;
        private Account[] accounts;
        String accessToken;
        int responseCode;

        private List<Poi> temp_list_pois;

        public GetPoisTask(LocTemp loc, Context context) {

            this.loc = loc;
            accountManager = AccountManager.get(context);
            // peekAuthToken only reads a token already cached by the account manager; it does not
            // request a new one.
            accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));

            if (accounts.length > 0) {
                accessToken = accountManager.peekAuthToken(accounts[0], SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE);
            } else {
                return;
            }

            temp_list_pois = null;

        }

        protected Void doInBackground(Void... empty) {
            SharedPreferences preferences_global = DiscoverService.this.getSharedPreferences("be_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor_global = preferences_global.edit();
            Gson gson = new Gson();

            try {
                // call.execute is synchronous, which is allowed here because doInBackground runs
                // off the main thread.
                Call<List<Poi>> call = Api.service.listPois("Bearer " + accessToken, loc);
                Response<List<Poi>> response = call.execute();
                // A non-success reply throws, so it shares the cache fallback in the catch block.
                if (response.isSuccessful()) {
                    responseCode = response.code();
                    // Handle the success response
                    if (responseCode == 200) {
                        // Only a 200 reply replaces the list. An empty body is installed but not
                        // cached, so the previously cached list remains for later fallbacks.
                        temp_list_pois = response.body();
                        Log.d(TAG,"[DiscoverService] GetPoisTask: got " + temp_list_pois.size() + " from server");
                        if (temp_list_pois.size() > 0) {
                            String json_pois = gson.toJson(temp_list_pois);
                            editor_global.putString("nearPois", json_pois);
                            editor_global.apply();
                            Log.d(TAG,"[DiscoverService] GetPoisTask: storing nearPois in preferences");
                        }
                    }

                } else {
                    // Handle the error response
                    throw new Exception(response.message());
                }
            } catch (Exception e) {
                e.printStackTrace();
                String json_pois = preferences_global.getString("nearPois", null);
                Log.d(TAG,"[DiscoverService] GetPoisTask: recovering nearPois in preferences");

                Type listType = new TypeToken<List<Poi>>(){}.getType();

                // A missing cache yields null and leaves server_pois untouched.
                temp_list_pois = gson.fromJson(json_pois, listType);
            }
            if (this.temp_list_pois != null) {
                synchronized (syncro_server) {
                    server_pois = this.temp_list_pois;
                    SMTApp.selection.setServer_pois(server_pois);
                    if (EventBus.getDefault().hasSubscriberForEvent(ChangeServerPoisEvent.class)) {

                        EventBus.getDefault().post(new ChangeServerPoisEvent(true));

                    }
                }
                Log.d(TAG, "[DiscoverService] GetPoisTask: complete, and return list near pois is: " + temp_list_pois.size());
                // Starting or stopping the scanner here runs on the task's background thread.
                if (poisListHasBeacon(server_pois) == true) {
                    startBeaconScanner();
                } else {
                    stopBeaconScanner();
                }
            }

            return null;
        }

    }

    /**
     * Reads two hex digits per byte, high digit first: "FE20" gives 0xFE and 0x20. The length must
     * be even, since charAt(i+1) is read for each pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Writes each byte as two uppercase hex digits, so 16 bytes give the 32-character string the
     * scan callback splits.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
