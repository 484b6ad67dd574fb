package com.startapp.smtrail.core.coach;

import android.content.Context;
import android.media.MediaPlayer;

import java.lang.ref.WeakReference;

/**
 * Base class for the coaching of a practice session, playing its
 * instructions through a MediaPlayer.
 * 
 */
public abstract class Coach implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
		
	/**
	 * This interface enables recieving callbacks when the state of the coach changes.
	 */
	public static interface CoachListener {
		void onCoachStart(Coach coach);
		void onCoachStop(Coach coach);
		void onCoachPaused(Coach coach);
		void onCoachResumed(Coach coach);
		void onCoachPauseResumeEnabled(Coach coach);
		void onCoachPauseResumeDisabled(Coach coach);
	}
	
	/**
	 * Created anew in start and set to null in stop, so pause and resume must not be called before
	 * start or after stop.
	 */
	MediaPlayer mediaPlayer;
	
	/**
	 * Held weakly so the coach does not keep its listener alive. Each callback checks for null
	 * because the listener may already be collected.
	 */
	private WeakReference<CoachListener> listener = new WeakReference<Coach.CoachListener>(null);
	
	Coach() {
	}
	
	/**
	 * Registers a listener that will be called when the coach's state changes.
	 * @param listener the CoachListener to register
	 */
	public void setCoachListener(final CoachListener listener) {
		this.listener = new WeakReference<Coach.CoachListener>(listener);
	}
	
	/**
	 * Starts the coaching. This will invoke the {@link #onStart(Context)} abstract method.
	 * @param context the context to start the coaching in
	 */
	public void start(final Context context) {
		final CoachListener listener = this.listener.get();
		if (listener != null) listener.onCoachStart(this);
		// Listeners are set before onStart so that onPrepared starts playback once prepareAsync
		// finishes.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		onStart(context);		
	}
	
	/**
	 * Stops the coaching. This will invoke the {@link #onStop()} abstract method.
	 */
	public void stop() {
		// stop can run more than once, for example from a catch block and later from completion,
		// so the player is released only when it is present. It is stopped only while it plays:
		// stop throws while the player is idle or still preparing, and release ends it anyway.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) mediaPlayer.stop();
			mediaPlayer.release();
		}
		mediaPlayer = null;
		onStop();
		final CoachListener listener = this.listener.get();
		if (listener != null) listener.onCoachStop(this);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
	}
	
	/**
	 * Pauses the coaching.
	 */
	public void pause() {
		// A listener is notified only if playback actually paused. resume notifies on every call.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			final CoachListener listener = this.listener.get();
			if (listener != null) listener.onCoachPaused(this);
		}
	}
	
	/**
	 * Resumes the coaching.
	 */
	public void resume() {
		mediaPlayer.start();
		final CoachListener listener = this.listener.get();
		if (listener != null) listener.onCoachResumed(this);
	}
	
	void disablePause() {
		final CoachListener listener = this.listener.get();
		if (listener != null) listener.onCoachPauseResumeDisabled(this);
	}
	
	void enablePause() {
		final CoachListener listener = this.listener.get();
		if (listener != null) listener.onCoachPauseResumeEnabled(this);
	}
	
	public abstract void onStart(Context context);
	
	public abstract void onStop();
}
