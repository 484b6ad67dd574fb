/*
 * Lets the user pick three sound settings (type, speed and central) through a CheckListPopup and
 * keeps each row's label in step with SMTApp.settings. onResume speaks the screen name and fills
 * the labels by passing each stored value through Utils.locateOption with its Constants key. A row
 * click opens the popup for that key. A pick goes to setPreferences, which shows the chosen text
 * and stores it after Utils.locatePreference maps it back, so values are translated in both
 * directions. The help button opens SettingsSoundsHelpActivity.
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

/**
 * Class for the sound settings activity.
 *
 */
public class SettingsSoundsActivity extends SMTActivity implements View.OnClickListener {

    // Layout
    private LinearLayout typeLayout;
    /**
     * Each row layout holds a label TextView that is looked up by id whenever it is read or
     * written.
     */
    private LinearLayout speedLayout;
    private LinearLayout centralLayout;
    private ImageView back;
    private ImageView help;
    public AccessibilityManager amanager;

    // Speaker manager
    private SpeakerManager spm;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_sounds);
        // The speaker exists only after this call; onResume skips speech while spm is still null.
        spm = new SpeakerManager(this);

        typeLayout = findViewById(R.id.activity_settings_sounds_type_layout);
        speedLayout = findViewById(R.id.activity_settings_sounds_speed_layout);
        centralLayout = findViewById(R.id.activity_settings_sounds_central_layout);
        back = findViewById(R.id.activity_settings_sounds_back_button);
        help = findViewById(R.id.activity_settings_sounds_help_button);

        typeLayout.setOnClickListener(this::onClick);
        speedLayout.setOnClickListener(this::onClick);
        centralLayout.setOnClickListener(this::onClick);
        back.setOnClickListener(this::onClick);
        help.setOnClickListener(this::onClick);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The screen name is queued behind any current speech on every resume, including on return
        // from a popup or the help screen.
        if(spm != null) {spm.playSMSwithTTS(getString(R.string.r_sounds), TextToSpeech.QUEUE_ADD);}
        // The views come from onCreateView, which may run after this first resume.
        if(typeLayout == null) {return;}

        // Selected settings strings are obtained after resuming the activity
        ((TextView)typeLayout.findViewById(R.id.activity_settings_sounds_type_textview)).setText(Utils.locateOption(this ,SMTApp.settings.getSettingsSoundsSound().toString(),Constants.SETTINGS_SOUNDS_TYPE));
        ((TextView)speedLayout.findViewById(R.id.activity_settings_sounds_speed_textview)).setText(Utils.locateOption(this ,String.valueOf(SMTApp.settings.getSettingsSoundsSpeed()),Constants.SETTINGS_SOUNDS_SPEED));
        ((TextView)centralLayout.findViewById(R.id.activity_settings_sounds_central_textview)).setText(Utils.locateOption(this ,SMTApp.settings.getSoundsCentral().toString(),Constants.SETTINGS_SOUNDS_CENTRAL));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activity_settings_sounds_back_button:
                finish();
                break;
            case R.id.activity_settings_sounds_type_layout:
                {
                    // Each row case follows the same steps: it removes any fragment already under
                    // the popup tag so only one popup exists, and it adds the transaction to the
                    // back stack so pressing back reverses it.
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                    if (prev != null) {
                        fragmentTransaction.remove(prev);
                    }
                    fragmentTransaction.addToBackStack(null);

                    CheckListPopup cl = new CheckListPopup();
                    // The same constant is passed to setPreferences in the callback, so the chosen
                    // text lands on this row and is stored under this key.
                    cl.setType(Constants.SETTINGS_SOUNDS_TYPE);

                    cl.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                        @Override
                        public void optionSelected(String option, String apiStringOption, int type) {
                            // Only the displayed option is used; apiStringOption and the popup's
                            // own type are ignored, since the key is fixed by this case.
                            setPreferences(option, Constants.SETTINGS_SOUNDS_TYPE);
                        }

                        // The option-less callback has no effect for this row.
                        @Override
                        public void optionSelected(int type) {
                        }
                    });
                    // show commits the transaction under the popup tag, the tag the next row click
                    // looks up to remove an existing popup.
                    cl.show(fragmentTransaction, getString(R.string.popup_bundle));
                }
                break;
            case R.id.activity_settings_sounds_speed_layout:
                {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                    if (prev != null) {
                        fragmentTransaction.remove(prev);
                    }
                    fragmentTransaction.addToBackStack(null);

                    CheckListPopup cl = new CheckListPopup();
                    // Same steps as the type row, keyed to the speed setting; onResume passes the
                    // stored speed through String.valueOf before matching it.
                    cl.setType(Constants.SETTINGS_SOUNDS_SPEED);

                    cl.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                        @Override
                        public void optionSelected(String option, String apiStringOption, int type) {
                            setPreferences(option, Constants.SETTINGS_SOUNDS_SPEED);
                        }

                        @Override
                        public void optionSelected(int type) {
                        }
                    });
                    cl.show(fragmentTransaction, getString(R.string.popup_bundle));
                }
                break;
            case R.id.activity_settings_sounds_central_layout:
                {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                    if (prev != null) {
                        fragmentTransaction.remove(prev);
                    }
                    fragmentTransaction.addToBackStack(null);

                    CheckListPopup cl = new CheckListPopup();
                    // Same steps again, keyed to the central setting.
                    cl.setType(Constants.SETTINGS_SOUNDS_CENTRAL);
                    cl.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                        @Override
                        public void optionSelected(String option, String apiStringOption, int type) {
                            setPreferences(option, Constants.SETTINGS_SOUNDS_CENTRAL);
                        }

                        @Override
                        public void optionSelected(int type) {
                        }
                    });
                    cl.show(fragmentTransaction, getString(R.string.popup_bundle));
                }
                break;
            case R.id.activity_settings_sounds_help_button:
                // The help screen is stacked on top; returning from it runs onResume again and
                // refreshes the labels from the stored settings.
                Intent i = new Intent(this, SettingsSoundsHelpActivity.class);
                startActivity(i);
                break;
        }
    }

    // Method for setting the new selected settings.
    private void setPreferences(String s, int type){
        // Only the label for the given key changes; an unknown key leaves all three labels
        // untouched.
        switch (type){
            case Constants.SETTINGS_SOUNDS_TYPE:
                ((TextView)typeLayout.findViewById(R.id.activity_settings_sounds_type_textview)).setText(s);
                break;
            case Constants.SETTINGS_SOUNDS_SPEED:
                ((TextView)speedLayout.findViewById(R.id.activity_settings_sounds_speed_textview)).setText(s);
                break;
            case Constants.SETTINGS_SOUNDS_CENTRAL:
                ((TextView)centralLayout.findViewById(R.id.activity_settings_sounds_central_textview)).setText(s);
                break;
        }

        // This runs for every key, after the switch: the displayed text is mapped back to its
        // stored value and written to the shared settings.
        SMTApp.settings.setPreferences(Utils.locatePreference(this, s, type), type);
    }

}
