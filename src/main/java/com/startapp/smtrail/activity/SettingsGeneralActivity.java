/*
 * Settings sub-screen with terms, privacy, about and back rows. Terms and privacy both open
 * WebActivity, differing only in the type extra they pass. About opens AboutActivity, back closes
 * the screen, and each resume speaks the section title.
 */
package com.startapp.smtrail.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.startapp.smtrail.R;
import com.startapp.smtrail.utils.SpeakerManager;

public class SettingsGeneralActivity extends SMTActivity implements View.OnClickListener {
    private SpeakerManager spm;
    public AccessibilityManager amanager;
    private boolean checkVoiceLabelsEnabled;

    private LinearLayout terms, privacy, about;
    private ImageView back;
    private SharedPreferences prefs;
    private static final int REQUEST_ACCOUNTS_PERMISSION = 5;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_general);
        // Speaker init
        spm = new SpeakerManager(this);

        terms = findViewById(R.id.terms);
        privacy = findViewById(R.id.privacy);
        about = findViewById(R.id.about);

        back = findViewById(R.id.activity_settings_notifications_back_button);

        terms.setOnClickListener(this::onClick);
        privacy.setOnClickListener(this::onClick);
        about.setOnClickListener(this::onClick);

        back.setOnClickListener(this::onClick);
    }

    @Override
    public void onResume() {
        super.onResume();

        // spm is set only in onCreateView, so a resume before onAllReady skips the announcement.
        if (spm != null) {
            spm.playSMSwithTTS(this.getString(R.string.r_general), TextToSpeech.QUEUE_ADD);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.terms:
                Intent intent = new Intent(this, WebActivity.class);
                // The two web rows differ only in this value: 1 for terms, 2 for privacy.
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.privacy:
                // Reuses the intent variable declared in the terms case, since all cases of a
                // switch share one scope.
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
                break;
            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.activity_settings_notifications_back_button:
                finish();
                break;
        }
    }

}
