/*
 * Prepares app-wide resources at startup, with each method published under one of three string
 * keys through the KOProvide annotation. The media step rasterizes vector drawables into static
 * bitmaps on SMTApp and loads sounds. The maps step initializes Google Maps, and the storage step
 * assigns SMT.storage and then may start DiscoverService.
 */
package com.startapp.smtrail;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.maps.MapsInitializer;
import com.startapp.smtrail.service.DiscoverService;
import com.startapp.smtrail.storage.SMTStorage;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.Utils;
import com.caltelin.kickoff.annotations.KOProvide;

public class SMTKickOff {

	/**
	 * Keys passed to KOProvide, one for each provide method below.
	 */
	public static final String MEDIA = "media";
	public static final String STORAGE = "storage";
	public static final String MAPS = "maps";

	private final Context context;

	public SMTKickOff(Context ctx) {
		context = ctx;
	}

	@KOProvide(MEDIA)
	public void provideMedia() {
		Log.d("SMTrail","[KickOff]\u00a0Loading bitmaps...");

		// Each drawable is converted to a bitmap once here and kept in a static field of SMTApp,
		// so later users read the shared bitmap.
		SMTApp.compassBitmap = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_compass_view);
		SMTApp.limboBitmap = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_limbo);
		SMTApp.northBitmap = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_north_redesign);
		Log.d("SMTrail","[KickOff]\u00a0Loading sounds...");
        SMTSounds.load(context);
	}

	@KOProvide(MAPS)
	public void provideMaps() {
		Log.d("SMTrail","[KickOff]\u00a0Loading maps...");

		MapsInitializer.initialize(context);
	}

	@KOProvide(STORAGE)
	public void provideStorage() {
		Log.d("SMTrail","[KickOff]\u00a0Loading storage...");

		// SMT.storage is assigned before the discover service can be started below.
		SMT.storage = new SMTStorage(context);

		initDiscoverPoints();

	}

	/**
	 * Relies on a sticky SMTAccountUpdated event already posted on SMT.bus. The service is started
	 * only when that event holds an account and DiscoverService is not already running, so running
	 * this again does not start a second instance.
	 */
	private void initDiscoverPoints() {
		// If we've an account and the service isn't running yet, start it
		boolean isLogged = SMT.bus.getStickyEvent(SMTBus.SMTAccountUpdated.class).getAccount() != null;
		if (isLogged&& !SMTUtils.isMyServiceRunning(DiscoverService.class,context.getApplicationContext()))
			context.startService(new Intent(context,DiscoverService.class));
	}
}
