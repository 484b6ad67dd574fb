/*
 * Offers the actions for the point in the shared selection's provisional slots: navigate, info and
 * delete, with share, download and upload always hidden. Navigate promotes the provisional point
 * to the selected point and returns RESULT_OK, which the points list turns into a start of
 * navigation. Info opens PointInfoActivity for a result and closes this menu when that returns
 * RESULT_OK. Delete and back clear the provisional slots and finish without setting a result, so
 * the caller sees RESULT_CANCELED. The screen title is spoken on every resume and speech stops in
 * onStop.
 */
package com.startapp.smtrail.activity;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.events.StopNavigationEvent;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.caltelin.gpx.beans.Waypoint;

public class PointOptionsActivity extends AppCompatActivity implements View.OnClickListener {


    public AccessibilityManager amanager;

    private SpeakerManager spm;

    LinearLayout navigate;
    LinearLayout info;
    LinearLayout download;
    LinearLayout upload;
    LinearLayout share;
    LinearLayout delete;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

            amanager = (AccessibilityManager) this.getSystemService(ACCESSIBILITY_SERVICE );

        spm = new SpeakerManager(this);

        // The back button and every option share onClick; the title below comes from the
        // provisional point, which the caller must set before starting this screen.
        findViewById(R.id.activity_settings_notifications_back_button).setOnClickListener(this::onClick);

        ((TextView) findViewById(R.id.route_name)).setText(SMTApp.selection.getSelectedPoint_provisional().getName());
        navigate=findViewById(R.id.option_navigate);
        info=findViewById(R.id.option_info);
        upload=findViewById(R.id.option_upload);
        share=findViewById(R.id.option_share);
        delete=findViewById(R.id.option_delete);
        download=findViewById(R.id.option_download);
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
        // Runs on every resume, including the return from the info screen, so the title is spoken
        // each time.
        if (spm != null) spm.playSMSwithTTS(getString(R.string.r_options), TextToSpeech.QUEUE_ADD);




        initVisibility();
    }

    @Override
    public void onStop(){
        super.onStop();
        if(spm!=null)spm.stopSpeakerManager();

    }
    private void initVisibility(){

        // Share, download and upload are always hidden; only delete depends on the point.
        share.setVisibility(View.GONE);

        download.setVisibility(View.GONE);


        upload.setVisibility(View.GONE);

        // With no provisional Poi, delete keeps the visibility the layout gives it; otherwise it
        // shows only for the user's own point.
        if(SMTApp.selection.getSelectedPoi_provisional() == null){}
        else {
            if(SMTApp.selection.getSelectedPoi_provisional().isMine()==false){
                delete.setVisibility(View.GONE);
            }
            else delete.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_settings_notifications_back_button:
                finish();
                // finish() does not end this method, so the clearing still runs before the
                // activity goes away.
                SMTApp.selection.setSelectedPoint_provisional(null);
                SMTApp.selection.setSelectedPoi_provisional(null);

                break;
            case R.id.option_navigate: // navigate button


                sendSelectedPoint();

                break;
            case R.id.option_info: // info button

                Intent intent = new Intent(getApplicationContext(), PointInfoActivity.class);
                intent.putExtra("fromOptions",true);
                // fromOptions lets the info screen show edit and trash for the user's own point.
                startActivityForResult(intent,POINT_INFO_REQUEST_CODE);

                break;

            case R.id.option_delete: // delete button
                // Send stop navigating event
                if (SMTApp.selection.getSelectedPoint_provisional() != null && EventBus.getDefault().hasSubscriberForEvent(StopNavigationEvent.class)) {
                    // Posted only when a subscriber exists, and while the provisional point is
                    // still set, because the check reads it.
                    EventBus.getDefault().post(new StopNavigationEvent(true));
                    Log.d("SMTrail", "[Adri10] send stop event");
                }

                List<Waypoint> waypoints = new ArrayList<>();
                waypoints.add(SMTApp.selection.getSelectedPoint_provisional());
                // deleteMyPois takes a list, so the single point goes in a one-element list.
                SMT.storage.deleteMyPois(waypoints);
                SMTApp.selection.setSelectedPoint_provisional(null);
                SMTApp.selection.setSelectedPoi_provisional(null);
                SMTApp.selection.setSelectedPoint(null);

                // No result is set here, so PointsActivity gets RESULT_CANCELED and just reloads
                // its list on resume.
                finish();

                break;


        }
    }
    private void sendSelectedPoint() {
        // The provisional point becomes the selected point; the provisional Poi is left unchanged.
        SMTApp.selection.setSelectedPoint(SMTApp.selection.getSelectedPoint_provisional());
        SMTApp.selection.setSelectedPoint_provisional(null);
        // PointsActivity takes RESULT_OK for this request as the signal to start navigating.
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Copies the provisional trail's GPX file from app-private storage into SMT.subFolderServer
     * under the same name, then asks the media scanner to index the copy. A missing source file is
     * printed and nothing is written; any other failure during the copy is printed as well.
     */
    public void downloadTrack(){
        MTrack currentTrailDownload = SMTApp.selection.getSelectedTrail_provisional();

        try {
            FileInputStream fis = openFileInput(SMTUtils.getNameGpx(currentTrailDownload));
            try {
                String path = SMTUtils.getNameGpx(currentTrailDownload);

                // The buffer is sized from available() and filled by a single read call.
                byte[] bArray = new byte[fis.available()];
                fis.read(bArray);

                // create file
                File file = new File(SMT.subFolderServer, path);
                FileOutputStream outStream = new FileOutputStream(file);
                outStream.write(bArray);

                // scan file to make media available
                MediaScannerConnection.scanFile(
                        this,
                        new String[] {file.toString()},
                        null,
                        null
                );

                file.setReadable(true);
                file.setWritable(true);

            } catch (Exception e) {

                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the info screen means the point was edited or deleted, so this menu
        // closes; no result is set, so the caller sees RESULT_CANCELED.
        if(requestCode==POINT_INFO_REQUEST_CODE && resultCode==RESULT_OK){
            finish();
        }
    }

    /**
     * Request code for the info screen, checked in onActivityResult.
     */
    private final int POINT_INFO_REQUEST_CODE=3000;
}
