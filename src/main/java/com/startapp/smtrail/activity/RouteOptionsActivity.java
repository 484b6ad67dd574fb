/*
 * Shows the actions for the trail stored as the provisional selection in SMTApp.selection, and on
 * leaving either turns it into the selected track or clears it. onCreate wires every option row to
 * onClick. onResume speaks the screen title and decides which rows show, and onStop stops the
 * speech. Navigate ends with RESULT_OK, which RoutesActivity turns into a start-navigating result.
 * Download copies the GPX that RoutesActivity cached in the app's private files into
 * SMT.subFolderServer and marks the track as downloaded.
 */
package com.startapp.smtrail.activity;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RouteOptionsActivity extends AppCompatActivity implements View.OnClickListener{

    LinearLayout navigate;
    LinearLayout info;
    LinearLayout upload;
    LinearLayout share;
    LinearLayout delete;
    LinearLayout download;
    private SpeakerManager spm;
    public AccessibilityManager amanager;
    /**
     * Request code for RouteInfoActivity; only a RESULT_OK coming back with this code also closes
     * this screen.
     */
    private final int ROUTE_OPTION_REQUEST_CODE = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        amanager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        spm = new SpeakerManager(this);

        TextView text = findViewById(R.id.route_name);
        // Precondition: the caller must set the provisional trail before starting this activity,
        // or getTitle is called on null and throws a NullPointerException.
        text.setText(SMTApp.selection.getSelectedTrail_provisional().getTitle());

        findViewById(R.id.activity_settings_notifications_back_button).setOnClickListener(this::onClick);

        navigate = findViewById(R.id.option_navigate);
        info = findViewById(R.id.option_info);
        upload = findViewById(R.id.option_upload);
        share = findViewById(R.id.option_share);
        delete = findViewById(R.id.option_delete);
        download = findViewById(R.id.option_download);

        navigate.setOnClickListener(this::onClick);
        info.setOnClickListener(this::onClick);
        upload.setOnClickListener(this::onClick);
        share.setOnClickListener(this::onClick);
        delete.setOnClickListener(this::onClick);
        download.setOnClickListener(this::onClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(spm != null){
            spm.playSMSwithTTS(getString(R.string.r_options), TextToSpeech.QUEUE_ADD);
        }
        // Recomputed on every resume because the trail's flags can change while this screen is
        // open, for example after a download.
        initVisibility();
    }

    @Override
    public void onStop(){
        super.onStop();
        if(spm != null){
            spm.stopSpeakerManager();
        }
    }

    private void initVisibility(){
        // The checks run in order and the downloaded check runs last, so it wins. A track that is
        // not mine but is downloaded shows delete and hides share and download.
        // Boolean.TRUE.equals treats a null flag as not downloaded.
        if(!SMTApp.selection.getSelectedTrail_provisional().isMine()){
            share.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
            download.setVisibility(View.VISIBLE);
        }
        if(SMTApp.selection.getSelectedTrail_provisional().isMine()){
            share.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            download.setVisibility(View.GONE);
        }
        if(Boolean.TRUE.equals(SMTApp.selection.getSelectedTrail_provisional().isDownloaded())){
            share.setVisibility(View.GONE);
            delete.setVisibility(View.VISIBLE);
            download.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_settings_notifications_back_button:
                // Clears the provisional trail so no stale selection is left once this screen
                // closes.
                SMTApp.selection.setSelectedTrail_provisional(null);
                finish();
                break;
            case R.id.option_navigate:
                sendSelectedTrack();
                break;
            case R.id.option_info:
                Intent info = new Intent(getApplicationContext(), RouteInfoActivity.class);
                info.putExtra("fromOptions", true);
                startActivityForResult(info, ROUTE_OPTION_REQUEST_CODE);
                break;
            case R.id.option_upload:
                break;
            case R.id.option_share:
                SMTUtils.shareTrack(SMTApp.selection.getSelectedTrail_provisional(), this);
                break;
            case R.id.option_delete:
                // The track is deleted and the selection cleared before finishing; RoutesActivity
                // reloads its list in onResume.
                SMTUtils.deleteGPXinStorage(SMTApp.selection.getSelectedTrail_provisional(), this);
                SMTApp.selection.setSelectedTrail_provisional(null);
                finish();
                break;
            case R.id.option_download:
                downloadTrack();
                // The button hides only if downloadTrack reached setIs_downloaded(true); if the
                // copy failed, the flag is unchanged and the button stays.
                initVisibility();//hide download button
                break;
        }
    }

    private void sendSelectedTrack(){
        // Moves the provisional trail into the selected track; RESULT_OK tells RoutesActivity to
        // finish with its NAVIGATING extra.
        SMTApp.selection.setSelectedTrack(SMTApp.selection.getSelectedTrail_provisional());
        SMTApp.selection.setSelectedTrail_provisional(null);
        setResult(RESULT_OK);
        finish();
    }

    public void downloadTrack(){
        MTrack track = SMTApp.selection.getSelectedTrail_provisional();
        // Reads the copy that LoadTrackTask's gpxToFile saved in private storage. If it is
        // missing, openFileInput throws FileNotFoundException, the outer catch logs it, no toast
        // is shown and the flag stays false.
        try (FileInputStream fis_local = openFileInput(SMTUtils.getNameGpx(track))) {

            try {
                // The buffer size comes from available(), and the file is read in a single read
                // call.
                int sizeGpx = fis_local.available();
                String sFile = SMTUtils.getNameGpx(track);
                byte[] bytelocal = new byte[sizeGpx];
                fis_local.read(bytelocal);

                File routefile = new File(SMT.subFolderServer, sFile);
                try (FileOutputStream outs = new FileOutputStream(routefile)) {
                    outs.write(bytelocal);
                }

                MediaScannerConnection.scanFile(this, new String[] { routefile.toString() }, null, null);
                routefile.setReadable(true);
                routefile.setWritable(true);
                Toast.makeText(this, R.string.r_downloaded_route,Toast.LENGTH_LONG).show();
                // Set only after the write succeeds; from then on RoutesActivity loads this track
                // from SMT.subFolderServer instead of the network.
                track.setIs_downloaded(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RouteInfoActivity returns OK, so this screen closes as well.
        if (requestCode == ROUTE_OPTION_REQUEST_CODE &&
                resultCode == RESULT_OK) {
            finish();
        }
    }
}
