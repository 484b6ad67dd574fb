/*
 * Shows a help screen with four collapsible sections and reads a help text aloud each time the
 * screen resumes. onCreateView inflates the layout, creates the SpeakerManager and routes clicks
 * from the back button and the four section titles to onClick. onClick either finishes the
 * activity or passes the matching indicator and content pair to accordion. The indicator's text is
 * the only open/closed state: accordion compares it with the plus string, and any other text
 * counts as an open section.
 */
package com.startapp.smtrail.activity;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.startapp.smtrail.R;
import com.startapp.smtrail.utils.SpeakerManager;
import com.startapp.smtrail.utils.Utils;

/**
 * Class for the help screen activity of the notification settings.
 *
 */
public class SettingsNotificationsHelpActivity extends SMTActivity implements View.OnClickListener {

    // Layout
    private ImageView back;
    /**
     * Clickable section headers; each is paired in onClick with the indicator and content of the
     * same number.
     */
    private View title_1;
    private View title_2;
    private View title_3;
    private View title_4;
    /**
     * Each indicator shows the plus or minus help string, and that text is what accordion reads to
     * decide the next action.
     */
    private TextView title_1_indicator;
    private TextView title_2_indicator;
    private TextView title_3_indicator;
    private TextView title_4_indicator;
    /**
     * Section bodies that Utils.expand and Utils.collapse show or hide.
     */
    private TextView content_1;
    private TextView content_2;
    private TextView content_3;
    private TextView content_4;

    // Speaker manager
    private SpeakerManager spm;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_notifications_help);
        // Until this runs spm is null, and onResume checks for that and skips speech.
        spm = new SpeakerManager(this);

        back = findViewById(R.id.activity_settings_notifications_help_back_button);
        title_1 = findViewById(R.id.activity_settings_notifications_help_1_title);
        title_2 = findViewById(R.id.activity_settings_notifications_help_2_title);
        title_3 = findViewById(R.id.activity_settings_notifications_help_3_title);
        title_4 = findViewById(R.id.activity_settings_notifications_help_4_title);
        title_1_indicator = findViewById(R.id.activity_settings_notifications_help_1_title_indicator);
        title_2_indicator = findViewById(R.id.activity_settings_notifications_help_2_title_indicator);
        title_3_indicator = findViewById(R.id.activity_settings_notifications_help_3_title_indicator);
        title_4_indicator = findViewById(R.id.activity_settings_notifications_help_4_title_indicator);
        content_1 = findViewById(R.id.activity_settings_notifications_help_1_content);
        content_2 = findViewById(R.id.activity_settings_notifications_help_2_content);
        content_3 = findViewById(R.id.activity_settings_notifications_help_3_content);
        content_4 = findViewById(R.id.activity_settings_notifications_help_4_content);

        // Only these five views get the listener, and each id they carry has a case in onClick.
        back.setOnClickListener(this::onClick);
        title_1.setOnClickListener(this::onClick);
        title_2.setOnClickListener(this::onClick);
        title_3.setOnClickListener(this::onClick);
        title_4.setOnClickListener(this::onClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // QUEUE_ADD appends the help text after any speech already queued instead of cutting it
        // off.
        if(spm != null) {spm.playSMSwithTTS(getString(R.string.r_notifications_help), TextToSpeech.QUEUE_ADD);}
    }

    @Override
    public void onClick(View v) {
        // A click from any id not listed here falls through the switch and does nothing.
        switch (v.getId()) {
            case R.id.activity_settings_notifications_help_back_button:
                finish();
                break;
            case R.id.activity_settings_notifications_help_1_title:
                accordion(title_1_indicator, content_1);
                break;
            case R.id.activity_settings_notifications_help_2_title:
                accordion(title_2_indicator, content_2);
                break;
            case R.id.activity_settings_notifications_help_3_title:
                accordion(title_3_indicator, content_3);
                break;
            case R.id.activity_settings_notifications_help_4_title:
                accordion(title_4_indicator, content_4);
                break;
        }
    }

    // Method for managing the accordions
    private void accordion(TextView indicator, TextView content) {
        // The cast assumes the content view's parent is a LinearLayout; the params are captured
        // before the helpers run and set back at the end.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)content.getLayoutParams();
        // Example: the indicator shows plus, so it becomes minus and the content expands; the next
        // click finds minus, which is not plus, so it returns to plus and collapses.
        if(indicator.getText().equals(getString(R.string.r_help_plus))) {
            indicator.setText(getString(R.string.r_help_minus));
            Utils.expand(content);
        }
        else {
            indicator.setText(getString(R.string.r_help_plus));
            Utils.collapse(content);
        }
        content.setLayoutParams(params);
    }
}
