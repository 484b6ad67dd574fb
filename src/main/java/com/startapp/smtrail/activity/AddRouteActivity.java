package com.startapp.smtrail.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.core.SMTTrail;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.utils.SMTUtils;

import java.util.Collections;

/**
 * Adds a route of the user's own: either recorded on the map, or a GPX file picked with the
 * system picker and kept by its content URI, which the routes list opens again from that URI.
 */
public class AddRouteActivity extends SMTActivity implements View.OnClickListener {

    /**
     * Used only to match the picker's result in onActivityResult.
     */
    private static final int IMPORT_ROUTE_REQUEST_CODE = 1112;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_route);

        findViewById(R.id.add_route_record).setOnClickListener(this::onClick);
        findViewById(R.id.add_route_import).setOnClickListener(this::onClick);
        findViewById(R.id.activity_settings_notifications_back_button).setOnClickListener(this::onClick);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_route_record:
                // The map saves the recording through EditRouteActivity; the routes list shows
                // it when it resumes.
                Intent intent = new Intent(this, MapActivity.class);
                intent.putExtra("record_route", true);
                startActivity(intent);
                // Finished so that going back from the map skips this chooser.
                finish();
                break;
            case R.id.add_route_import:
                // OPEN_DOCUMENT, unlike GET_CONTENT, gives a URI whose read grant can be kept, so
                // the route still opens after a restart.
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any type is accepted; whether the file is a route is decided by parsing it in
                // trailFromUri.
                intent.setType("*/*");
                startActivityForResult(intent, IMPORT_ROUTE_REQUEST_CODE);
                break;
            case R.id.activity_settings_notifications_back_button:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result with no URI does nothing.
        if (requestCode != IMPORT_ROUTE_REQUEST_CODE || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;

        Uri uri = data.getData();
        try {
            // If the provider refuses a persistable grant, the route is still saved, but it opens
            // only while the temporary grant lasts.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Null when the file cannot be read as a trail.
        SMTTrail trail = SMTUtils.trailFromUri(this, uri);
        if (trail == null) {
            new MaterialDialog.Builder(this)
                    .title("Error")
                    .content(R.string.error_opening_local_gpx_file)
                    .positiveText(android.R.string.ok)
                    .show();
            return;
        }

        String title = trail.getName();
        // The fallback can be a document id rather than a file name.
        if (TextUtils.isEmpty(title))
            title = uri.getLastPathSegment();

        // Zone -2 marks the user's own routes; the gpx column holds the content URI, and no
        // server id is put, so the row gets a new one.
        MTrack track = new MTrack(-1, title, getString(R.string.save_gpx_description, getString(R.string.app_name)),
                uri.toString(), -2, (int) trail.getDistance(), null, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, -1);
        // The distance was truncated to whole units above, so 1234.9 is stored as 1234.
        SMT.storage.saveLocalTracks(Collections.singletonList(track));
        finish();
    }
}
