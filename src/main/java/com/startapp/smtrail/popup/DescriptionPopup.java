/*
 * Shows a point's title, optional distance and description in a fixed-height popup, reads them
 * aloud, and can vibrate on start and close itself after 30 seconds. Callers set the text, sound,
 * vibration and autodismiss flags before showing it. onCreateView fills the views and creates the
 * Timer and SpeakerManager, which onResume then uses to schedule the close and start speech. A
 * one-second poll switches the stop button back to play once SMTSounds stops speaking. When
 * several of these popups are stacked, starting one pauses those for other points, and destroying
 * one resumes the last fragment if it is one of them.
 */
package com.startapp.smtrail.popup;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.utils.SpeakerManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DescriptionPopup extends BasePopup implements android.view.View.OnClickListener {

    private String title, distance, description;
    private LinearLayout descriptionWrapper, playSpeak, stopSpeak;
    private ImageView back;
    /**
     * Optional sound played before speech. When it is set, speech is delayed by 1500 ms so the two
     * do not overlap.
     */
    private Integer soundRes = null;
    private boolean vibration = false;
    private boolean autodismiss = false;
    /**
     * Set once timer is cancelled, because a cancelled java.util.Timer rejects new tasks;
     * startAutodismiss then creates a new one.
     */
    private boolean timerCancelled = false;
    private Timer timer;
    private SpeakerManager spm;

    /**
     * Polls every second while speech runs and restores the play button when SMTSounds reports it
     * has finished. stopSpeak removes the pending poll.
     */
    private final Handler hWaitingStopSpeak = new Handler();
    private final Runnable rWaitingStopSpeak = new Runnable() {
        @Override
        public void run() {
            if(!SMTSounds.isSpeaking()){
                stopSpeak.setVisibility(View.GONE);
                playSpeak.setVisibility(View.VISIBLE);
            }
            else hWaitingStopSpeak.postDelayed(this, 1000);
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.height = (int) getResources().getDimension(R.dimen.popup_description);
            getDialog().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        descriptionWrapper = v.findViewById(R.id.ll_description);
        back = v.findViewById(R.id.b_back);
        playSpeak = v.findViewById(R.id.ll_play_speak);
        stopSpeak = v.findViewById(R.id.ll_stop_speak);

        back.setOnClickListener(this);
        playSpeak.setOnClickListener(this);
        stopSpeak.setOnClickListener(this);

        String popupClueText = "";

        TextView distanceTextView = v.findViewById(R.id.description_distance);
        // The distance row is hidden when empty; setDistance turns null into an empty string.
        if (TextUtils.isEmpty(distance) == false) {
            distanceTextView.setText(distance);
            distanceTextView.setVisibility(View.VISIBLE);
            popupClueText += distance;
        } else {
            distanceTextView.setVisibility(View.GONE);
        }

        ((TextView) v.findViewById(R.id.description_title)).setText(title);
        // popupClueText joins the parts for the accessibility content description, with no
        // separator after the distance. For example, distance "200 m", title "Bridge" and
        // description "Old stone" give "200 mBridge.Old stone."
        popupClueText += title + ".";

        ((TextView) v.findViewById(R.id.description_description)).setText(description);
        popupClueText += description + ".";

        descriptionWrapper.setContentDescription(popupClueText);

        // Created here so that onResume, onPause and onDestroy find non-null timer and spm.
        timer = new Timer();
        spm = new SpeakerManager(getContext());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pause other description popups that show a different point
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null){
            List<Fragment> fragments = fragmentManager.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment f = fragments.get(i);
                if(f != null && f.getClass() == DescriptionPopup.class){
                    DescriptionPopup descriptionPopup = (DescriptionPopup) f;
                    // Only popups whose title and description both differ are paused. This popup
                    // is itself in the list, but its equal title skips it. Calling onPause
                    // directly stops their speech.
                    if(!descriptionPopup.title.equals(title) && !descriptionPopup.description.equals(description)){
                        descriptionPopup.onPause();
                    }
                }
            }
        }
        if(vibration){
            Vibrator v = (Vibrator) (getActivity().getSystemService(Context.VIBRATOR_SERVICE));
            // The pattern starts at once, vibrates for 500 ms, pauses 200 ms and vibrates 500 ms
            // again; -1 plays it once without repeating. API 26 and newer take it through
            // VibrationEffect.
            long[] pattern = {0, 500, 200, 500};
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            else v.vibrate(pattern, -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the direct call from another popup's onDestroy, so each
        // resume schedules a new close and speaks the text again.
        startAutodismiss();
        playSpeak();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopSpeak();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending 30 second close and its timer thread go with the popup.
        if (timer != null) {
            stopAutodismiss();
        }
        // Resume the topmost remaining description popup
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null){
            List<Fragment> fragments = fragmentManager.getFragments();
            // Only the last fragment in the manager's list is checked; if it is not a
            // DescriptionPopup, nothing is resumed.
            if(fragments.size() > 0){
                Fragment f = fragments.get(fragments.size()-1);
                if(f != null && f.getClass() == DescriptionPopup.class){
                    DescriptionPopup descriptionPopup = (DescriptionPopup) f;
                    descriptionPopup.onResume();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.b_back) dismiss();
        if(view.getId() == R.id.ll_play_speak) playSpeak();
        if(view.getId() == R.id.ll_stop_speak) stopSpeak();
    }

    public void setDistance(String distance) {
        this.distance = TextUtils.isEmpty(distance) ? "" : distance;
    }

    public void setTitle(String title) {
        this.title = TextUtils.isEmpty(title) ? "" : title;
    }

    public void setDescription(String description) {
        this.description = TextUtils.isEmpty(description) ? "" : description;
    }

    public void setSoundRes(Integer soundRes) { this.soundRes = soundRes; }

    public void setVibration(boolean vibration) { this.vibration = vibration; }

    public void setAutodismiss(boolean autodismiss) { this.autodismiss = autodismiss; }

    /**
     * Speaks the distance and title, plus the description when the fullvoice setting is on. For
     * example, with soundRes set, an empty distance, title "Bridge" and description "Old stone",
     * the sound plays at once and "Bridge Old stone" is spoken on the main thread about 1500 ms
     * later.
     */
    private void playSpeak() {
        if(spm != null){
            int delay = 0;
            String msg = this.distance;
            if(soundRes != null){
                SMTSounds.playNextPointSound(soundRes);
                delay = 1500;
            }
            msg = msg + this.title;
            if(SMTApp.settings.getSettingsNotificationsFullvoice() && !TextUtils.isEmpty(description)) msg += " " + description;

            stopSpeak.setVisibility(View.VISIBLE);
            final String finalMsg = msg;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SMTSounds.speak(finalMsg);
                }
            }, delay);
        }
        else stopSpeak.setVisibility(View.GONE);

        // The play button is hidden in both branches; the poll started here brings it back once
        // speech ends.
        playSpeak.setVisibility(View.GONE);
        hWaitingStopSpeak.postDelayed(rWaitingStopSpeak, 1000);

    }

    private void startAutodismiss(){
        if(autodismiss){
            if(timerCancelled){
                timer = new Timer();
                timerCancelled = false;
            }
            // The task runs on the Timer's own thread after 30000 ms and closes the dialog if it
            // still has one.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(getDialog() != null){
                        getDialog().dismiss();
                    }
                    // A fired Timer is cancelled and cannot schedule again, so it is marked for
                    // startAutodismiss to replace.
                    stopAutodismiss();
                }
            }, 30000);
        }
    }
    /**
     * Requires timer to be non-null, which holds once onCreateView has run; onDestroy checks this
     * before calling.
     */
    private void stopAutodismiss(){
        timer.cancel();
        timerCancelled = true;
    }

    /**
     * Stops both SMTSounds and the SpeakerManager, then removes the pending poll so it cannot
     * change the buttons later.
     */
    private void stopSpeak() {
        if(spm != null){
            SMTSounds.stop();
            spm.stopSpeakerManager();
            playSpeak.setVisibility(View.VISIBLE);
        }
        else playSpeak.setVisibility(View.GONE);

        stopSpeak.setVisibility(View.GONE);
        hWaitingStopSpeak.removeCallbacks(rWaitingStopSpeak);

    }

    @Override
    public int getLayoutId() {
        return R.layout.popup_description;
    }

}
