/*
 * Shows the app name and the installed version name, which is read from the package manager, on a
 * settings sub-screen whose back button closes it.
 */
package com.startapp.smtrail.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.smtrail.R;

/**
 * Settings sub-screen that shows the app's name and version.
 */
public class AboutActivity extends SMTActivity implements View.OnClickListener {

    private ImageView back;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        // The lookup is for this app's own package; if it throws, the error is only printed and
        // the version text keeps whatever the layout gives it.
        try {
            ((TextView) findViewById(R.id.about_version)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // AddRouteActivity and SettingsBluetoothActivity use this same back button id in their
        // layouts.
        back = findViewById(R.id.activity_settings_notifications_back_button);
        back.setOnClickListener(this::onClick);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_settings_notifications_back_button) {
            finish();
        }
    }
}
