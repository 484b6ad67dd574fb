/*
 * Help screen of seven collapsible sections that speaks its own announcement whenever it resumes.
 * onCreateView finds each section's title, indicator and content views and sends all clicks to
 * onClick. onClick matches the clicked title to the indicator and content with the same number and
 * passes them to accordion, which opens or closes that section. The indicator text is the only
 * record of whether a section is open. The back button finishes the activity.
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

public class SettingsNavigationHelpActivity extends SMTActivity implements View.OnClickListener {

    private ImageView back;

    /**
     * Titles only need clicks, so they are kept as plain Views; the number in each name matches
     * the number in its layout id.
     */
    private View title_1, title_2, title_3, title_4, title_5, title_6, title_7;
    /**
     * The plus or minus text shown here is also the open or closed state that accordion reads.
     */
    private TextView title_1_indicator, title_2_indicator, title_3_indicator, title_4_indicator, title_5_indicator, title_6_indicator, title_7_indicator;
    private TextView content_1, content_2, content_3, content_4, content_5, content_6, content_7;

    private SpeakerManager spm;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_navigation_help);

        // onResume checks this for null because it can run before the views and speaker are set
        // up.
        spm = new SpeakerManager(this);

        back = findViewById(R.id.activity_settings_navigation_help_back_button);

        title_1 = findViewById(R.id.activity_settings_navigation_help_1_title);
        title_2 = findViewById(R.id.activity_settings_navigation_help_2_title);
        title_3 = findViewById(R.id.activity_settings_navigation_help_3_title);
        title_4 = findViewById(R.id.activity_settings_navigation_help_4_title);
        title_5 = findViewById(R.id.activity_settings_navigation_help_5_title);
        title_6 = findViewById(R.id.activity_settings_navigation_help_6_title);
        title_7 = findViewById(R.id.activity_settings_navigation_help_7_title);

        title_1_indicator = findViewById(R.id.activity_settings_navigation_help_1_title_indicator);
        title_2_indicator = findViewById(R.id.activity_settings_navigation_help_2_title_indicator);
        title_3_indicator = findViewById(R.id.activity_settings_navigation_help_3_title_indicator);
        title_4_indicator = findViewById(R.id.activity_settings_navigation_help_4_title_indicator);
        title_5_indicator = findViewById(R.id.activity_settings_navigation_help_5_title_indicator);
        title_6_indicator = findViewById(R.id.activity_settings_navigation_help_6_title_indicator);
        title_7_indicator = findViewById(R.id.activity_settings_navigation_help_7_title_indicator);

        content_1 = findViewById(R.id.activity_settings_navigation_help_1_content);
        content_2 = findViewById(R.id.activity_settings_navigation_help_2_content);
        content_3 = findViewById(R.id.activity_settings_navigation_help_3_content);
        content_4 = findViewById(R.id.activity_settings_navigation_help_4_content);
        content_5 = findViewById(R.id.activity_settings_navigation_help_5_content);
        content_6 = findViewById(R.id.activity_settings_navigation_help_6_content);
        content_7 = findViewById(R.id.activity_settings_navigation_help_7_content);

        back.setOnClickListener(this);

        // All seven titles share one listener, and onClick tells them apart by view id.
        title_1.setOnClickListener(this);
        title_2.setOnClickListener(this);
        title_3.setOnClickListener(this);
        title_4.setOnClickListener(this);
        title_5.setOnClickListener(this);
        title_6.setOnClickListener(this);
        title_7.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (spm != null) {
            spm.playSMSwithTTS(getString(R.string.r_navigation_help), TextToSpeech.QUEUE_ADD);
        }
    }

    @Override
    public void onClick(View v) {
        // Each title id maps to the indicator and content with the same number. Adding a section
        // needs a field, a lookup, a listener and a case here.
        switch (v.getId()){
            case R.id.activity_settings_navigation_help_1_title:
                accordion(title_1_indicator,content_1);
                break;
            case R.id.activity_settings_navigation_help_2_title:
                accordion(title_2_indicator,content_2);
                break;
            case R.id.activity_settings_navigation_help_3_title:
                accordion(title_3_indicator,content_3);
                break;
            case R.id.activity_settings_navigation_help_4_title:
                accordion(title_4_indicator,content_4);
                break;
            case R.id.activity_settings_navigation_help_5_title:
                accordion(title_5_indicator,content_5);
                break;
            case R.id.activity_settings_navigation_help_6_title:
                accordion(title_6_indicator,content_6);
                break;
            case R.id.activity_settings_navigation_help_7_title:
                accordion(title_7_indicator,content_7);
                break;
            case R.id.activity_settings_navigation_help_back_button:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Treats a section as closed only when its indicator shows r_help_plus; any other text counts
     * as open. Example: the indicator shows plus, so a click sets minus and expands the content; a
     * second click sets plus again and collapses it.
     */
    private void accordion(TextView indicator, TextView content) {
        // The params object is read before Utils.expand or Utils.collapse runs.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
        if (indicator.getText().equals(getString(R.string.r_help_plus))) {
            indicator.setText(getString(R.string.r_help_minus));
            Utils.expand(content);
        } else {
            indicator.setText(getString(R.string.r_help_plus));
            Utils.collapse(content);
        }
        // Setting layout params on a view asks for a new layout pass.
        content.setLayoutParams(params);
    }
}
