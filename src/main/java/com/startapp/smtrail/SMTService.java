/*
 * Android service that runs at most one navigation router at a time (bearing, goto, north or
 * trail) and lets bound clients read it through GekoBinder. Each start method goes through
 * startRouting, which replaces any previous router, keeps the service in the foreground with a
 * notification that carries a stop action, and sets SMTApp.serviceStatus. stopNavigation ends the
 * route, records analytics and resets the status to IDLE. It runs on demand, on a
 * StopNavigationEvent from the EventBus, and in onDestroy. A null router means no navigation is
 * running, and the getters then return placeholder values.
 */
package com.startapp.smtrail;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.startapp.smtrail.core.SMTLeader;
import com.startapp.smtrail.core.SMTRouterListener;
import com.startapp.smtrail.core.SMTTrail;
import com.startapp.smtrail.core.routers.BearingRouter;
import com.startapp.smtrail.core.routers.GotoRouter;
import com.startapp.smtrail.core.routers.NorthRouter;
import com.startapp.smtrail.core.routers.SMTRouter;
import com.startapp.smtrail.core.routers.TrailRouter;
import com.startapp.smtrail.events.StopNavigationEvent;
import com.startapp.smtrail.utils.SMTUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.caltelin.gpx.beans.Waypoint;

public class SMTService extends Service {
	/**
	 * Returns the service object itself, so bound clients in the same process call its methods
	 * directly.
	 */
	public class GekoBinder extends Binder {
		public SMTService getService() {
			return SMTService.this;
		}
	}

	/**
	 * Rebuilt on every start and registered on the new router as a listener.
	 */
	private SMTLeader leader;

	private final GekoBinder binder = new GekoBinder();

	/**
	 * Taken from elapsedRealtime, so wall-clock changes do not affect the navigation duration
	 * computed in stopNavigation.
	 */
	private long startTime;

	/**
	 * NaN when idle; callers should test it with Float.isNaN, because NaN compares false with
	 * every number.
	 */
	public float getCurrentBearing() {
		if (router == null)
			return Float.NaN;
		return router.getCurrentBearing();
	}

	public float getDesiredBearing() {
		if (router == null)
			return Float.NaN;
		return router.getDesiredBearing();
	}

	public float getDeviation() {
		if (router == null)
			return Float.NaN;
		// Desired minus current bearing, passed through SMTUtils.trunkAngle. For example, a
		// current bearing of 30 and a desired bearing of 90 pass 60.
		return SMTUtils.trunkAngle(-router.getCurrentBearing()
				+ router.getDesiredBearing());
	}

	public String[] getDistanceToDestination() {
		if (router == null)
			return new String[] { "-", "" };
		return SMTUtils.metersToHuman(router.getDistanceToDestination(), getBaseContext());
	}

	public String[] getDistanceToNextPoint() {
		if (router == null)
			return new String[] { "?", "" };
		return SMTUtils.metersToHuman(router.getDistanceToNextPoint(), getBaseContext());
	}

	public String getNextWaypointName() {
		if (router == null)
			return "";
		return router.getNextWaypoint();
	}

	public SMTRouter getRouter() {
		return router;
	}

	public String getTrackName() {
		if (router == null)
			return "";
		return router.getTrackName();
	}

	/**
	 * Follows only the router reference, not serviceStatus.
	 */
	public boolean isNavigating() {
		return router != null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("GekoService", "Bind");
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The guard avoids registering twice, because EventBus throws when a subscriber registers
		// a second time.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		Log.d("GekoService", "Created");
	}

	@Override
	public void onDestroy() {
		Log.d("GekoService", "Destroyed");

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		// Also runs when nothing is navigating, so destroying the service always leaves the status
		// IDLE.
		stopNavigation();
		super.onDestroy();
	}


	/**
	 * Delivered on the main thread. Nothing happens unless the event's stopNavigation flag is
	 * true.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(StopNavigationEvent event) {

		if (event.stopNavigation){
			stopNavigation();
			Log.d("SMTrail","[Adri10] stop SMT service");
		}

	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.d("GekoService", "Rebind");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("GekoService", "Start");
		// START_STICKY asks the system to recreate the service after it is killed. This method
		// only logs, so a null intent on restart is harmless.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("GekoService", "Unbind");
		return super.onUnbind(intent);
	}

	/**
	 * Ignored while idle. Listeners attach to the current router object only, so after each new
	 * start they must register again.
	 */
	public void register(SMTRouterListener listener) {
		if (router == null)
			return;

		router.register(listener);
	}

	public void unregister(SMTRouterListener listener) {
		if (router == null)
			return;

		router.unregister(listener);
	}

	/**
	 * Fixed id, so each startForeground call replaces the same notification rather than adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 2;
	private SMTRouter router;

	private Notification createNotification(SMTRouter router) {

		NotificationManager notificationManager = (NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);
		
		// The router provides the activity to open; the "page" extra of 1 is read by that
		// activity.
		Intent notificationIntent = router.getIntent(this);
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("page", 1);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);


		Intent stopIntent = new Intent(this, SMTStopService.class);

		// Request code 1 differs from the content intent's 0, so the two PendingIntents stay
		// distinct.
		PendingIntent servicePendingIntent = PendingIntent.getService(this, 1,
				stopIntent, 0);


		// Below Android O this builder is used as is, and its channel id is ignored by the
		// platform.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,getString(R.string.app_name));
		

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			final String notifyService = getString(R.string.title_channel_notify_state);
			final String notifyServiceText = getString(R.string.description_channel_notify_state);
			String NOTIFICATION_CHANNEL_ID = "be_notify_service_state";
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, notifyService, NotificationManager.IMPORTANCE_HIGH);

			notificationChannel.setDescription(notifyServiceText);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.enableLights(true);

			// Creating a channel whose id already exists does not duplicate it, so repeating this
			// on every start is harmless.
			notificationManager.createNotificationChannel(notificationChannel);

			//to be link to notificationChannel pay attention to Id (be_notify_service_state)
			mBuilder = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID);


		}

		NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(R.drawable.ic_action_stop, getString(R.string.stop_navigation),servicePendingIntent).build();




		// Title and text are read from the router once, when the notification is built.
		mBuilder.setContentTitle(router.getTitle());
		mBuilder.setContentText(router.getMessage());
		mBuilder.setSmallIcon(R.drawable.ic_stat_compass);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.addAction(stopAction);
		mBuilder.setAutoCancel(false);

		return mBuilder.build();
	}


	public void startBearingNavigation(int bearing, SMTRouterListener listener) {

		Log.d("SMTrail","[STMService] startBearingNavigation, bearing = " + bearing);

		// The status changes only when routing actually started; on refusal it keeps its old
		// value.
		if (startRouting(new BearingRouter(this, bearing), listener))
			SMTApp.serviceStatus.setStatus(SMTServiceStatus.Status.BEARING);
	}

	public void startGotoNavigation(Waypoint wp, SMTRouterListener listener) {
		if (startRouting(new GotoRouter(this, wp), listener))
			SMTApp.serviceStatus.setStatus(SMTServiceStatus.Status.GOTO);
	}

	public void startNorthNavigation(SMTRouterListener listener) {
		if (startRouting(new NorthRouter(this), listener))
			SMTApp.serviceStatus.setStatus(SMTServiceStatus.Status.NORTH);
	}

	public void startTrailNavigation(SMTTrail trail, SMTRouterListener listener) {
		if (startRouting(new TrailRouter(this, trail), listener))
			SMTApp.serviceStatus.setStatus(SMTServiceStatus.Status.TRAIL);
	}

	/**
	 * Returns false only when fine, coarse and background location are all denied; the listener
	 * then gets no callback and the status stays as it was.
	 */
	private boolean startRouting(SMTRouter router, SMTRouterListener listener) {

		//Check permissions if necessary
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		// The start event is sent before the previous router is stopped, so its stop event follows
		// it.
		SMTApp.trackEvent(router.getGACategory(), "start", router.getGAName(), 1L);


		leader = new SMTLeader(this);
		// Ends any earlier router and sets the status to IDLE. Status listeners therefore see IDLE
		// before the caller sets the new mode.
		stopNavigation();
		// Must come after stopNavigation, which measures the old route's duration from the
		// previous startTime.
		startTime = SystemClock.elapsedRealtime();
		this.router = router;
		this.router.register(leader);
		this.router.register(listener);
		this.router.start(this);
		// Runs after the router has started, with a notification built from that router's title
		// and message.
		startForeground(NOTIFICATION_ID, createNotification(router));
		return true;
	}

	/**
	 * Safe to call repeatedly. While idle, it only sets the status to IDLE; otherwise it sends the
	 * stop and duration analytics first.
	 */
	public void stopNavigation() {
		if (router != null) {
			long duration = SystemClock.elapsedRealtime() - startTime;
			SMTApp.trackEvent(router.getGACategory(), "stop", router.getGAName(), 1L);
			SMTApp.trackTiming(router.getGACategory(), "duration",
					router.getGAName(), duration);
			router.stop();
			router = null;
			// true removes the notification as the service leaves the foreground.
			stopForeground(true);

			stopSelf();
			Log.d("Geko", "Stop self service");

		}
		SMTApp.serviceStatus.setStatus(SMTServiceStatus.Status.IDLE);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d("Geko","[onTaskRemoved] swippe task kill");
		// Only requests the service to stop. The router is ended in onDestroy if the system
		// destroys the service.
		stopSelf();
	}
}
