/*
 * Foreground service that keeps the process running while a Bluetooth GNSS link is active and
 * shows its state in a notification. It registers with the manager for status changes on creation
 * and unregisters on destruction. The notification is built from meta-data on the service's own
 * manifest entry, and if that lookup fails the service stops itself. On connecting or connected
 * the notification is rebuilt, so its text follows the current device name.
 */
package es.zalrolia.gnss.bt.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class GNSSBluetoothService extends Service implements
        GNSSBluetoothManager.GNSSBluetoothManagerStatusListener {

    @Override
    public void onCreate() {
        super.onCreate();

        GNSSBluetoothManager.getInstance().addStatusListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification id 1 is reused by the status updates below, so they replace this same
        // notification. No notification means the service has already stopped itself.
        Notification notification = createNotification();
        if (notification != null) {
            startForeground(1, notification);
        }
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    /**
     * Meta-data keys: notification_icon (default 0), notification_title (default "Bluetooth GPS"),
     * notification_text (default the manager's current device text) and activity_class.
     * activity_class has no default and must name a loadable activity, which is opened on tap.
     */
    private Notification createNotification() {
        ComponentName componentName = new ComponentName(this, getClass());

        int defaultIcon = 0;
        String defaultTitle = "Bluetooth GPS";
        int icon;
        String title;
        String text;
        String activityClassName;
        Class<?> activityClass;

        try {
            PackageManager pm = getPackageManager();
            // metaData is the bundle of meta-data entries declared under this service in the
            // manifest.
            Bundle metaData = pm.getServiceInfo(componentName, PackageManager.GET_META_DATA).metaData;

            icon = metaData.getInt("notification_icon", defaultIcon);
            title = metaData.getString("notification_title", defaultTitle);
            text = metaData.getString("notification_text", GNSSBluetoothManager.getInstance().getDeviceName());
            activityClassName = metaData.getString("activity_class");
            activityClass = getClassLoader().loadClass(activityClassName);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
            stopSelf();
            return null;
        }

        // From Android 8 on, startForeground rejects a notification without a channel.
        String channelId = "gnss_bt";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text);

        Intent intent = new Intent(this, activityClass);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }


    @Override
    public void onDestroy() {
        // Unregistering stops the singleton manager from posting status changes to a destroyed
        // service.
        GNSSBluetoothManager.getInstance().removeStatusListener(this);

        super.onDestroy();
    }

    @Override
    public void onGNSSBluetoothStatusChange(int newStatus) {
        switch (newStatus) {
            case GNSSBluetoothManager.STATUS_DISCONNECTED:
                // TODO Quitar el icono de conectado y cancelar la notificación
                return;
        }

        // Reached for CONNECTING and CONNECTED; the rebuilt text moves from the connecting message
        // to the device name.
        Notification notification = createNotification();
        if (notification != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
        }
    }
}
