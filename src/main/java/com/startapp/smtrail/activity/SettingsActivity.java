/*
 * Main settings menu. onCreateView inflates the layout, wires each row to onClick and binds a GNSS
 * mock switch to a stored preference. Clicks open the settings sub-screens or the tutorial,
 * confirm logout, share live tracking, or pick a Bluetooth GNSS device. Sharing tracking needs the
 * GET_ACCOUNTS permission and the first app account's cached token. It calls the sharePos API and
 * offers the returned invite through a share chooser. The device picker's result is saved to
 * preferences and handed to GNSSBluetoothManager to start receiving positions.
 */
package com.startapp.smtrail.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTAccountHelper;
import com.startapp.smtrail.api.Api;
import com.startapp.smtrail.popup.ConfirmationPopup;
import com.startapp.smtrail.showcase.Page_0;
import com.startapp.smtrail.sync.SMTSyncAuthenticator;
import com.startapp.smtrail.utils.SpeakerManager;

import es.zalrolia.gnss.bt.device.AndroidUtils;
import es.zalrolia.gnss.bt.device.GNSSBluetoothManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends SMTActivity implements View.OnClickListener {
    /**
     * This screen's own speaker, separate from the private one in SMTActivity; it is null until
     * onCreateView runs.
     */
    private SpeakerManager spm;
    public AccessibilityManager amanager;
    private boolean checkVoiceLabelsEnabled;

    private LinearLayout general;
    private LinearLayout navigation;
    private LinearLayout sounds;
    private LinearLayout notifications;
    private TextView logout;
    private ImageView close;
    private SharedPreferences prefs;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Matched in onRequestPermissionsResult to resume sharing after the user answers.
     */
    private static final int REQUEST_ACCOUNTS_PERMISSION = 5;

    private LinearLayout tutorial;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        // Speaker init
        spm = new SpeakerManager(this);

        general = findViewById(R.id.general);
        navigation = findViewById(R.id.navigation);
        sounds = findViewById(R.id.sounds);
        notifications = findViewById(R.id.notifications);
        navigation = findViewById(R.id.navigation);
        tutorial = findViewById(R.id.tutorial);
        logout = findViewById(R.id.logout);
        close = findViewById(R.id.activity_settings_notifications_back_button);
        mGoogleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN);

        general.setOnClickListener(this::onClick);
        navigation.setOnClickListener(this::onClick);
        sounds.setOnClickListener(this::onClick);
        notifications.setOnClickListener(this::onClick);
        navigation.setOnClickListener(this::onClick);
        tutorial.setOnClickListener(this::onClick);
        findViewById(R.id.share_tracking).setOnClickListener(this::onClick);
        findViewById(R.id.gnss_device).setOnClickListener(this::onClick);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The switch starts from the stored flag, which defaults to false, and each toggle is
        // written back with apply. onActivityResult reads the same key when a device is picked.
        Switch mock = findViewById(R.id.gnss_mock);
        mock.setChecked(prefs.getBoolean(getString(R.string.prefs_gnss_bt_mock_enabled), false));
        mock.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean(getString(R.string.prefs_gnss_bt_mock_enabled), checked).apply());

        logout.setOnClickListener(this::onClick);
        close.setOnClickListener(this::onClick);
    }

    @Override
    public void onResume() {
        super.onResume();

        // spm is null until onAllReady has built the views, so a resume before then announces
        // nothing.
        if (spm != null) {
            // QUEUE_ADD queues the screen title after any speech already playing rather than
            // cutting it off.
            spm.playSMSwithTTS(this.getString(R.string.action_settings), TextToSpeech.QUEUE_ADD);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.general:
                startActivity(new Intent(this, SettingsGeneralActivity.class));
                break;
            case R.id.navigation:
                startActivity(new Intent(this, SettingsNavigationActivity.class));
                break;
            case R.id.sounds:
                startActivity(new Intent(this, SettingsSoundsActivity.class));
                break;
            case R.id.notifications:
                startActivity(new Intent(this, SettingsNotificationsActivity.class));
                break;
            case R.id.logout:
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                // Any popup still shown under the same tag is removed in the same transaction, so
                // two logout questions never stack.
                Fragment prev = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                if (prev != null)
                    ft.remove(prev);
                ft.addToBackStack(null);

                final ConfirmationPopup confirmationPopup = new ConfirmationPopup();
                confirmationPopup.setQuestion(getString(R.string.r_logout_question));

                confirmationPopup.setConfirmationInterface(new ConfirmationPopup.ConfirmationInterface() {
                    @Override
                    public void yesSelected() {
                        // On yes the steps run in order: close the popup, log the account out,
                        // purge storage, sign out of Google, then close settings.
                        confirmationPopup.dismiss();
                        SMTAccountHelper.logout(SettingsActivity.this);
                        SMT.storage.purge(9);
                        signOut();
                        finish();
                    }

                    @Override
                    public void noSelected() {

                    }
                });
                confirmationPopup.show(ft, getString(R.string.popup_bundle));
                break;
            case R.id.activity_settings_notifications_back_button:
                finish();
                break;
            case R.id.tutorial:
                startActivity(new Intent(this, Page_0.class));
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;
            case R.id.share_tracking:
                shareTracking();
                break;
            case R.id.gnss_device:
                // The picker answers in onActivityResult, case 3.
                startActivityForResult(new Intent(this, SettingsBluetoothActivity.class), 3);
                break;
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the request
     * and returns false, and the flow picks up again in onRequestPermissionsResult.
     */
    private boolean checkAccountsPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Requesting the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    REQUEST_ACCOUNTS_PERMISSION);
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCOUNTS_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    Log.d("SMTrail", "Accounts permission granted");
                    // Calls shareTracking again; its permission check now passes, so it goes on to
                    // the API call.
                    shareTracking();
                } else {
                    // permission denied, boo!
                    Log.d("SMTrail", "Accounts permission NOT granted");
                    new MaterialDialog.Builder(this)
                            .title(R.string.error)
                            .content(R.string.need_perm)
                            .positiveText(android.R.string.ok)
                            .show();
                }
                return;
            }
        }
    }

    /**
     * Returns false when permission is still pending or no account of the app's type exists. It
     * returns true once the request is queued, not when sharing succeeds.
     */
    private boolean shareTracking() {
        AccountManager manager = AccountManager.get(this);

        if (!checkAccountsPermissions()) return false;
        Account[] accounts = manager.getAccountsByType(getString(R.string.account_type));
        if (accounts.length <= 0) {
            Toast.makeText(this, R.string.traching_invite_error, Toast.LENGTH_LONG).show();
            return false;
        }
        // With several accounts of this type, the first one returned is used.
        final Account account = accounts[0];
        // peekAuthToken reads only the cached token and never prompts the user.
        String accessToken = manager.peekAuthToken(account, SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE);

        Call<String> call;
        call = Api.service.sharePos("Bearer " + accessToken);
        // enqueue runs the call asynchronously; the callbacks arrive later, possibly after this
        // screen has closed.
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    String appName = SettingsActivity.this.getResources().getString(R.string.app_name);
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND).setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tracking_invite_subject, appName));
                    // The invite text embeds an address built from a fixed base followed by the
                    // string body the server returned.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.tracking_invite_text, appName, "http://admin.tracking.example/invite/" + response.body()));
                    startActivity(Intent.createChooser(intent, getString(R.string.tracking_invite_settings)));
                } else {
                    Toast.makeText(getApplicationContext(), R.string.traching_invite_error, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call call, Throwable t) {
                Toast.makeText(getApplicationContext(), R.string.traching_invite_error, Toast.LENGTH_LONG).show();
            }
        });
        return true;
    }

    /**
     * The Google sign-out result is not checked; the listener is empty.
     */
    private void signOut() {
        if (mGoogleSignInClient != null)
            mGoogleSignInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                        }
                    });

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Any result other than RESULT_OK, including a cancelled picker, returns before the
        // switch, so the superclass does not see those results.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case 3:
                // The picker returns the device and its service UUID as extras. If either is
                // missing, nothing is saved or started.
                BluetoothDevice device = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                ParcelUuid serviceUuid = data.getParcelableExtra(BluetoothDevice.EXTRA_UUID);
                if (device == null || serviceUuid == null)
                    break;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                boolean mockEnabled = prefs.getBoolean(getString(R.string.prefs_gnss_bt_mock_enabled), false);
                // When mock mode is on but the system's mock location setting does not allow this
                // app, it stops with a toast before saving, so the previous device stays stored.
                if (mockEnabled && !AndroidUtils.isMockSettingsON(SettingsActivity.this)) {
                    Toast.makeText(SettingsActivity.this, "Please, enable mock location settings for this application", Toast.LENGTH_LONG).show();
                    return;
                }

                // Stored under the last-device keys as the UUID string, MAC address and device
                // name.
                prefs.edit()
                        .putString(getString(R.string.prefs_last_device_uuid), serviceUuid.getUuid().toString())
                        .putString(getString(R.string.prefs_last_device_address), device.getAddress())
                        .putString(getString(R.string.prefs_last_device_name), device.getName())
                        .apply();
                // Starts the connection using the UUID the picker returned, not the one read back
                // from preferences.
                GNSSBluetoothManager.getInstance().start(this, device, serviceUuid.getUuid());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
