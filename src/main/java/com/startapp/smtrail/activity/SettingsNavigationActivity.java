/*
 * Shows the stored navigation bearing type and lets the user change it through a check-list popup,
 * speaking the screen's name each time it resumes. onCreateView sets up the layout and routes all
 * three clickable views to onClick. onResume fills the title and subtitle from SMTApp.settings
 * through Utils.locateOption. Choosing an option in the popup calls back into setPreferences,
 * which updates the same two text views and saves the choice.
 */
package com.startapp.smtrail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.popup.CheckListPopup;
import com.startapp.smtrail.utils.SpeakerManager;
import com.startapp.smtrail.utils.Constants;
import com.startapp.smtrail.utils.Utils;

public class SettingsNavigationActivity extends SMTActivity implements View.OnClickListener {

    /**
     * Row holding the bearing-type title and subtitle text views; onResume and setPreferences look
     * those children up through it each time.
     */
    private LinearLayout typeLayout;

    private ImageView back, help;

    private SpeakerManager spm;

    public AccessibilityManager amanager;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_navigation);

        // Created before the views are found; onResume checks it for null because it can run
        // before this method.
        spm = new SpeakerManager(this);

        typeLayout = findViewById(R.id.activity_settings_navigation_bearing_type_layout);
        back = findViewById(R.id.activity_settings_navigation_back_button);
        help = findViewById(R.id.activity_settings_navigation_help_button);

        typeLayout.setOnClickListener(this);
        back.setOnClickListener(this);
        help.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (spm != null) {
            // QUEUE_ADD puts the announcement behind any speech already playing instead of cutting
            // it off.
            spm.playSMSwithTTS(getString(R.string.r_navigation), TextToSpeech.QUEUE_ADD);
        }
        // The views come from onCreateView, which may run after this first resume.
        if (typeLayout == null) {
            return;
        }

        // 21 = bearing type title option, 22 = bearing type instruction option
        TextView typeTitle = typeLayout.findViewById(R.id.activity_settings_navigation_bearing_type_title_textview);
        // The same stored bearing type feeds both lookups, and only the option constant decides
        // whether title or subtitle text comes back.
        typeTitle.setText(Utils.locateOption(this, SMTApp.settings.getSettingsNavigationBearingType().toString(), Constants.SETTINGS_NAVIGATION_BEARING_TYPE_TITLE));
        TextView subtitle = typeLayout.findViewById(R.id.activity_settings_navigation_bearing_type_subtitle_textview);
        subtitle.setText(Utils.locateOption(this, SMTApp.settings.getSettingsNavigationBearingType().toString(), Constants.SETTINGS_NAVIGATION_BEARING_TYPE_SUBTITLE));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_settings_navigation_bearing_type_layout:
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // Any popup already shown under the popup_bundle tag is removed in this same
                // transaction, so only one stays open.
                Fragment prev = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                if (prev != null) {
                    fragmentTransaction.remove(prev);
                }
                // Putting the transaction on the back stack lets the back key undo it and close
                // the popup.
                fragmentTransaction.addToBackStack(null);
                CheckListPopup checkListPopupType = new CheckListPopup();
                // The type selects which option list the popup shows, and the same constant is
                // passed on so setPreferences knows which row to update.
                checkListPopupType.setType(Constants.SETTINGS_NAVIGATION_BEARING_TYPE);
                checkListPopupType.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                    @Override
                    public void optionSelected(String mTitle, String mContent, int mSource) {
                        // The callback's own mSource is ignored; the fixed bearing-type constant
                        // is used instead.
                        SettingsNavigationActivity.this.setPreferences(mTitle, mContent, Constants.SETTINGS_NAVIGATION_BEARING_TYPE);
                    }

                    @Override
                    public void optionSelected(int mSource) {
                    }
                });
                checkListPopupType.show(fragmentTransaction, getString(R.string.popup_bundle));
                break;
            case R.id.activity_settings_navigation_back_button:
                finish();
                break;
            case R.id.activity_settings_navigation_help_button:
                Intent help = new Intent(this, SettingsNavigationHelpActivity.class);
                startActivity(help);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the chosen title and content directly, then turns the title back into a stored value
     * with Utils.locatePreference and saves it under mSource. The text views change only for the
     * bearing type, but the save runs for any source.
     */
    private void setPreferences(String mTitle, String mContent, int mSource) {
        if (mSource == Constants.SETTINGS_NAVIGATION_BEARING_TYPE) {
            TextView typeTitle = typeLayout.findViewById(R.id.activity_settings_navigation_bearing_type_title_textview);
            typeTitle.setText(mTitle);
            TextView subtitle = typeLayout.findViewById(R.id.activity_settings_navigation_bearing_type_subtitle_textview);
            subtitle.setText(mContent);
        }
        SMTApp.settings.setPreferences(Utils.locatePreference(this, mTitle, mSource), mSource);
    }

}
