/*
 * Lists routes built from downloaded server tracks, the user's recorded tracks and the online
 * tracks for the chosen sponsor. The list is filtered by the route settings and the search text.
 * onResume restarts the sponsor and track loaders. When the sponsors finish, they either schedule
 * a retry or restart the track loader. When the tracks finish, requestTrails rebuilds the merged
 * list and filterList pushes it to the adapter. Tapping a route loads its trail in a background
 * task, then opens RouteOptionsActivity with it as the provisional selection. A RESULT_OK from
 * there closes this screen with a NAVIGATING extra.
 */
package com.startapp.smtrail.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.adapter.RouteAdapter;
import com.startapp.smtrail.core.SMTTrail;
import com.startapp.smtrail.loader.SponsorLoader;
import com.startapp.smtrail.loader.TracksLoader;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Sponsor;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;
import com.startapp.smtrail.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RoutesActivity extends AppCompatActivity implements View.OnClickListener {

    public AccessibilityManager amanager;

    private static final int SPONSORS_LOADER = 0;
    private static final int TRACKS_LOADER = 1;
    /**
     * Request code for RouteOptionsActivity; RESULT_OK with it means the user chose to navigate.
     */
    private static final int INIT_TRACK_REQUEST_CODE = 1111;

    SponsorsCallbacks sponsorsCallbacks = new SponsorsCallbacks();
    private TracksCallbacks tracksCallbacks = new TracksCallbacks();

    RecyclerView routeListRecyclerView;
    private RouteAdapter routeAdapter;
    /**
     * Merged list of every route, rebuilt by requestTrails and narrowed in place by filterList.
     */
    private List<MTrack> routeList = new ArrayList<>();
    /**
     * The user's recorded tracks; filled only while the "my routes" filter is on.
     */
    private List<MTrack> recordedRouteList = new ArrayList<>();
    /**
     * The latest result of the track loader, merged into routeList by requestTrails.
     */
    private List<MTrack> onlineRouteList = new ArrayList<>();
    /**
     * The result of the settings filters and the base for the text search; after filterList it is
     * the same list object as routeList.
     */
    private List<MTrack> routeListToShow = new ArrayList<>();
    private Sponsor selectedSponsor;

    private ProgressDialog progressDialog;
    private EditText search;

    private SpeakerManager spm;

    private List<Sponsor> currentSponsors;
    private Timer timer;

    /**
     * Re-filters on every change of the search text, using the list already narrowed by the
     * settings.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String filterText = s.toString();
            filterListByName(filterText);
        }
    };

    /**
     * Case-insensitive substring match on the title. For example, "norte" matches "Sierra Norte".
     * Empty text restores the whole settings-filtered list.
     */
    private void filterListByName(String filterText){
        List<MTrack> rutas = new ArrayList<>();
        if(!filterText.isEmpty()) {
            for (MTrack ruta : routeListToShow) {
                String nombre = ruta.getTitle().toLowerCase();
                filterText = filterText.toLowerCase();
                if (nombre.contains(filterText)) {
                    rutas.add(ruta);
                }
            }
        }else{
            // Passes the list itself, not a copy, to the adapter.
            rutas = routeListToShow;
        }
        routeAdapter.filterList(rutas);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);

        amanager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        spm = new SpeakerManager(this);

        search = findViewById(R.id.search);
        findViewById(R.id.activity_routes_back_button).setOnClickListener(this::onClick);
        findViewById(R.id.add_button).setOnClickListener(this::onClick);
        findViewById(R.id.filters_button).setOnClickListener(this::onClick);

        routeListRecyclerView = findViewById(R.id.rv_routes);
        // Tapping a route loads its trail first, in the background: own and downloaded routes
        // from file, online ones from the server. A route whose trail is already loaded opens
        // its options at once.
        routeAdapter = new RouteAdapter(this, routeListToShow, new RouteAdapter.RouteAdapterInterface() {
            @Override
            public void optionMenuClicked(MTrack route) {
                if (route.getTrail() != null) {
                    sendSelectedTrack(route);
                } else if (route.isMine() || Boolean.TRUE.equals(route.isDownloaded())){
                    LoadLocalTrackTask loadTrackTask = new LoadLocalTrackTask();
                    loadTrackTask.execute(route);
                } else {
                    LoadTrackTask loadTrackTask = new LoadTrackTask();
                    loadTrackTask.execute(route);
                }
            }
        });
        routeListRecyclerView.setAdapter(routeAdapter);
        routeListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Attached after routeAdapter exists, because the watcher's callback calls
        // routeAdapter.filterList.
        search.addTextChangedListener(filterTextWatcher);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.r_loading));
        Utils.disableAccessibilityActionCollection(routeListRecyclerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(spm != null){
            spm.playSMSwithTTS(getString(R.string.r_routes), TextToSpeech.QUEUE_ADD);
        }
        // Both loaders restart on every resume, so changes from the filter or add-route screens
        // show up. The tracks loader is started again once the sponsors arrive, because its
        // all-sponsors case needs currentSponsors.
        LoaderManager.getInstance(this).restartLoader(SPONSORS_LOADER, null, sponsorsCallbacks).forceLoad();
        LoaderManager.getInstance(this).restartLoader(TRACKS_LOADER, null, tracksCallbacks).forceLoad();
    }

    @Override
    public void onStop(){
        super.onStop();
        if(spm != null){
            spm.stopSpeakerManager();
        }
    }

    /**
     * Must run after onlineRouteList holds the loader's result, because it merges that list into
     * routeList before filtering.
     */
    public void requestTrails(){
        routeList.clear();
        recordedRouteList.clear();

        SMTUtils.addMissingRoutesWithFile(this);
        // routeList is replaced by the returned list, so the clear above affected only the
        // previous list.
        routeList = SMTUtils.getDownloadedServerTracks();

        if(SMTApp.settings.getFilterMyRoutes()){
            recordedRouteList.addAll(SMTUtils.getRecordedTracksWithFile());
        }
        // Recorded tracks are marked as mine and not downloaded, which sends them to the
        // recorded-folder branch when they are loaded; imported ones keep a null flag, which sends
        // them to their content URI.
        for(MTrack t: recordedRouteList){
            t.setMine(true);
            t.setIs_downloaded(t.getGpx().startsWith("content:") ? null : false);
        }
        routeList.addAll(recordedRouteList);

        for(MTrack t: onlineRouteList){
            t.setMine(false);
            // Uses MTrack.equals: an online track equal to one already present, such as its
            // downloaded copy, is not added again, and the existing entry stays.
            if(!routeList.contains(t))
                routeList.add(t);
        }

        filterList();
    }

    /**
     * newRouteList is the same object as routeList, so every removeAll changes routeList itself.
     * eliminateTracks keeps growing across the steps, and removing an already removed track has no
     * effect.
     */
    public void filterList(){
        List<MTrack> newRouteList = routeList;
        List<MTrack> eliminateTracks = new ArrayList<>();

        if(!SMTApp.settings.getFilterMyRoutes()){
            for(MTrack t: routeList){
                if(t.isMine()){
                    eliminateTracks.add(t);
                }
            }
            newRouteList.removeAll(eliminateTracks);
        }

        if(!SMTApp.settings.getFilterSponsors()){
            for(MTrack t: routeList){
                // Short-circuit evaluation matters: own tracks, whose downloaded flag may be null,
                // never reach the unboxing of isDownloaded.
                if(!t.isMine() && !t.isDownloaded()){
                    eliminateTracks.add(t);
                }
            }
            newRouteList.removeAll(eliminateTracks);
        }

        if(SMTApp.settings.getFilterVisual()){
            for(MTrack t: routeList){
                // Only a positive id counts as a rating. A track with id 0 is dropped when the
                // visual filter is on.
                if(t.getId_mide_sensorial() <= 0){
                    eliminateTracks.add(t);
                }
            }
            newRouteList.removeAll(eliminateTracks);
        }

        if(SMTApp.settings.getFilterPhysical()){
            for(MTrack t: routeList){
                if(t.getId_mide_physical() <= 0){
                    eliminateTracks.add(t);
                }
            }
            newRouteList.removeAll(eliminateTracks);
        }

        routeListToShow.clear();
        // From here on, routeListToShow is the settings-filtered list that filterListByName
        // searches.
        routeListToShow = newRouteList;
        routeAdapter.filterList(newRouteList);

        // En caso de tener texto introducido en el EditText filtraremos aún más
        if(search.getText().toString().length()> 0) {
            filterListByName(search.getText().toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_routes_back_button:
                // Hides the soft keyboard, which the search field may have opened, before leaving.
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                break;
            case R.id.add_button:
                Intent addRoute = new Intent(getApplicationContext(), AddRouteActivity.class);
                startActivity(addRoute);
                break;
            case R.id.filters_button:
                Intent filterRoutes = new Intent(getApplicationContext(),FilterRoutesActivity.class);
                Bundle b = new Bundle();
                // Until the sponsors have loaded, the filters offer only the "all" entry.
                b.putParcelableArrayList("sponsorList", currentSponsors == null
                        ? new ArrayList<>(Collections.singletonList(new Sponsor(-1, getString(R.string.r_sponsor_all))))
                        : new ArrayList<>(currentSponsors));
                filterRoutes.putExtras(b);
                startActivity(filterRoutes);
                break;
        }
    }

    /**
     * Any exception from showing or dismissing the dialog is logged and dropped, so a loader or
     * task callback does not fail because of it.
     */
    private void showProgress(boolean state) {
        try {
            if (progressDialog != null) {
                if (state) {
                    progressDialog.show();
                } else {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Log.e("Error", "showDialog");
        }
    }

    /**
     * Loads the sponsor list; its result decides whether to retry or to restart the track loader.
     */
    private class SponsorsCallbacks implements LoaderManager.LoaderCallbacks<List<Sponsor>> {

        @NonNull
        @Override
        public Loader<List<Sponsor>> onCreateLoader(int id, Bundle args) {
            showProgress(true);
            return new SponsorLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<List<Sponsor>> loader, List<Sponsor> sponsors) {

            currentSponsors = sponsors;
            // A loaded list, even an empty one, gets the "all" entry first, which the filters and
            // the track load below rest on; only a missing list is retried.
            if (currentSponsors != null) {
                currentSponsors.add(0, new Sponsor(-1, getString(R.string.r_sponsor_all)));
            }

            showProgress(false);
            // Cancels any pending retry before a new one may be scheduled, so at most one retry
            // timer is pending.
            if(timer != null){
                timer.cancel();
            }
            if (currentSponsors == null || currentSponsors.isEmpty()) {
                // Retries the sponsor load after 2 seconds. The timer runs on its own thread, so
                // the loader is restarted on the main thread, the only one LoaderManager accepts.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> LoaderManager.getInstance(RoutesActivity.this).restartLoader(SPONSORS_LOADER, null, sponsorsCallbacks).forceLoad());
                    }
                }, 2000);
            }else{
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The stored zone is only logged; nothing else reads it here.
                if(preferences.getInt("default_zone_selected", -1) >= 0) {
                    Log.d("SMTrail", "default zone found in preferences: " + preferences.getInt("default_zone_selected",0));
                }

                // Restarted now that currentSponsors is set, so the all-sponsors branch of the
                // track loader gets the full list.
                LoaderManager.getInstance(RoutesActivity.this).restartLoader(TRACKS_LOADER, null, tracksCallbacks).forceLoad();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<List<Sponsor>> loader) {

        }
    }

    /**
     * Picks the sponsor for the track query. The selected sponsor is used when its id is not -1;
     * otherwise the settings' route sponsor is used when it is not -1; otherwise the query gets -1
     * and the whole sponsor list. Example: the selection is the "all" entry (id -1) and the
     * setting is -1, so the loader receives currentSponsors.
     */
    private class TracksCallbacks implements LoaderManager.LoaderCallbacks<List<MTrack>> {
        @NonNull
        @Override
        public Loader<List<MTrack>> onCreateLoader(int id, Bundle args) {
            Log.d("SMTrail", "[Dev3] Loader");
            showProgress(true);
            selectedSponsor = SMTApp.selection.getSelectedSponsor();
            if (selectedSponsor != null && selectedSponsor.getId() != -1) {
                return new TracksLoader(getApplicationContext(), selectedSponsor.getId(), null);
            } else if(SMTApp.settings.getRouteSponsor() != -1){
                return new TracksLoader(getApplicationContext(), SMTApp.settings.getRouteSponsor(), null);
            } else {
                return new TracksLoader(getApplicationContext(), -1, currentSponsors);
            }
        }

        @Override
        public void onLoadFinished(@NonNull Loader<List<MTrack>> loader, List<MTrack> tracks) {
            onlineRouteList.clear();
            // The loader's list replaces the field; the tracks.size() call below requires a
            // non-null list.
            onlineRouteList = tracks;
            Log.d("SMTrail", "[Dev] Exect onLoadFinished, size list is:" + tracks.size());
            // Runs on the main thread and rebuilds and re-filters the whole list, including any
            // search text.
            requestTrails();
            showProgress(false);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<List<MTrack>> loader) {

        }
    }

    /**
     * RouteOptionsActivity reads the track from the provisional selection, so it must be set
     * before the activity starts.
     */
    private void sendSelectedTrack(MTrack track) {
        SMTApp.selection.setSelectedTrail_provisional(track);
        Intent options = new Intent(getApplicationContext(), RouteOptionsActivity.class);
        startActivityForResult(options, INIT_TRACK_REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user chose navigate in the options, so this screen passes the NAVIGATING extra to
        // its own caller and closes.
        if (requestCode == INIT_TRACK_REQUEST_CODE &&
                resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("NAVIGATING", "start_navigating");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * For online routes: downloads the GPX into private storage with gpxToFile, then parses that
     * file into the trail.
     */
    private class LoadTrackTask extends AsyncTask<MTrack, Void, MTrack> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected MTrack doInBackground(MTrack... params) {
            SMTTrail trail;
            MTrack track = params[0];

            try {
                String urlTrack = track.getGpx();
                String gpxName = SMTUtils.getNameGpx(track);
                String language = Locale.getDefault().getLanguage();
                // For any non-empty language other than Spanish, the language code is inserted as
                // a folder before the file name. For example, with language "en",
                // ".../tracks/route1.gpx" becomes ".../tracks/en/route1.gpx". replace removes
                // every occurrence of the file name from the URL.
                if (!TextUtils.isEmpty(language) && !language.equals("es")) {
                    urlTrack = urlTrack.replace(gpxName, "");
                    urlTrack += language + "/" + gpxName;
                }

                SMTUtils.gpxToFile(RoutesActivity.this, urlTrack, gpxName);
            } catch (Exception e2){
                // Fall back to the default-language GPX
                try {
                    SMTUtils.gpxToFile(RoutesActivity.this, track.getGpx(), SMTUtils.getNameGpx(track));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Both failures are only printed; parsing below still runs on whatever file
                // exists.
                e2.printStackTrace();

            }
            InputStream stream;

            try {
                // gpxToFile caches the GPX in the private files; "download" later copies it into
                // SMT.subFolderServer.
                File routefile = getFileStreamPath(SMTUtils.getNameGpx(track));
                stream = new FileInputStream(routefile);
                // The track id, as text, is passed to the parser along with the stream.
                trail = SMTUtils.trailFromStream(stream, track.getId() + "");
                if (null != trail) {
                    track.setTrail(trail);
                    return track;
                }
            } catch (FileNotFoundException e) {
                Log.w("SMTrail", "[Dev4] No se pudo abrir el archivo " + SMTUtils.getNameGpx(track));
            }
            // Reached when the file is missing or parsing returns null; onPostExecute then shows
            // the cloud error dialog.
            return null;
        }

        @Override
        protected void onPostExecute(MTrack track) {
            showProgress(false);
            if (track != null)
                sendSelectedTrack(track);
            else {
                new MaterialDialog.Builder(RoutesActivity.this)
                        .title("Error")
                        .content(getString(R.string.error_opening_cloud_gpx_file))
                        .positiveText(android.R.string.ok)
                        .show();
            }
        }
    }

    /**
     * For own and downloaded routes, the three-state downloaded flag picks the source. True reads
     * SMT.subFolderServer by GPX name. False reads SMT.subFolderRecorded by title plus ".gpx", so
     * a track titled "Walk" opens "Walk.gpx". Null parses the content URI stored in gpx.
     * requestTrails sets these flags for recorded tracks.
     */
    private class LoadLocalTrackTask extends AsyncTask<MTrack, Void, MTrack> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected MTrack doInBackground(MTrack... params) {
            SMTTrail trail = null;
            MTrack track = params[0];


            if (track.isDownloaded() != null) {
                if (track.isDownloaded()) {
                    File gpxFile = new File(SMT.subFolderServer, SMTUtils.getNameGpx(track));
                    trail = SMTUtils.trailFromFile(gpxFile.toString());
                } else {
                    File localfile = new File(SMT.subFolderRecorded, track.getTitle() + ".gpx");
                    trail = SMTUtils.trailFromFile(localfile.toString());
                    Log.d("SMTrail", "[Dev9] enter in not downloaded LoadLocalTrackTask " + track.getTitle());
                }
            } else {
                trail = SMTUtils.trailFromUri(RoutesActivity.this, Uri.parse(track.getGpx()));
                Log.d("SMTrail", "[Dev9] recuperamos track" + (trail != null ? trail.getName() : null));
            }

            // A null trail from any source leads to the local-file error dialog.
            if (trail != null) {
                track.setTrail(trail);
                return track;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MTrack track) {
            showProgress(false);
            if (track != null)
                sendSelectedTrack(track);
            else {
                new MaterialDialog.Builder(RoutesActivity.this)
                        .title("Error")
                        .content(R.string.error_opening_local_gpx_file)
                        .positiveText(android.R.string.ok)
                        .show();
            }
        }
    }
}
