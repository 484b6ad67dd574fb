package com.startapp.smtrail.core.coach;

import android.content.Context;
import android.media.MediaPlayer;

import com.startapp.smtrail.R;
import com.startapp.smtrail.utils.SMTUtils;

import java.io.IOException;

/**
 * Manages a passive instruction of a practice session. The user does not
 * have to interact with the coach in any way.
 */
public class PassiveCoach extends Coach {
	
	@Override
	public void onStart(Context context) {
		
		try {
			
			mediaPlayer.setDataSource(context, SMTUtils.resourceToUri(context, R.raw.coach_passive));
			mediaPlayer.prepareAsync();
			
		} catch (IOException e) {
			e.printStackTrace();
			stop();
		}
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Coaching ends as soon as the single instruction clip finishes.
		stop();
	}
}
