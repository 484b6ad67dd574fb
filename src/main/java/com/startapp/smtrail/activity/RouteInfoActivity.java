/*
 * Shows the details of the trail held in the app-wide selection: its title, elevation profile,
 * distance, grade and altitude figures, difficulty and accessibility ratings, sponsor logo, route
 * image and a combined description, and speaks the title aloud. Every refresh goes through
 * update(), which re-reads the selection, fills the icons and, when a track is present, the server
 * block, profile, figures, description and image. update() runs at creation, on each resume once
 * the views exist, and whenever the selection calls back this listener. Clicks handle navigation,
 * rating popups, deletion and editing, and a delete or a successful edit closes the screen with
 * RESULT_OK. Registration with the selection in onCreateView is paired with unregistration in
 * onDestroy, and speech is stopped in onStop.
 */
package com.startapp.smtrail.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSelection;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Sponsor;
import com.startapp.smtrail.utils.RoundedCornersTransformation;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;
import com.startapp.smtrail.utils.Utils;
import com.startapp.smtrail.view.ProfileView;

import org.caltelin.gpx.beans.Waypoint;

/**
 * One instance serves as both the selection listener and the click listener for every view wired
 * in onCreateView, so onClick dispatches on the clicked view's id.
 */
public class RouteInfoActivity extends SMTActivity implements
		SMTSelection.SMTSelectionListener, View.OnClickListener {

	private ImageView routeImage;

	private ProfileView profile;
	private TextView title;
	private TextView description;

	private ScrollView scrollView;
	private LinearLayout serverRouteData;

	private TextView trailDistance;
	private TextView trailDistanceUnits;

	private TextView trailGrade;
	private TextView trailGradeUnits;

	private TextView trailMaxAltitude;
	private TextView trailMaxAltitudeUnits;

	private TextView trailMinAltitude;
	private TextView trailMinAltitudeUnits;

	private ImageView accessBlindImage;
	private TextView accessBlindText;
	private ImageView accessMovilityImage;
	private TextView accessMovilityText;

	private ImageView sponsorImage;
	private TextView sponsorText;

	private ImageView routeStyleImage;
	private TextView routeStyleText;

	private ImageView routeEnviromentImage;
	private TextView routeEnviromentText;

	private ImageView routeTypeImage;
	private TextView routeTypeText;

	private ImageView mideOrientationImage;
	private TextView mideOrientationText;

	private ImageView mideSeverityImage;
	private TextView mideSeverityText;

	private ImageView mideEffordImage;
	private TextView mideEffordText;

	private ImageView mideDifficultyImage;
	private TextView mideDifficultyText;

	/**
	 * Replaced on every update() with the selection's provisional trail; null when nothing is
	 * selected, which the rating popups and the icon and layout code check before use.
	 */
	private MTrack track;
	/**
	 * Read from the selection on each update() and used only to build the title text.
	 */
	private Waypoint point;
	private boolean fromOptions = false;
	private final int EDIT_ROUTE_REQUEST_CODE = 2001;

	private SpeakerManager spm;

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_route_info);
		// Bundle.getBoolean yields false when the extra is absent, which keeps the delete and edit
		// buttons hidden.
		this.fromOptions = getIntent().getExtras().getBoolean("fromOptions");
		// Created before update() runs below, so the first update can already speak the title.
		spm = new SpeakerManager(this.getApplicationContext());
		// From here on, any change to the shared selection calls onSelectionChange and so
		// update(); onDestroy removes this registration.
		SMTApp.selection.registerSelection(this);
		scrollView = findViewById(R.id.scrollview_route);
		serverRouteData = findViewById(R.id.server_route_data);
		title = findViewById(R.id.activity_stats_title);
		description = findViewById(R.id.activity_stats_desc);
		routeImage = findViewById(R.id.route_image);
		profile = findViewById(R.id.activity_stats_profile);

		trailDistance = findViewById(R.id.activity_stats_trail_distance);
		trailDistanceUnits = findViewById(R.id.activity_stats_trail_distance_units);

		trailGrade = findViewById(R.id.activity_stats_trail_grade);
		trailGradeUnits = findViewById(R.id.activity_stats_trail_grade_units);

		trailMaxAltitude = findViewById(R.id.activity_stats_trail_max_altitude);
		trailMaxAltitudeUnits = findViewById(R.id.activity_stats_trail_max_altitude_units);

		trailMinAltitude = findViewById(R.id.activity_stats_trail_min_altitude);
		trailMinAltitudeUnits = findViewById(R.id.activity_stats_trail_min_altitude_units);

		mideSeverityImage = findViewById(R.id.iv_mide_severity);
		mideSeverityText = findViewById(R.id.tv_mide_severity);

		mideOrientationImage = findViewById(R.id.iv_mide_orientation);
		mideOrientationText = findViewById(R.id.tv_mide_orientation);

		mideDifficultyImage = findViewById(R.id.iv_mide_difficult);
		mideDifficultyText = findViewById(R.id.tv_mide_difficult);

		mideEffordImage = findViewById(R.id.iv_mide_efford);
		mideEffordText = findViewById(R.id.tv_mide_efford);

		routeStyleImage = findViewById(R.id.iv_route_style);
		routeStyleText = findViewById(R.id.tv_route_style);

		routeEnviromentImage = findViewById(R.id.iv_route_env);
		routeEnviromentText = findViewById(R.id.tv_route_env);

		routeTypeImage = findViewById(R.id.iv_route_type);
		routeTypeText = findViewById(R.id.tv_route_type);

		accessBlindImage = findViewById(R.id.iv_access_blind);
		accessBlindText = findViewById(R.id.tv_access_blind);
		accessMovilityImage = findViewById(R.id.iv_access_movility);
		accessMovilityText = findViewById(R.id.tv_access_movility);

		sponsorImage = findViewById(R.id.iv_sponsor_logo);
		sponsorText = findViewById(R.id.tv_sponsor);

		// Only the four rating images and the two accessibility images get click listeners; the
		// style, environment, type and sponsor icons stay passive.
		mideSeverityImage.setOnClickListener(this);
		mideOrientationImage.setOnClickListener(this);
		mideDifficultyImage.setOnClickListener(this);
		mideEffordImage.setOnClickListener(this);
		accessBlindImage.setOnClickListener(this);
		accessMovilityImage.setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_go_up).setOnClickListener(this);

		// update() must run before the two visibility checks below, because they read
		// track.isMine(); with no track selected both buttons stay hidden.
		update();
		// Both buttons need all three conditions: opened with fromOptions true, a track selected,
		// and that track owned by the user; otherwise they are removed from the layout with GONE.
		findViewById(R.id.btn_trash).setVisibility(
				fromOptions && track != null && track.isMine() ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_trash).setOnClickListener(this);
		findViewById(R.id.btn_edit).setVisibility(
				fromOptions && track != null && track.isMine() ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_edit).setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The views are built in onCreateView, which may run after this first resume.
		if (title != null) {
			update();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (spm != null) {
			// Stops any speech still queued or playing once the screen is no longer visible.
			spm.stopSpeakerManager();
		}
	}

	@Override
	protected void onDestroy() {

		// Unregistered before super.onDestroy() so the selection does not call update() on views
		// of a finished activity.
		SMTApp.selection.unregisterSelection(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_trash:
			// Deletes the stored GPX for this track, then reports RESULT_OK to the caller before
			// closing.
			SMTUtils.deleteGPXinStorage(track, this);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btn_edit:
			// The editor gets the current title and description; its result comes back in
			// onActivityResult under EDIT_ROUTE_REQUEST_CODE.
			Intent i = new Intent(this, EditRouteActivity.class);
			i.putExtra("title", track.getTitle());
			i.putExtra("description", track.getDescription());
			startActivityForResult(i, EDIT_ROUTE_REQUEST_CODE);
			break;
		case R.id.btn_go_up:
			// Scrolls the whole details page back to its top.
			scrollView.smoothScrollTo(0, 0);
			break;
		case R.id.iv_mide_severity:
			// A value of -1 means the rating is not set, and the tap then does nothing; otherwise
			// the popup shows the rating title, then the level string formatted with the numeric
			// id, a colon, and the track's text for that rating.
			if (track != null && track.getId_mide_severity() != -1) {
				Utils.openDescriptionPopup(
						this,
						null,
						(this.getString(R.string.title_mide_severity)),
						getString(R.string.title_mide_level,
								track.getId_mide_severity())
								+ ": "
								+ track.getString_mide_severity(), null, false,
						false);
			}
			break;
		case R.id.iv_mide_orientation:
			if (track != null && track.getId_mide_orientation() != -1) {
				Utils.openDescriptionPopup(
						this,
						null,
						(this.getString(R.string.title_mide_orientation)),
						getString(R.string.title_mide_level,
								track.getId_mide_orientation())
								+ ": "
								+ track.getString_mide_orientation(), null,
						false, false);
			}
			break;
		case R.id.iv_mide_difficult:
			if (track != null && track.getId_mide_difficult() != -1) {
				Utils.openDescriptionPopup(
						this,
						null,
						(this.getString(R.string.title_mide_difficult)),
						getString(R.string.title_mide_level,
								track.getId_mide_difficult())
								+ ": "
								+ track.getString_mide_difficult(), null,
						false, false);
			}
			break;
		case R.id.iv_mide_efford:
			if (track != null && track.getId_mide_efford() != -1) {
				Utils.openDescriptionPopup(
						this,
						null,
						(this.getString(R.string.title_mide_efford)),
						getString(R.string.title_mide_level,
								track.getId_mide_efford())
								+ ": "
								+ track.getString_mide_efford(), null, false,
						false);
			}
			break;
		case R.id.iv_access_blind:
			// The blind-access image shows the sensorial rating, and the mobility image below
			// shows the physical rating, each under its own filter title.
			if (track != null && track.getId_mide_sensorial() != -1) {
				Utils.openDescriptionPopup(
						this,
						null,
						(this.getString(R.string.title_filter_2_0)),
						getString(R.string.title_mide_level,
								track.getId_mide_sensorial())
								+ ": "
								+ track.getString_mide_sensorial(), null,
						false, false);
			}
			break;
		case R.id.iv_access_movility:
			if (track != null && track.getId_mide_physical() != -1) {
				Utils.openDescriptionPopup(
						this,
						null,
						(this.getString(R.string.title_filter_2_1)),
						getString(R.string.title_mide_level,
								track.getId_mide_physical())
								+ ": "
								+ track.getString_mide_physical(), null,
						false, false);
			}
			break;
		}
	}

	private void update() {
		// Reads the provisional trail rather than a final one; the selected point comes from the
		// same shared selection.
		track = SMTApp.selection.getSelectedTrail_provisional();
		if (track != null) {
			track.LogTrack("[chargedTrack]");
		}
		point = SMTApp.selection.getSelectedPoint();

		// Runs before the null check below; setupIcons itself does nothing when track is null.
		setupIcons();

		title.setText(SMTUtils.getTrailInfoString(this, track, point));
		if (spm != null && track != null) {
			// QUEUE_ADD places the announcement after any speech already queued, so each call of
			// update() adds one more spoken title.
			spm.playSMSwithTTS(
					getString(R.string.help_text_information_title,
							track.getTitle()), TextToSpeech.QUEUE_ADD);
		}
		// With no track there is nothing more to show, a selected point being named by the title
		// alone; the rest of the layout keeps whatever it showed before.
		if (track == null) {
			return;
		}
		// Routes owned by the user hide the server-only block, and server routes show it.
		serverRouteData.setVisibility(track.isMine() ? View.GONE : View.VISIBLE);
		updateTrailView();
	}

	/**
	 * Fills the style, sponsor, rating and accessibility icons from the current track; each group
	 * is filled only when its flag below shows at least one id other than -1, so groups with no
	 * data keep their layout defaults.
	 */
	public void setupIcons() {

		if (track != null) {
			// The style flag alone gates the style, environment and type icons together, and the
			// entity id gates the sponsor.
			boolean routeStyle = track.getId_style() != -1;
			boolean routeEnv = track.getId_entity() != -1;
			boolean routeMide = track.getId_mide_severity() != -1
					|| track.getId_mide_orientation() != -1
					|| track.getId_mide_difficult() != -1
					|| track.getId_mide_efford() != -1;
			// Any one of the three accessibility ids being set enables the block, which then shows
			// the physical and sensorial values.
			boolean routeAccess = track.getId_mide_sensorial() != -1
					|| track.getId_mide_physical() != -1
					|| track.getId_mide_elders() != -1;
			if (routeStyle) {
				routeStyleText.setText(track.getString_route_style());
				routeStyleImage.setContentDescription(getString(R.string.help_text_style)
						+ track.getString_route_style());
				// Icons are looked up by a prefix ("style", "env", "type") plus the id;
				// environment and type use their own ids even though the style id gates them.
				routeStyleImage.setImageResource(SMTUtils.getIconResource(getBaseContext(), "style",
						track.getId_style()));

				routeEnviromentText.setText(track.getString_route_environmet());
                routeEnviromentImage.setContentDescription(getString(R.string.help_text_environment)
						+ track.getString_route_environmet());
				routeEnviromentImage.setImageResource(SMTUtils.getIconResource(getBaseContext(), "env",
						track.getId_environment()));

				routeTypeText.setText(track.getString_route_type());
                routeTypeImage.setContentDescription(getString(R.string.help_text_type) + track.getString_route_type());
				routeTypeImage.setImageResource(SMTUtils.getIconResource(getBaseContext(), "type",
						track.getId_type()));
			}
			if (routeEnv) {
				// When no sponsor matches the entity id, the logo and name are left as they were.
				Sponsor sponsor = SMTUtils.getSponsorById(track.getId_entity());
				if (sponsor != null) {
					Uri img_uri = Uri.parse("http://admin.routes-host.example/storage/images/entities/" + sponsor.getEntity_logo());
					Log.d("SMTrail","[Dev7] Has img_uri:" + img_uri);
					try {
						// Picasso loads in the background, scales the logo to fit inside 250 by
						// 150 pixels, rounds its corners and shows the error drawable if loading
						// fails; the catch only logs an argument rejected while building the
						// request.
						Picasso.get()
								.load(img_uri)
								.error(R.drawable.ic_logo_sponsor_eerror)
								.resize(250, 150)
								.centerInside()
								.transform(
										new RoundedCornersTransformation(16, 8))
								.into(sponsorImage);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					sponsorImage.setContentDescription("Logo " + sponsor.getEntity_name());
					sponsorText.setText(sponsor.getEntity_name());
				}
			}
			if (routeMide) {
				// A value of 6 swaps the numeric level for the level-6 string and the
				// question-mark icon; any other value is shown as its number through
				// title_mide_level.
				if (track.getId_mide_severity() == 6) {
					mideSeverityText.setText(getString(R.string.title_mide_level_6));
					mideSeverityImage.setContentDescription( getString(R.string.title_mide_severity) + ": " + getString(R.string.title_mide_level_6) + ". " + getString(R.string.touch_for_info));
					mideSeverityImage.setImageResource(R.drawable.ic_mide_severity_question);
				} else {
					// For example, severity 3 gives title_mide_level formatted with 3, both as the
					// text and inside the spoken description.
					mideSeverityText.setText(getString(R.string.title_mide_level, track.getId_mide_severity()));
					mideSeverityImage.setContentDescription(getString(R.string.title_mide_severity) + ": " + getString(R.string.title_mide_level, track.getId_mide_severity()) + ". " + getString(R.string.touch_for_info));
					mideSeverityImage.setImageResource(R.drawable.ic_mide_severity);
				}

				if (track.getId_mide_orientation() == 6) {
					mideOrientationText.setText(getString(R.string.title_mide_level_6));
					mideOrientationImage.setContentDescription(
							getString(R.string.title_mide_orientation) + ": " + getString(R.string.title_mide_level_6) + ". " + getString(R.string.touch_for_info));
					mideOrientationImage.setImageResource(R.drawable.ic_mide_orientation_question);
				} else {
					mideOrientationText.setText(getString(R.string.title_mide_level, track.getId_mide_orientation()));
					mideOrientationImage.setContentDescription(getString(R.string.title_mide_orientation) + ": " + getString(R.string.title_mide_level, track.getId_mide_orientation()) + ". " + getString(R.string.touch_for_info));
					mideOrientationImage.setImageResource(R.drawable.ic_mide_orientation);
				}

				if (track.getId_mide_difficult() == 6) {
					mideDifficultyText.setText(getString(R.string.title_mide_level_6));
					mideDifficultyImage.setContentDescription(
							getString(R.string.title_mide_difficult) + ": " + getString(R.string.title_mide_level_6) + ". " + getString(R.string.touch_for_info));
					mideDifficultyImage.setImageResource(R.drawable.ic_mide_difficult__question);
				} else {
					mideDifficultyText.setText(getString(R.string.title_mide_level, track.getId_mide_difficult()));
					mideDifficultyImage.setContentDescription(
							getString(R.string.title_mide_difficult) + ": " + getString(R.string.title_mide_level, track.getId_mide_difficult()) + ". " + getString(R.string.touch_for_info));
					mideDifficultyImage.setImageResource(R.drawable.ic_mide_difficult);
				}

				if (track.getId_mide_efford() == 6) {
					mideEffordText.setText(getString(R.string.title_mide_level_6));
					mideEffordImage.setContentDescription(getString(R.string.title_mide_efford) + ": " + getString(R.string.title_mide_level_6) + ". " + getString(R.string.touch_for_info));
					mideEffordImage.setImageResource(R.drawable.ic_mide_efford_question);
				} else {
					mideEffordText.setText(getString(R.string.title_mide_level, track.getId_mide_efford()));
					mideEffordImage.setContentDescription(getString(R.string.title_mide_efford) + ": " + getString(R.string.title_mide_level, track.getId_mide_efford()) + ". " + getString(R.string.touch_for_info));
					mideEffordImage.setImageResource(R.drawable.ic_mide_efford);
				}
			}
			if (routeAccess) {
				// A value of 6 shows the not-adapted text with the disabled icon; any other value
				// shows its level with the enabled icon.
				if (track.getId_mide_physical() == 6) {
					accessMovilityText.setText(getString(R.string.default_noadapted));
					accessMovilityImage.setContentDescription(getString(R.string.desc_icon_access_mov_no));
					accessMovilityImage.setImageResource(R.drawable.ic_access_movility_disabled);
				} else {
					accessMovilityText.setText(getString(R.string.title_mide_level,track.getId_mide_physical()));
					accessMovilityImage.setContentDescription(getString(R.string.icon_desc_acc_physical, track.getId_mide_physical()));
					accessMovilityImage.setImageResource(R.drawable.ic_access_movility_enabled);
				}

				if (track.getId_mide_sensorial() == 6) {
					accessBlindText.setText(getString(R.string.default_noadapted));
					accessBlindImage.setContentDescription(getString(R.string.desc_icon_access_blind_no));
					accessBlindImage.setImageResource(R.drawable.ic_access_blind_disabled);
				} else {
					accessBlindText.setText(getString(R.string.title_mide_level,track.getId_mide_sensorial()));
					accessBlindImage.setContentDescription(getString(R.string.icon_desc_acc_visual, track.getId_mide_sensorial()));
					accessBlindImage.setImageResource(R.drawable.ic_access_blind_enabled);
				}
			}
		}
	}

	/**
	 * Called only from update() after the null check, so track is non-null here; it fills the
	 * profile, the figures, the description and the route image.
	 */
	private void updateTrailView() {
		profile.setTrail(track.getTrail());
		ViewGroup.LayoutParams params = profile.getLayoutParams();
		// Fixes the profile height at 60 dp converted to pixels; for example, on a screen with
		// density 2.0 that is 120 pixels.
		params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		profile.setLayoutParams(params);
		updateTrailTable();

		String routeDescription = track.getDescription();
		String mMovileText = track.getRoute_movilitydesc();
		String mSensorialText = track.getRoute_sensorialdesc();
		String mHearingText = track.getRoute_hearingdesc();
		String mCognitiveText = track.getRoute_cognitivedesc();
		// Each non-empty accessibility text is appended as a blank line, its heading in upper
		// case, another blank line and the text, in the order visual, hearing, physical,
		// cognitive.
		String myAccessibilityText = "";

		if (!TextUtils.isEmpty(mSensorialText)) {
			myAccessibilityText += "\n\n"
					+ getString(R.string.visual_accessibility_details)
							.toUpperCase() + "\n\n" + mSensorialText;
		}
		if (!TextUtils.isEmpty(mHearingText)) {
			myAccessibilityText += "\n\n"
					+ getString(R.string.hearing_accessibility_details)
							.toUpperCase() + "\n\n" + mHearingText;
		}
		if (!TextUtils.isEmpty(mMovileText)) {
			myAccessibilityText += "\n\n"
					+ getString(R.string.physical_accessibility_details)
							.toUpperCase() + "\n\n" + mMovileText;
		}
		if (!TextUtils.isEmpty(mCognitiveText)) {
			myAccessibilityText += "\n\n"
					+ getString(R.string.intellectual_accessibility_details)
							.toUpperCase() + "\n\n" + mCognitiveText;
		}
		// The accessibility sections follow the route description, so a route whose only extra
		// text is hearing gets the description, then the hearing heading block.
		if (!TextUtils.isEmpty(myAccessibilityText)) {
			routeDescription += myAccessibilityText;
		}
		updateDescription(routeDescription);

		setUpTrackImage();
	}

	private void updateTrailTable() {

		// Uses the track's own distance when it is positive and otherwise the distance computed
		// from the trail; for example, 0 with a trail of 1234.7 m passes 1234, since the cast
		// drops the fraction.
		String[] trailDistanceHuman = SMTUtils.metersToHuman(
				(int) (track.getDistance() > 0 ? track.getDistance() : track
						.getTrail().getDistance()), getBaseContext());
		// metersToHuman returns the number at index 0 and the unit at index 1; the spoken
		// description joins them.
		trailDistance.setText(trailDistanceHuman[0]);
		trailDistanceUnits.setText(trailDistanceHuman[1]);
		trailDistance.setContentDescription(getString(R.string.desc_distance,
				trailDistanceHuman[0] + trailDistanceHuman[1]));

		// The gradient goes through the same metres formatter, truncated to a whole number like
		// the altitudes below.
		String[] trailGradeHuman = SMTUtils.metersToHuman((int) track
				.getTrail().getGradient(), getBaseContext());
		trailGrade.setText(trailGradeHuman[0]);
		trailGradeUnits.setText(trailGradeHuman[1]);
		trailGrade.setContentDescription(getString(R.string.desc_level,
				trailGradeHuman[0] + trailGradeHuman[1]));

		String[] trailMaxAltitudeHuman = SMTUtils.metersToHuman(
				(int) track.getTrail().getMaximumElevation(),
				getBaseContext());
		trailMaxAltitude.setText(trailMaxAltitudeHuman[0]);
		trailMaxAltitudeUnits.setText(trailMaxAltitudeHuman[1]);
		trailMaxAltitude.setContentDescription(getString(
				R.string.desc_hight_max, trailMaxAltitudeHuman[0]
						+ trailMaxAltitudeHuman[1]));

		String[] trailMinAltitudeHuman = SMTUtils.metersToHuman(
				(int) track.getTrail().getMinimumElevation(),
				getBaseContext());
		trailMinAltitude.setText(trailMinAltitudeHuman[0]);
		trailMinAltitudeUnits.setText(trailMinAltitudeHuman[1]);
		trailMinAltitude.setContentDescription(getString(
				R.string.desc_hight_min, trailMinAltitudeHuman[0]
						+ trailMinAltitudeHuman[1]));

	}

	private void updateDescription(String text) {

		// Null or empty text hides the description view; the fallback string is set on it anyway.
		boolean hasDesc = text != null && text.length() > 0;
		description.setText(hasDesc ? text : getString(R.string.description_not_available));
		description.setVisibility(hasDesc ? View.VISIBLE : View.GONE);
	}

	private void setUpTrackImage() {
		// No image is loaded when the name is null or is the default route image; the view is then
		// hidden.
		if (track.getRoute_image() != null
				&& !track.getRoute_image().equals("routes-default.jpg")) {

			Uri img_uri = Uri
					.parse("http://admin.routes-host.example/storage/images/routes/"
							+ track.getRoute_image());

			try {
				// fit() sizes the picture to the view's bounds, and a failed download shows the
				// fallback drawable instead.
				Picasso.get()
						.load(img_uri)
						.error(R.drawable.ic_no_anagram)
						.fit().into(routeImage);
			} catch (IllegalArgumentException e) {
				// An argument rejected while building the request also hides the image view.
				e.printStackTrace();
				routeImage.setVisibility(View.GONE);
			}
		} else {
			routeImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSelectionChange(Sponsor provider, MTrack track,
			Waypoint point) {

		// The arguments are not used; update() re-reads the track and point from SMTApp.selection
		// itself.
		update();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful edit closes this screen and passes RESULT_OK back to the caller;
		// cancelled edits or other request codes leave it open.
		if (requestCode == EDIT_ROUTE_REQUEST_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
