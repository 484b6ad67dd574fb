package com.startapp.smtrail.activity;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.startapp.smtrail.R;
import com.startapp.smtrail.utils.SpeakerManager;

/**
 * Class for the warning activity that shows and speaks the start information.
 *
 */
public class WarningActivity extends AppCompatActivity implements View.OnClickListener {

    // Speaker manager
    private SpeakerManager spm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);
        spm = new SpeakerManager(this);
        // Speech starts in onCreate, so it plays once per creation and not again when the activity
        // resumes.
        spm.playMessage(getString(R.string.r_start_info), TextToSpeech.QUEUE_ADD);

        // The activity itself is the listener, so onClick closes it whichever view triggered it.
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    // The OK button closes the warning.
    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The speaker manager is stopped when the activity is destroyed, so speech started in
        // onCreate does not outlive this screen.
        if(spm != null) {spm.stopSpeakerManager();}
    }
}
