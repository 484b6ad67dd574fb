/*
 * Base screen that every app screen extends. On create it shows a splash background, subscribes to
 * KickOff and starts DiscoverService when an account is present. It defers building views until
 * KickOff calls onAllReady, which hands the saved bundle to the subclass's onCreateView. While
 * alive it listens on SMTBus for point, my-point and waypoint proximity events. The static front
 * field makes sure only the last resumed screen posts a notification, plays a sound and speaks
 * each event. On resume it closes itself and opens the system add-account flow when no account is
 * logged in.
 */
package com.startapp.smtrail.activity;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatActivity;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.service.DiscoverService;
import com.startapp.smtrail.sync.SMTSyncAuthenticator;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;
import com.startapp.smtrail.utils.Utils;
import com.caltelin.kickoff.KickOff;
import com.caltelin.kickoff.annotations.KOSubscribe;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class SMTActivity extends AppCompatActivity {
    private static final String TAG = "[SMTActivity]";

    private SpeakerManager spm;
    private AccessibilityManager amanager;
    private boolean isForeground;
    private boolean isDestroyed;
    /**
     * Kept because onAllReady runs later with no arguments, yet must pass the bundle that onCreate
     * received to onCreateView.
     */
    private Bundle savedInstanceState;
    /** The screen last resumed: it alone announces proximity events, however many are open. */
    private static SMTActivity front;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;
        // The splash drawable stays as the window background until onAllReady clears it, so the
        // logo shows while the subclass has no views yet.
        getWindow().setBackgroundDrawableResource(R.drawable.splash_logo);

        // Subscribing is what lets KickOff call the @KOSubscribe method onAllReady; onDestroy
        // undoes it.
        KickOff.getDefault().subscribe(this);

        spm = new SpeakerManager(this);
        amanager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);


        // Relies on a sticky SMTAccountUpdated event already posted on SMT.bus; a non-null account
        // is the logged-in case, and only then is discovery started.
        if(SMT.bus.getStickyEvent(SMTBus.SMTAccountUpdated.class).getAccount() != null) {
            // Checked first so each newly opened screen does not send another start request to a
            // service that is already up.
            if (!SMTUtils.isMyServiceRunning(DiscoverService.class, getApplicationContext())) {
                Log.d("SMTrail", "[KickOff] initDiscoverPoints: DiscoverService not running, launching");
                startService(new Intent(this, DiscoverService.class));
            } else {
                Log.d("SMTrail", "[KickOff] initDiscoverPoints: DiscoverService already launched, skipping");
            }
        }
    }

    /**
     * Called through KickOff for the keys media, storage and maps. It drops the splash background
     * and only then lets the subclass build its views.
     */
    @KOSubscribe({"media", "storage", "maps"})
    public void onAllReady() {
        getWindow().setBackgroundDrawable(null);
        onCreateView(savedInstanceState);
    }

    /**
     * Subclass hook for setContentView and view lookups, used in place of onCreate. Views and
     * fields set here stay null until onAllReady runs, so lifecycle code such as onResume must
     * allow for that.
     */
    protected abstract void onCreateView(Bundle savedInstanceState);

    @Override
    protected void onStart() {
        SMTApp.trackScreen(this.getClass());
        super.onStart();
        // onStart runs every time the screen becomes visible, but unregistering waits for
        // onDestroy, so without this guard the same subscriber would be registered again after
        // each return from the background.
        if (!SMTBus.getDefault().isRegistered(this)) {
            SMTBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no account, the screen closes and AccountManager starts the add-account flow for
        // the app's account type and full-access token type. Passing this activity lets
        // AccountManager launch the authenticator's UI itself, and the null callback means the
        // result is not read here.
        if(SMT.bus.getStickyEvent(SMTBus.SMTAccountUpdated.class).getAccount() == null) {
            finish();

            AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
            accountManager.addAccount(
                    getString(R.string.account_type),
                    SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE,
                    null,
                    null,
                    this,
                    null,
                    null);
        }

        // These flags are set even when the check above has just called finish; onDestroy clears
        // front again.
        isForeground = true;
        front = this;
    }

    /**
     * isForeground is set in onResume and cleared only here, so a paused but still visible screen
     * still counts as foreground for TalkBack speech.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Set foreground flag
        isForeground = false;
    }

    @Override
    protected void onDestroy() {
        // Unregistered here, not in onStop, so proximity events still arrive while the screen
        // is in the background.
        if (SMTBus.getDefault().isRegistered(this)) {
            SMTBus.getDefault().unregister(this);
        }
        isDestroyed = true;
        // Cleared only if no other screen has resumed since; otherwise that newer screen keeps its
        // claim to announce events.
        if (front == this) front = null;

        // Pairs with the subscribe in onCreate so KickOff no longer calls onAllReady on a
        // destroyed screen.
        KickOff.getDefault().unsubscribe(this);

        super.onDestroy();
    }

    /**
     * Builds the text from the chosen notification type. DISTANCE formats the distance into a
     * prefix, NEXT uses a fixed prefix, and SOUND leaves the prefix empty and picks a sound
     * instead. For example, with SOUND the sound plays at once and the name is spoken 1500 ms
     * later, so the two do not overlap.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SMTBus.SMTNearPoiEvent event) {
        if(!SMTApp.settings.getSettingsNotificationsPoiEnabled())
            return;
        // Every open screen hears the event; the front one alone announces it.
        if (front != null && front != this)
            return;

        Integer nearPoiSound = null;
        String prefix = "";
        // A beacon's event has no distance, so its name is said alone.
        if(SMTApp.settings.getSettingsNotificationsPoiType() == SMT.NotificationsPoiType.NOTIFICATIONS_POI_TYPE_DISTANCE && event.distance != null) {
            prefix = SMTActivity.this.getString(R.string.sms_speak_near_poi_distance, event.distance);
        } else if(SMTApp.settings.getSettingsNotificationsPoiType() == SMT.NotificationsPoiType.NOTIFICATIONS_POI_TYPE_NEXT) {
            prefix = SMTActivity.this.getString(R.string.sms_speak_near_poi_next);
        } else if(SMTApp.settings.getSettingsNotificationsPoiType() == SMT.NotificationsPoiType.NOTIFICATIONS_POI_TYPE_SOUND) {
            nearPoiSound = SMTSounds.nextPoiSound;
        }

        String message = prefix + event.nearPoi.getName();
        // The notification is posted before the description is appended, so its title is prefix
        // plus name and the description travels as a separate argument.
        Utils.showNotification(this, "be_notify_mypoints", "be_notificationgroup_mypoints", message, event.nearPoi.getDesc());
        // The description is added only to the spoken text, and only when full voice is on and a
        // description exists.
        if(SMTApp.settings.getSettingsNotificationsFullvoice() && event.nearPoi.getDesc() != null) {
            message += event.nearPoi.getDesc();
        }

        int delay = 0;
        if(nearPoiSound != null) {
            SMTSounds.playNextPointSound(nearPoiSound);
            delay = 1500;
        }
        final String finalMessage = message;
        // Posted to the main looper even with zero delay. isForeground and the accessibility state
        // are read when the runnable runs, not when the event arrived.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // With TalkBack's touch exploration on and the screen visible, SpeakerManager
                // speaks the text. Otherwise SMTSounds speaks it only if full voice is on. With
                // both off, only the notification and any sound are produced.
                if(SMTActivity.this.amanager.isTouchExplorationEnabled() && isForeground) {
                    if(spm != null)
                        spm.playSMSwithTalkback(finalMessage);
                } else {
                    if(SMTApp.settings.getSettingsNotificationsFullvoice())
                        SMTSounds.speak(finalMessage);
                }
            }
        }, delay);
    }

    /**
     * Same flow as the point handler, using the my-point settings and sound. Here the DISTANCE
     * type formats event.distance without checking it for null first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SMTBus.SMTMyPointEvent event) {
        if(!SMTApp.settings.getSettingsNotificationsMypointsEnabled())
            return;
        // Every open screen hears the event; the front one alone announces it.
        if (front != null && front != this)
            return;

        Integer nextMypointSound = null;
        String prefix = "";
        if(SMTApp.settings.getSettingsNotificationsMypointsType() == SMT.NotificationsMypointsType.NOTIFICATIONS_MYPOINTS_TYPE_DISTANCE) {
            prefix = SMTActivity.this.getString(R.string.sms_speak_near_poi_distance, event.distance);
        } else if(SMTApp.settings.getSettingsNotificationsMypointsType() == SMT.NotificationsMypointsType.NOTIFICATIONS_MYPOINTS_TYPE_NEXT) {
            prefix = SMTActivity.this.getString(R.string.sms_speak_near_poi_next);
        } else if(SMTApp.settings.getSettingsNotificationsMypointsType() == SMT.NotificationsMypointsType.NOTIFICATIONS_MYPOINTS_TYPE_SOUND) {
            nextMypointSound = SMTSounds.nextMypointSound;
        }
        // The message is prefix plus the point name. For example, with NEXT it is the fixed "next"
        // string followed by the name.
        String message = prefix + event.myPoint.getName();

        Utils.showNotification(this, "be_notify_mypoints", "be_notificationgroup_mypoints", message, event.myPoint.getDesc());
        if(SMTApp.settings.getSettingsNotificationsFullvoice() && event.myPoint.getDesc() != null) {
            message += event.myPoint.getDesc();
        }

        int delay = 0;
        if(nextMypointSound != null) {
            SMTSounds.playNextPointSound(nextMypointSound);
            delay = 1500;
        }
        final String finalMessage = message;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(SMTActivity.this.amanager.isTouchExplorationEnabled() && isForeground) {
                    if(spm != null)
                        spm.playSMSwithTalkback(finalMessage);
                } else {
                    if(SMTApp.settings.getSettingsNotificationsFullvoice())
                        SMTSounds.speak(finalMessage);
                }
            }
        }, delay);
    }

    /**
     * Same flow using the waypoint settings. It uses a waypoint-specific "next" string and reads
     * getDescription in place of getDesc.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SMTBus.SMTNearWaypointEvent event) {
        if(!SMTApp.settings.getSettingsNotificationsWaypointEnabled())
            return;
        // Every open screen hears the event; the front one alone announces it.
        if (front != null && front != this)
            return;

        Integer nearWaypointSound = null;
        String prefix = "";
        if(SMTApp.settings.getSettingsNotificationsWaypointType() == SMT.NotificationsWaypointType.NOTIFICATIONS_WAYPOINT_TYPE_DISTANCE) {
            prefix = SMTActivity.this.getString(R.string.sms_speak_near_poi_distance, event.distance);
        } else if(SMTApp.settings.getSettingsNotificationsWaypointType() == SMT.NotificationsWaypointType.NOTIFICATIONS_WAYPOINT_TYPE_NEXT) {
            prefix = SMTActivity.this.getString(R.string.sms_speak_near_waypoint_next);
        } else if(SMTApp.settings.getSettingsNotificationsWaypointType() == SMT.NotificationsWaypointType.NOTIFICATIONS_WAYPOINT_TYPE_SOUND) {
            nearWaypointSound = SMTSounds.nextWaypointSound;
        }
        String message = prefix + event.nearWaypoint.getName();

        Utils.showNotification(this, "be_notify_mypoints", "be_notificationgroup_mypoints", message, event.nearWaypoint.getDescription());
        if(SMTApp.settings.getSettingsNotificationsFullvoice() && event.nearWaypoint.getDescription() != null) {
            message += event.nearWaypoint.getDescription();
        }

        int delay = 0;
        if(nearWaypointSound != null) {
            SMTSounds.playNextPointSound(nearWaypointSound);
            delay = 1500;
        }
        final String finalMessage = message;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(SMTActivity.this.amanager.isTouchExplorationEnabled() && isForeground) {
                    if(spm != null)
                        spm.playSMSwithTalkback(finalMessage);
                } else {
                    if(SMTApp.settings.getSettingsNotificationsFullvoice())
                        SMTSounds.speak(finalMessage);
                }
            }
        }, delay);
    }
}
