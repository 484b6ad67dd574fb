/*
 * Posts a high-priority notification for a point near the user and records that point as the
 * shared near-point selection. The constructor gets the system NotificationManager once.
 * createNearPoiNotification converts the Poi through waypointOf, stores the result in
 * SMTApp.selection.nearPoi and builds a notification with sound, vibration and a 30-second
 * timeout. Tapping it opens PointInfoActivity with the POI id in "nearPoi". On API 26 and later it
 * first creates the channel, named after the current POI.
 */
package com.startapp.smtrail.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.activity.PointInfoActivity;
import com.startapp.smtrail.model.Poi;

import java.util.HashMap;

import org.caltelin.gpx.beans.Waypoint;

/**
 * Classe utilizzata per la gestione della notifica dei punti vicino all'utente
 */
public class SMTNotificationManager {
    private Context context;
    private NotificationManager manager;
    private static final String TAG = "[SMTNotification]";
    /**
     * Serves both as the channel id and as the notify tag.
     */
    private static final String ID_CHANNEL_NOTIFY_POI = "bxe_notify_poi";

    public SMTNotificationManager(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A server point as the points list and PointInfoActivity's "nearPoi" extra show it. */
    public static Waypoint waypointOf(Poi poi) {
        // Latitude and longitude are cast to float to fit the Waypoint constructor.
        Waypoint waypoint = new Waypoint(poi.getName(), (float) poi.getLat(), (float) poi.getLon());
        waypoint.setDescription(poi.getDesc());
        waypoint.setSrc(poi.getSrc());
        // The url is the only extension entry, under key "url".
        HashMap<String, Object> map = new HashMap<>();
        map.put("url", poi.getUrl());
        waypoint.setExtensionData(map);
        return waypoint;
    }

    // Creo la notifica quando POI è vicino all'utente effettuando la stessa per le APIs 26+ e le altre minori
    public void createNearPoiNotification(Poi poi){
        NotificationCompat.Builder builder;
        Log.d(TAG, "createNearPoiNotification");
        // On API 26 and later this builder is replaced at the end of the branch, so the app-name
        // channel id only applies below O.
        builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = poi.getName();
            String description = poi.getDesc();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose id already exists updates its name and description, so the
            // channel ends up named after the latest POI.
            NotificationChannel mChannel = new NotificationChannel(ID_CHANNEL_NOTIFY_POI, name, importance);
            mChannel.setDescription(description);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableLights(true);
            manager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(context, ID_CHANNEL_NOTIFY_POI);
        }
        // Overwritten on every call, so it only holds the most recent near POI.
        SMTApp.selection.nearPoi = waypointOf(poi);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        builder.setSound(soundUri);
        // Waits 1000 ms, then vibrates for 1000 ms.
        builder.setVibrate(new long[]{1000, 1000});
        builder.setSmallIcon(R.drawable.ic_action_circle_info);
        builder.setTicker(poi.getName());
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(poi.getName());
        builder.setContentText(poi.getDesc());
        builder.setColor(this.context.getResources().getColor(R.color.colorPrimary));
        // Only applies below O; on newer versions the channel's IMPORTANCE_HIGH decides.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setAutoCancel(true);
        // The notification is dismissed after 30000 ms, that is 30 seconds.
        builder.setTimeoutAfter(30000);
        Intent i = new Intent(this.context, PointInfoActivity.class);
        // If PointInfoActivity is already on top, it gets the intent through onNewIntent instead
        // of starting again.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("nearPoi", poi.getId());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, whose
        // extras are replaced with the latest POI id.
        PendingIntent pi = PendingIntent.getActivity(this.context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        // The POI id is the notification id, so repeated calls for the same POI replace its
        // notification instead of stacking; the tag keeps it from replacing a service's.
        manager.notify(ID_CHANNEL_NOTIFY_POI, poi.getId(), builder.build());
    }

}
