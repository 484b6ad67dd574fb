package com.startapp.smtrail;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.caltelin.kickoff.KickOff;
import com.caltelin.kickoff.annotations.KOSubscribe;

import java.io.File;

/**
 * The application: holds the settings, the selection and the navigation status, tells the screens
 * who is logged and hands SMTKickOff's loads to KickOff.
 */
public class SMTApp extends Application {

    private static final String TAG = "SMTrail";

    /**
     * Set in onCreate, before any screen is created.
     */
    public static SMTSettings settings;
    public static SMTSelection selection;
    public static SMTServiceStatus serviceStatus;

    /**
     * Filled by the KickOff "media" load.
     */
    public static Bitmap compassBitmap, limboBitmap, northBitmap;

    /**
     * Holds the Application, which lives as long as the process, so keeping it static holds on to
     * no screen.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: Api.service reads getContext when it is first initialised.
        context = this;

        settings = new SMTSettings(this);
        selection = new SMTSelection(this);
        serviceStatus = new SMTServiceStatus();

        // If this returns null, new File(null, name) resolves to the bare name.
        File files = getExternalFilesDir(null);
        SMT.subFolderServer = new File(files, "server").getAbsolutePath();
        SMT.subFolderRecorded = new File(files, "recorded").getAbsolutePath();

        // Every screen and the storage load read the account from this sticky event.
        SMT.bus.postSticky(new SMTBus.SMTAccountUpdated(SMTAccountHelper.getAccount(this)));

        // Register before subscribe so the "storage" tag already has a provider. A tag with no
        // provider leaves onStorageReady waiting forever.
        KickOff.getDefault().register(new SMTKickOff(this));
        KickOff.getDefault().subscribe(this);
    }

    /**
     * The application context, for code that runs outside any screen.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * The saved sponsor can only be found once the storage exists.
     */
    @KOSubscribe(SMTKickOff.STORAGE)
    public void onStorageReady() {
        selection.chargeSavedSponsorSelected();
    }

    // There is no analytics service: the hits are only logged.

    public static void trackScreen(Class<?> screen) {
        Log.d(TAG, "[track] screen " + screen.getSimpleName());
    }

    public static void trackEvent(String category, String action, String label, long value) {
        Log.d(TAG, "[track] event " + category + " " + action + " " + label + " " + value);
    }

    public static void trackTiming(String category, String variable, String label, long millis) {
        Log.d(TAG, "[track] timing " + category + " " + variable + " " + label + " " + millis + " ms");
    }
}
