/*
 * Shows one waypoint's details (image, title, coordinates, distance from the last known location
 * and description) and reads its name and description aloud. The waypoint comes from the shared
 * selection's provisional point. The activity also registers as a selection listener, so a later
 * selection change redraws the screen through update. When the options screen opens it for a point
 * of the user's own, edit and trash buttons appear, and a successful edit or a delete finishes
 * this screen with RESULT_OK so the options screen closes too. Speech stops in onStop and the
 * listener is removed in onDestroy.
 */
package com.startapp.smtrail.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSelection;
import com.startapp.smtrail.events.StopNavigationEvent;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Sponsor;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.caltelin.gpx.beans.Waypoint;

public class PointInfoActivity extends SMTActivity implements SMTSelection.SMTSelectionListener, View.OnClickListener {

    /**
     * Waypoint currently on screen, set by update; the edit button and updatePointTable read its
     * fields.
     */
    private Waypoint point;
    private TextView titleTextView, descriptionTextView;
    private TextView pointLatitude, pointLongitude, distance, distanceUnits;

    private ImageView imageView;
    private SpeakerManager spm;
    /**
     * Taken from the launching intent; getBoolean gives false when the extra is absent.
     */
    private boolean fromOptions=false;
    /**
     * Together with fromOptions, decides whether edit and trash are shown.
     */
    private boolean mine;
    @Override
    protected void onCreateView(Bundle savedInstanceState) {

        setContentView(R.layout.activity_point_info);
        // getExtras() must not be null here; every launcher sets "fromOptions" or "nearPoi".
        fromOptions=getIntent().getExtras().getBoolean("fromOptions");
        // The near-point notification and the shake show the point they put in selection.nearPoi.
        if (getIntent().hasExtra("nearPoi")) SMTApp.selection.setSelectedPoint_provisional(SMTApp.selection.nearPoi);
        // The provisional Poi is set only by the options screen, the one launcher that needs it.
        mine=fromOptions && SMTApp.selection.getSelectedPoi_provisional().isMine();
        spm = new SpeakerManager(getApplicationContext());
        // Registered before the first update so later selection changes reach onSelectionChange;
        // undone in onDestroy.
        SMTApp.selection.registerSelection(this);

        // Image View
         imageView=findViewById(R.id.activity_poi_info_image);

        // Title View
        titleTextView = findViewById(R.id.activity_info_poi_title);

        // Description View
        descriptionTextView = findViewById(R.id.activity_info_poi_desc);

        // Point Table
        pointLatitude = findViewById(R.id.activity_info_poi_latitude);
        pointLongitude = findViewById(R.id.activity_info_poi_longitude);
        distance = findViewById(R.id.distance_to_point);
        distanceUnits = findViewById(R.id.distance_to_point_unit);

        // Back button
        findViewById(R.id.btn_back).setOnClickListener(this);

        // Initial fill from the provisional point; a null point leaves every view as the layout
        // defines it.
        update(SMTApp.selection.getSelectedPoint_provisional());

        // Edit and trash are hidden unless the point is the user's own and came through the
        // options screen.
        findViewById(R.id.btn_trash).setVisibility(fromOptions&&mine ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_trash).setOnClickListener(this);

        findViewById(R.id.btn_edit).setVisibility(fromOptions&&mine ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_edit).setOnClickListener(this);

        }

        @Override
        public void onStop () {
            super.onStop();

            if (spm != null) spm.stopSpeakerManager();
        }

        @Override
        protected void onDestroy () {

            // Paired with the registration in onCreateView so the shared selection stops calling
            // back into a destroyed activity.
            SMTApp.selection.unregisterSelection(this);

            // release resources
            super.onDestroy();
        }

        @Override
        public void onClick (View view){

            int id = view.getId();
            switch (id) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_edit:
                    Intent intent = new Intent(getApplicationContext(), EditPointActivity.class);
                    // The editor gets the shown point's values as extras and is started for a
                    // result, handled in onActivityResult.
                    intent.putExtra("title",point.getName());
                    intent.putExtra("description",point.getDescription());
                    intent.putExtra("latitude",point.getLatitude());
                    intent.putExtra("longitude",point.getLongitude());
                    intent.putExtra("edit_point",true);
                    startActivityForResult(intent,EDIT_POINT_REQUEST_CODE);
                    break;
                case R.id.btn_trash:
                    // Send stop navigating event
                    if (SMTApp.selection.getSelectedPoint_provisional() != null && EventBus.getDefault().hasSubscriberForEvent(StopNavigationEvent.class)) {
                        // Posted only when a subscriber exists, and before the selection is
                        // cleared, because the check reads the provisional point.
                        EventBus.getDefault().post(new StopNavigationEvent(true));
                        Log.d("SMTrail", "[Adri10] send stop event");
                    }
                    // deleteMyPois takes a list, so the single point is wrapped in a one-element
                    // list.
                    List<Waypoint> waypoints = new ArrayList<>();
                    waypoints.add(SMTApp.selection.getSelectedPoint_provisional());
                    SMT.storage.deleteMyPois(waypoints);
                    // All three selection slots are cleared so no screen keeps referring to the
                    // deleted point.
                    SMTApp.selection.setSelectedPoint_provisional(null);
                    SMTApp.selection.setSelectedPoint(null);
                    SMTApp.selection.setSelectedPoi_provisional(null);

                    // RESULT_OK makes PointOptionsActivity's onActivityResult finish the options
                    // screen as well.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }

        /**
         * Updates the view with the new point info
         * @param waypoint point
         */
        private void update (Waypoint waypoint){

            // Stored even when null; with a null waypoint nothing below runs, so every view keeps
            // its previous content.
            point = waypoint;

            // Fill the UI elements only if we have a point
            boolean withPoint = (point != null);

            if (withPoint) {
                // only load an image when the point has one
                if(point.getSrc()!=null) {
                    String url ="http://admin.trails.example/storage/images/pois/"+point.getSrc();
                    // Picasso loads asynchronously and sets the image on the view when the load
                    // completes.
                    Picasso.get().load(url).into(this.imageView);
                } else {
                    // A point without an image must not keep the previous point's picture.
                    Picasso.get().cancelRequest(this.imageView);
                    this.imageView.setImageDrawable(null);
                }

                titleTextView.setText(SMTUtils.getTrailInfoString(this, null, point));

                if (spm != null) {

                    // The announcement is the formatted title, a period, then the description when
                    // present. QUEUE_ADD places it after anything already queued, so repeated
                    // selection changes line up rather than interrupt each other.
                    String message = getString(R.string.help_text_information_poi_title, point.getName()) + ".";
                    message += (point.getDescription() != null) ? point.getDescription() : "";
                    spm.playSMSwithTTS(message, TextToSpeech.QUEUE_ADD);
                }

                updatePointTable();
                updateDescription(point.getDescription());
            }

        }

        private void updateDescription (String description){

            // Null and empty descriptions both fall back to the not-available text.
            boolean hasDescription = ((description != null) && (description.length() > 0));
            if (!hasDescription) {
                // does not have description to display
                descriptionTextView.setText(getString(R.string.description_not_available));
            } else {
                // shows description
                descriptionTextView.setText(description);
            }
        }

        private void updatePointTable () {

            final double latitude = point.getLatitude();
            final double longitude = point.getLongitude();

            // latitude to string
            String latitudeString = String.format("%.3f", latitude);
            // Three decimals in the default locale, so 40.41678 shows as 40.417 (40,417 under a
            // comma locale); the content descriptions below keep the full value for screen
            // readers.
            String longitudeString = String.format("%.3f", longitude);

            pointLatitude.setText(latitudeString);
            pointLongitude.setText(longitudeString);

            pointLatitude.setContentDescription(getString(R.string.default_latitude) + ": " + latitude);
            pointLongitude.setContentDescription(getString(R.string.default_longitude) + ": " + longitude);

            // calculate distance between current position and point position
            Location currentLocation = SMTApp.selection.getLastLocation();
            // Without a last location the distance views keep whatever they showed before.
            if (currentLocation != null) {

                float[] result = new float[1];
                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), point.getLatitude(), point.getLongitude(), result);
                // metersToHuman returns the number and the unit as two strings, shown in separate
                // views.
                String[] distanceParts = SMTUtils.metersToHuman(result[0], getBaseContext());
                distance.setText(distanceParts[0]);
                distanceUnits.setText(distanceParts[1]);
            }
        }


        @Override
        public void onSelectionChange (Sponsor sponsor, MTrack track, Waypoint poi) {

            // Redraws and re-announces the waypoint the selection now holds; a null waypoint
            // changes nothing on screen.
            update(poi);
        }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A successful edit ends this screen too, passing RESULT_OK on so the options screen
        // closes in turn.
        if (requestCode == EDIT_POINT_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private final int EDIT_POINT_REQUEST_CODE=3001;

}
