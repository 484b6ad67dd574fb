/*
 * Screen for the route filters: own routes, a sponsor filter with its chosen sponsor, and visual
 * and physical profile flags. Each change is written at once to SMTApp.settings as a string
 * preference. onCreate reads the sponsor list from the intent, onCreateView builds the views and
 * listeners, and onResume speaks a prompt and refills the controls from the stored settings.
 * onClick handles each control, and the sponsor row opens a CheckListPopup whose callbacks store
 * the chosen sponsor's id and update SMTApp.selection.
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
import com.startapp.smtrail.model.Sponsor;
import com.startapp.smtrail.popup.CheckListPopup;
import com.startapp.smtrail.utils.SpeakerManager;
import com.startapp.smtrail.utils.Constants;
import com.startapp.smtrail.utils.Utils;

import java.util.ArrayList;

/**
 * Handles every click on this screen itself, switching on the view id.
 */
public class FilterRoutesActivity extends SMTActivity implements
		View.OnClickListener {

	private ImageView back, restore;
	private TextView sponsorText;
	private CheckBox myRoutes, sponsors, visual, physical;
	private View visualWrapper, physicalWrapper;
	private LinearLayout sponsor;
	private SpeakerManager spm;
	public AccessibilityManager amanager;
	private boolean checkVoiceLabelsEnabled;
	/**
	 * Sponsors passed in by the caller. Index 0 is the default sponsor, and popup positions index
	 * into this list, so it must not be empty when restore, the sponsors toggle or the popup is
	 * used.
	 */
	private ArrayList<Sponsor> sponsorList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras holding this list under the "sponsorList" key.
		sponsorList = getIntent().getExtras().getParcelableArrayList("sponsorList");

	}

	// .................................................................

	@Override
	public void onCreateView(Bundle savedInstanceState) {

		setContentView(R.layout.activity_filter_routes);

		// Created here rather than in onCreate, so onResume only speaks once this method has run.
		spm = new SpeakerManager(this);

		sponsor = findViewById(R.id.filter_sponsor);
		sponsorText = findViewById(R.id.filter_sponsor_text);
		back = findViewById(R.id.activity_settings_notifications_back_button);
		restore = findViewById(R.id.restore_button);
		myRoutes = findViewById(R.id.check_my_routes);
		sponsors = findViewById(R.id.check_sponsors);
		visualWrapper = findViewById(R.id.filter_visual_wrapper);
		visual = findViewById(R.id.filter_visual);
		physicalWrapper = findViewById(R.id.filter_physical_wrapper);
		physical = findViewById(R.id.filter_physical);

		// ---------------- set the listeners ----------------
		sponsor.setOnClickListener(this);
		back.setOnClickListener(this);
		restore.setOnClickListener(this);

		myRoutes.setOnClickListener(this);
		sponsors.setOnClickListener(this);

		visualWrapper.setOnClickListener(this);
		physicalWrapper.setOnClickListener(this);
		
		// The wrappers, not their checkboxes, take the clicks: onClick flips each checkbox and
		// rewrites the wrapper's content description to carry the state.
		Utils.disableAccessibilityActionClick(visualWrapper);
		Utils.disableAccessibilityActionClick(physicalWrapper);
	}

	// .................................................................

	@Override
	public void onResume() {
		super.onResume();

		// ---------------- voice feedback --------------------
		if (spm != null) {
			// QUEUE_ADD puts the prompt after any speech already queued instead of cutting it off.
			spm.playSMSwithTTS(getString(R.string.r_filter), TextToSpeech.QUEUE_ADD);
		}
		// The views come from onCreateView, which may run after this first resume.
		if (sponsorText == null) {
			return;
		}
		
		String sponsorName = "";
		for(Sponsor s : sponsorList) {
			// Sponsor ids compare with ==, so getId() and getRouteSponsor() are numeric; if no
			// sponsor matches (including the "-1" stored by restore), sponsorName stays empty and the
			// label is blank.
			if(s.getId() == SMTApp.settings.getRouteSponsor()) {
				sponsorName = s.getEntity_name();
				break;
			}
		}
		
		// ---------------- set ui ----------------		
		sponsorText.setText(sponsorName);

		myRoutes.setChecked(SMTApp.settings.getFilterMyRoutes());
		sponsors.setChecked(SMTApp.settings.getFilterSponsors());
		// The sponsor row can only be clicked while the sponsor filter is checked.
		sponsor.setEnabled(sponsors.isChecked());
		
		visual.setChecked(SMTApp.settings.getFilterVisual());
		physical.setChecked(SMTApp.settings.getFilterPhysical());

		// The description is profile text, then the label, then an enabled or disabled suffix, so
		// a screen reader hears the stored state. onClick builds the same string after each
		// toggle.
		String cbvString = getString(R.string.r_profile)
				+ getString(R.string.r_visual);
		cbvString += SMTApp.settings.getFilterVisual() ? getString(R.string.r_checkbox_wrapper_enabled) : getString(R.string.r_checkbox_wrapper_disabled);
		visualWrapper.setContentDescription(cbvString);

		String cbpString = getString(R.string.r_profile)
				+ getString(R.string.r_physical);
		cbpString += SMTApp.settings.getFilterPhysical() ? getString(R.string.r_checkbox_wrapper_enabled) : getString(R.string.r_checkbox_wrapper_disabled);
		physicalWrapper.setContentDescription(cbpString);
	}

	// .................................................................

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.activity_settings_notifications_back_button:
			finish();
			break;

		case R.id.restore_button:
			// Each checkbox is set before its preference is written, so the value stored comes
			// from isChecked() and matches what is shown.
			myRoutes.setChecked(true);
			setPreferences(myRoutes.isChecked(), Constants.FILTER_MY_ROUTES);
			
			sponsors.setChecked(true);
			setPreferences(sponsors.isChecked(), Constants.FILTER_SPONSORS);
			sponsor.setEnabled(true);
			
			// The label shows the "all" string while the selection object is set to the first list
			// entry.
			sponsorText.setText(getString(R.string.r_sponsor_all));
			setPreferences("-1", Constants.FILTER_SPONSOR);
			SMTApp.selection.setSelectedSponsor(sponsorList.get(0));

			visual.setChecked(false);
			setPreferences(visual.isChecked(), Constants.FILTER_VISUAL);
			
			physical.setChecked(false);
			setPreferences(physical.isChecked(), Constants.FILTER_PHYSICAL);
			break;

		case R.id.filter_sponsor:
			// Any popup with the same tag is removed in this same transaction before the new one
			// is shown. Adding the transaction to the back stack lets Back close the dialog.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// Remove any popups on the screen
			Fragment popup = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
			if (popup != null) {
				transaction.remove(popup);
			}
			transaction.addToBackStack(null);

			// Show the dialog popup
			CheckListPopup checkPopup = new CheckListPopup();
			// The popup type is the same id as the sponsor preference key below.
			checkPopup.setType(Constants.FILTER_SPONSOR);
			checkPopup.setSponsors(sponsorList);
			checkPopup.setSponsorText(sponsorText.getText().toString());
			// Both callbacks store the id at position as a string and set the selection. The first
			// labels the row with the value the popup passes in; the second reads the name from
			// sponsorList. position must be a valid index.
			checkPopup.setCheckListInterface(new CheckListPopup.CheckListInterface() {

				@Override
				public void optionSelected(String value, String stripId, int position) {

					sponsorText.setText(value);
					setPreferences(String.valueOf(sponsorList.get(position).getId()),
							Constants.FILTER_SPONSOR);
					SMTApp.selection.setSelectedSponsor(sponsorList.get(position));
				}

				@Override
				public void optionSelected(int position) {
					sponsorText.setText(sponsorList.get(position).getEntity_name());
					setPreferences(String.valueOf(sponsorList.get(position).getId()),
							Constants.FILTER_SPONSOR);
					SMTApp.selection.setSelectedSponsor(sponsorList.get(position));
				}
			});
			// show(transaction, tag) commits the transaction under the tag searched for above.
			checkPopup.show(transaction, getString(R.string.popup_bundle));
			break;

		// A direct checkbox click has already toggled the box, so isChecked() gives the new state.
		case R.id.check_my_routes:
			setPreferences(myRoutes.isChecked(), Constants.FILTER_MY_ROUTES);
			break;

		// Toggling either way resets the chosen sponsor to the first entry. For example, with the
		// third sponsor chosen, switching the filter on stores sponsorList.get(0)'s id instead.
		case R.id.check_sponsors:		
			setPreferences(sponsors.isChecked(), Constants.FILTER_SPONSORS);
			sponsor.setEnabled(sponsors.isChecked());
			
			sponsorText.setText(sponsorList.get(0).getEntity_name());
			setPreferences(String.valueOf(sponsorList.get(0).getId()), Constants.FILTER_SPONSOR);
			SMTApp.selection.setSelectedSponsor(sponsorList.get(0));
			break;

		case R.id.filter_visual_wrapper:
			// The wrapper's click does not reach the checkbox, so the box is flipped here before
			// its state is read.
			visual.setChecked(!visual.isChecked());

			String cbvString = getString(R.string.r_profile)
					+ getString(R.string.r_visual);
			cbvString += visual.isChecked() ? getString(R.string.r_checkbox_wrapper_enabled) : getString(R.string.r_checkbox_wrapper_disabled);
			visualWrapper.setContentDescription(cbvString);

			setPreferences(visual.isChecked(), Constants.FILTER_VISUAL);
			break;

		case R.id.filter_physical_wrapper:
			physical.setChecked(!physical.isChecked());

			String cbpString = getString(R.string.r_profile)
					+ getString(R.string.r_physical);
			cbpString += physical.isChecked() ? getString(R.string.r_checkbox_wrapper_enabled) : getString(R.string.r_checkbox_wrapper_disabled);
			physicalWrapper.setContentDescription(cbpString);

			setPreferences(physical.isChecked(), Constants.FILTER_PHYSICAL);
			break;

		default:
			break;
		}
	}

	// .................................................................
	
	private void setPreferences(String value, int key) {
		// The key is one of the Constants filter ids, passed straight through to the settings
		// store.
		SMTApp.settings.setPreferences(value, key);
	}
	
	// .................................................................

	private void setPreferences(boolean value, int key) {
		// Booleans are stored as literal text: true becomes "true" and false becomes "false".
		SMTApp.settings.setPreferences((value ? "true": "false"), key);
	}

	// .................................................................
}
