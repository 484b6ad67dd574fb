/*
 * Lists points for the user to pick from. It merges the user's own points from local storage with
 * server points held in the shared selection, the latter recomputed only while DiscoverService
 * runs. requestPoints rebuilds the list on each resume and whenever a server-points event arrives
 * on the bus, which this activity listens to between onResume and onStop. Filter settings choose
 * which groups appear, the sort setting orders them by distance or name, and the search box
 * narrows the result by name. Picking a point stores it as the provisional selection and opens
 * PointOptionsActivity; a RESULT_OK from there is passed to this activity's caller with a
 * NAVIGATING extra.
 */
package com.startapp.smtrail.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.adapter.PointAdapter;
import com.startapp.smtrail.events.ChangeServerPoisEvent;
import com.startapp.smtrail.events.GetServerPoisEvent;
import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.service.DiscoverService;
import com.startapp.smtrail.utils.SMTNotificationManager;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;
import com.startapp.smtrail.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.caltelin.gpx.beans.Waypoint;

public class PointsActivity extends AppCompatActivity implements View.OnClickListener {

    public AccessibilityManager amanager;
    /**
     * Waypoints shown by the adapter, rebuilt by requestPoints and narrowed by the search watcher.
     */
    private List<Waypoint> pointListToShow = new ArrayList<>();


    private EditText search;
    RecyclerView pointListRecyclerView;
    private ProgressDialog progressDialog;
    private SpeakerManager spm;

    /**
     * The user's own points with distances, built by updateMyPois.
     */
    private List<Poi> poiList = new ArrayList<>();
    /**
     * Server points with distances, built by updateOnlinePois; keeps its previous contents (empty
     * at first) when the service is not running.
     */
    private List<Poi> onlinePoiList = new ArrayList<>();
    /**
     * Pois in display order, from which the waypoints are built.
     */
    private List<Poi> poiListToShow = new ArrayList<>();

    private PointAdapter pointAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);
            amanager = (AccessibilityManager) this.getSystemService(ACCESSIBILITY_SERVICE );
        spm = new SpeakerManager(this);

        // The routes layout is reused, with the title switched to the points label.
        search = findViewById(R.id.search);
        ((TextView) findViewById(R.id.title)).setText(R.string.r_points);

        findViewById(R.id.activity_routes_back_button).setOnClickListener(this::onClick);
        findViewById(R.id.add_button).setOnClickListener(this::onClick);
        findViewById(R.id.filters_button).setOnClickListener(this::onClick);
        pointListRecyclerView = findViewById(R.id.rv_routes);
        // A row click supplies both the Poi and its waypoint. They become the provisional
        // selection that PointOptionsActivity reads, and its result returns to onActivityResult.
        pointAdapter = new PointAdapter(this, pointListToShow,poiListToShow, (poi, waypoint) -> {
            SMTApp.selection.setSelectedPoint_provisional(waypoint);
            SMTApp.selection.setSelectedPoi_provisional(poi);

            startActivityForResult(new Intent(getApplicationContext(), PointOptionsActivity.class), INIT_POINT_REQUEST_CODE);

        });
        pointListRecyclerView.setAdapter(pointAdapter);
        pointListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        search.addTextChangedListener(filterTextWatcher);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.r_loading));

        Utils.disableAccessibilityActionCollection(pointListRecyclerView);
        }

        @Override
        protected void onResume () {
        super.onResume();
        if (spm != null) spm.playSMSwithTTS(getString(R.string.r_points), TextToSpeech.QUEUE_ADD);
        // Registered while shown, so server point changes reload the list.
        if (!SMT.bus.isRegistered(this)) SMT.bus.register(this);

            // Reloading here also picks up changes made on the filter, editor and options screens
            // after they close.
            requestPoints();

        }

        @Override
        public void onStop () {
        super.onStop();
            if (spm != null) spm.stopSpeakerManager();
            // Unregistered while hidden, so bus events don't reload a list that isn't visible.
            SMT.bus.unregister(this);
        }

    private void requestPoints() {
            // clean incoming point list
            List<Waypoint> list = new ArrayList<>();
            // Both display lists are emptied before being refilled.
            pointListToShow.clear();
            poiListToShow.clear();



        boolean includeServer = SMTUtils.isMyServiceRunning(DiscoverService.class, getApplicationContext());

        // if include server add the online pois
        if (includeServer) {
            updateOnlinePois();
        }

        List<Poi> itemList = SMT.storage.getLocalPois(); // Retrieve items from local storage

        // fill list with local items
        updateMyPois(itemList);

        // check if is selected to show near points, if so add it to display list

            if (SMTApp.settings.getFilterNearPoints()) {
                // Near points are added first and then the user's own, each group already sorted
                // by distance; with both filters on, the two groups are simply appended.
                poiListToShow.addAll(onlinePoiList);
            }

            // check if is selected to show my points, if so add it to display list
            if (SMTApp.settings.getFilterMyPoints()) {
                poiListToShow.addAll(poiList);
            }

            // sort by distance
            if (SMTApp.settings.getSortTypePoints().equals(getString(R.string.r_sort_val_1))) {
                // Sort value 1 re-sorts the combined Pois by distance across both groups.
                Collections.sort(poiListToShow, SMT.DISTANCE_POI_COMPARATOR);
            }

            for (Poi poi : this.poiListToShow) {

                // Each Poi becomes a waypoint, so at this point the waypoints follow the Poi
                // order.
                list.add(SMTNotificationManager.waypointOf(poi));
            }

            pointListToShow = list ;


        if (pointListToShow.size() > 0) {
            // Clears the selection's first-charge flag once at least one point is listed; an empty
            // list leaves the flag as it was.
            SMTApp.selection.setFirstCharge(false);
        }

        // sort by name
        if (SMTApp.settings.getSortTypePoints().equals(getString(R.string.r_sort_val_2))) {
            Collections.sort(pointListToShow, SMT.ALPHABETIC_COMPARATOR);
        }

        // Through the search box's watcher, so a reload keeps the typed search.
        filterTextWatcher.onTextChanged(search.getText(), 0, 0, 0);


    }


        /**
         * Recomputes distances for the selection's server points and keeps them sorted nearest
         * first in onlinePoiList. Distance, its text and the not-mine flag are set only when a
         * last location is known; otherwise each Poi keeps the values it already had.
         */
        public void updateOnlinePois() {
            List<Poi> localOnlinePoiList = new ArrayList<>();
            // include online points
            for (Poi poi: SMTApp.selection.getServer_pois()) {

                Log.w("SMTrail", "[Almu] PointAdapter charged" + poi.getName());
                float distanceMeters = 0;

                float[] result = new float[1];
                Location currentLocation = SMTApp.selection.getLastLocation();

                if (currentLocation != null) {
                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), poi.getLat(), poi.getLon(), result);
                    distanceMeters = result[0];

                    // Width 5 pads with spaces: 1534.2 m gives "  1.5 km", and 250 m gives "250.0
                    // m".
                    String distanceString = distanceMeters >= 1000 ? String.format("%5.1f", distanceMeters / 1000f) + " km" : String.format("%5.1f", distanceMeters) + " m";
                    poi.setDistanceMeters(distanceMeters);
                    poi.setDistance(distanceString);
                    poi.setMine(false);
                }

                localOnlinePoiList.add(poi);
            }

            Collections.sort(localOnlinePoiList, SMT.DISTANCE_POI_COMPARATOR);
            // Built in a local list and swapped in at the end.
            onlinePoiList = localOnlinePoiList;
        }

        /**
         * Works like updateOnlinePois for local points, except that every point is marked as the
         * user's own whether or not a location is known.
         */
        public void updateMyPois(List<Poi> localPoiList) {

            List<Poi> localPoiMineList = new ArrayList<>();
            // include my points
            for (Poi poi: localPoiList) {
                Log.w("SMTrail", "[Almu] PointAdapter charged" + poi.getName());

                float[] result = new float[1];
                Location currentLocation = SMTApp.selection.getLastLocation();


                if (currentLocation != null) {
                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), poi.getLat(), poi.getLon(), result);
                    float distanceMeters = result[0];

                    String distanceString = distanceMeters >= 1000 ? String.format("%5.1f", distanceMeters / 1000f) + " km" : String.format("%5.1f", distanceMeters) + " m";

                    poi.setDistanceMeters(distanceMeters);
                    poi.setDistance(distanceString);
                }
                poi.setMine(true);

                localPoiMineList.add(poi);
            }
            Collections.sort(localPoiMineList, SMT.DISTANCE_POI_COMPARATOR);
            poiList = localPoiMineList;
        }


        /**
         * Delivered on the main thread, so requestPoints can update the views directly; a false
         * flag is ignored.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent (GetServerPoisEvent event){
            if (event.get_server_pois) {
                requestPoints();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent (ChangeServerPoisEvent event){
            if (event.have_server_pois_changed) {
                requestPoints();
            }
        }

        @Override
        public void onClick (View v){
            switch (v.getId()) {
                case R.id.activity_routes_back_button:
                    // Hides any keyboard the search box opened before leaving.
                    View view = this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    finish();
                    break;
                case R.id.add_button:
                  Intent intent = new Intent(getApplicationContext(), EditPointActivity.class);
                    // edit_point false opens the editor for a new point.
                    intent.putExtra("edit_point",false);
                startActivity(intent);

                    break;
                case R.id.filters_button:
                    // New filter settings take effect when onResume reloads the list.
                    startActivity(new Intent(getApplicationContext(), FilterPointsActivity.class));
                    break;
            }
        }

        private final TextWatcher filterTextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Keeps waypoints whose name contains the text, ignoring case, so "ri" matches "River
            // Bend"; empty text shows the whole list. The Poi list is passed to the adapter
            // unfiltered.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String text = s.toString();

                // filter the list based in the input text
                List<Waypoint> filteredList = new ArrayList<>();
                if (!text.isEmpty()) {
                    for (Waypoint point : pointListToShow) {
                        if (point.getName().toLowerCase().contains(text.toLowerCase())) {
                            filteredList.add(point);
                        }
                    }
                } else {
                    filteredList = pointListToShow;
                }
                pointAdapter.filterList(filteredList, poiListToShow);
            }
            public void afterTextChanged(Editable s) {
            }
        };

        /**
         * Any exception from showing or dismissing the dialog is logged and dropped.
         */
        private void showProgress ( final boolean show){
            try {
                if (progressDialog != null) {
                    if (show)
                        progressDialog.show();
                    else
                        progressDialog.dismiss();
                }
            } catch (Exception ignored) {
                Log.e("Error", "showDialog");
            }
        }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In PointOptionsActivity only the navigate option sets RESULT_OK, so this forwards the
        // start of navigation to the caller.
        if(requestCode==INIT_POINT_REQUEST_CODE && resultCode==RESULT_OK){
            Intent intent = new Intent();
            intent.putExtra("NAVIGATING", "start_navigating");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Request code for the options screen, checked in onActivityResult.
     */
    private static final int INIT_POINT_REQUEST_CODE=1112;

}
