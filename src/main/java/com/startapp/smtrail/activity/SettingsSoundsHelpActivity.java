/*
 * Shows the sound settings help page with a back button and speaks its help text on each resume.
 * onCreateView builds the SpeakerManager, onResume queues the speech, and onStop stops it, so
 * speech does not continue once the screen is no longer visible.
 */
package com.startapp.smtrail.activity;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;

import com.startapp.smtrail.R;
import com.startapp.smtrail.utils.SpeakerManager;

/**
 * Class for the help activity of the sound settings activity.
 *
 */
public class SettingsSoundsHelpActivity extends SMTActivity implements View.OnClickListener {

    // Layout
    private ImageView back;

    // Speaker manager
    private SpeakerManager spm;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_sounds_help);
        spm = new SpeakerManager(this);

        back = findViewById(R.id.activity_settings_sounds_help_back_button);

        back.setOnClickListener(this::onClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // spm is null only before onCreateView has run, and the null check skips speech in that
        // case.
        if(spm != null) {spm.playSMSwithTTS(getString(R.string.r_sounds_help), TextToSpeech.QUEUE_ADD);}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Speech ends with the screen; the next resume starts the engine again.
        if(spm != null) {spm.stopSpeakerManager();}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activity_settings_sounds_help_back_button:
                finish();
                break;
        }
    }
}
