/*
 * Shows the point-list filter settings and writes every change straight into SMTApp.settings, so
 * there is no separate save step. onCreateView binds the views and sends every click to onClick,
 * and each onResume reloads the check boxes and the sort label from settings. The sort row opens a
 * CheckListPopup whose chosen label is shown and then turned back into a stored preference value.
 * The restore button resets both filters to checked and the sort order to the first option.
 */
package com.startapp.smtrail.activity;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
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

public class FilterPointsActivity extends SMTActivity implements View.OnClickListener {


    public AccessibilityManager amanager;
    private boolean checkVoiceLabelsEnabled;
	private SpeakerManager spm;
    private LinearLayout sortType;
    private TextView sortTypeText;
    private CheckBox myPoints;
    private CheckBox nearPoints;
    private ImageView back;
    private ImageView restore;


    @Override
    public void onCreateView(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_filter_points);

        spm = new SpeakerManager(this);

        sortType = findViewById(R.id.filter_order);
        sortTypeText = findViewById(R.id.filter_order_text);
        back = findViewById(R.id.activity_settings_notifications_back_button);
        restore = findViewById(R.id.restore_button);
        myPoints = findViewById(R.id.check_my_points);
        nearPoints = findViewById(R.id.check_near_points);

        // Each method reference acts as this activity's onClick, so the switch below dispatches
        // every view by id.
        sortType.setOnClickListener(this::onClick);
        back.setOnClickListener(this::onClick);
        restore.setOnClickListener(this::onClick);
        myPoints.setOnClickListener(this::onClick);
        nearPoints.setOnClickListener(this::onClick);
    }

    /**
     * Performs extra work as: plays an automatic voice text (TTS - text to speech service)
     */
    @Override
    public void onResume ()
    {
        super.onResume ();

        if(spm != null)
            spm.playSMSwithTTS(getString(R.string.r_filter), TextToSpeech.QUEUE_ADD);

        // 10: sort order preference type
        ((TextView)sortType.findViewById(R.id.filter_order_text)).setText(Utils.locateOption(this,  SMTApp.settings.getSortTypePoints(), 10 ));

        // Reloading the check boxes on every resume keeps them in step with the stored settings,
        // whatever changed them while this screen was hidden.
        myPoints.setChecked(SMTApp.settings.getFilterMyPoints());
        nearPoints.setChecked(SMTApp.settings.getFilterNearPoints());
    }

    /**
     * @param v Assigns action to button interface (button's listener).
     * Preference types: 10 sort order, 9 my points, 8 near points.
     */
    @Override
    public void onClick(View v)
    {

        // The back button finishes without confirmation, because every change is already stored
        // when it is made.
        switch (v.getId()) {

            case R.id.activity_settings_notifications_back_button:
                finish();

                break;
            case R.id.filter_order:

                // Any popup still shown under the shared tag is removed first, so only one sort
                // list can be open at a time.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag(
                        getString(R.string.popup_bundle));
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                final CheckListPopup listOptions = new CheckListPopup();
                listOptions.setType(Constants.FILTER_SORT_POINTS);
                listOptions.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                    @Override
                    public void optionSelected(String option, String key, int type) {
                        sortTypeText.setText(option);
                        setPreferences(option, Constants.FILTER_SORT_POINTS);
                    }

                    @Override
                    public void optionSelected(int type) {

                    }
                });
                listOptions.show(ft, getString(R.string.popup_bundle));



                break;

            case R.id.check_my_points:
               // A click has already toggled the box, so isChecked() gives the new state to store.
               setPreferences(myPoints.isChecked(),Constants.FILTER_MY_POINTS);
                break;

            case R.id.check_near_points:
                setPreferences(nearPoints.isChecked(),Constants.FILTER_NEAR_POINTS);

                break;
            case R.id.restore_button:

                // setChecked does not fire the click listener, so each reset value has to be
                // stored explicitly right after it is applied.
                myPoints.setChecked(true);
                setPreferences(myPoints.isChecked(),Constants.FILTER_MY_POINTS);

                nearPoints.setChecked(true);
                setPreferences(nearPoints.isChecked(),Constants.FILTER_NEAR_POINTS);

                sortTypeText.setText(getString(R.string.r_sort_1));
                setPreferences(getString(R.string.r_sort_1),Constants.FILTER_SORT_POINTS);
                break;

        }
    }

    /**
     * Only FILTER_SORT_POINTS is handled; any other type passed with a string is ignored and
     * nothing is stored. Utils.locatePreference converts the display label into the value kept in
     * settings.
     */
    private void setPreferences(String option, int typeSort) {
        if(typeSort == Constants.FILTER_SORT_POINTS) {
            SMTApp.settings.setPreferences(Utils.locatePreference(this, option, typeSort), typeSort);
        }
    }

    /**
     * Booleans are stored as the strings "true" or "false" under the given preference type.
     */
    private void setPreferences(boolean  selected,int type) {

        SMTApp.settings.setPreferences(selected ? "true" : "false", type);
    }
}
