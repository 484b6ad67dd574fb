/*
 * Lets the user request a password-reset email: the address must match the platform email pattern
 * and a confirmation dialog must be accepted before PostEmailPass sends the request in the
 * background. The task writes the HTTP status to the activity's responseCode field, which its
 * onPostExecute reads on the UI thread to decide whether to show a success toast. The activity
 * then finishes whatever the outcome, and onDestroy cancels a task still pending.
 */
package com.startapp.smtrail.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.startapp.smtrail.R;
import com.startapp.smtrail.api.Api;
import com.startapp.smtrail.api.DefaultResponse;
import com.startapp.smtrail.api.credentials.ResetPasswordCredentials;

import retrofit2.Response;

public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText et_email_recovery_pass;

    private PostEmailPass recovPassTask;

    /**
     * Written by the worker thread and read in onPostExecute; stays 0 if the call throws, so no
     * toast is shown.
     */
    public int responseCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        et_email_recovery_pass = findViewById(R.id.et_email_recovery_pass);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_recovery_pass).setOnClickListener(this);
    }

    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_recovery_pass:

                // An invalid address shows a toast and leaves the switch without opening the
                // dialog.
                if (!isEmailValid(et_email_recovery_pass.getText().toString())) {
                    Toast.makeText(this, getString(R.string.r_invalid_email), Toast.LENGTH_SHORT).show();
                    break;
                }

                new MaterialDialog.Builder(this)
                        .title(R.string.dialog_confirm_title)
                        .content(R.string.dialog_confirm_text)
                        .positiveText(android.R.string.ok)
                        .onPositive(((dialog, which) -> {

                            // Read again when OK is tapped, so edits made while the dialog is open
                            // are used.
                            String email = et_email_recovery_pass.getText().toString();

                            // Kept in a field so onDestroy can cancel it.
                            recovPassTask = new PostEmailPass(email);
                            recovPassTask.execute();

                        }))
                        .show();

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onPostExecute, and the finish call inside it, from running after the
        // activity is destroyed.
        if ( recovPassTask != null && !recovPassTask.isCancelled() ) {
            recovPassTask.cancel(true);
        }
        super.onDestroy();
    }

    private class PostEmailPass extends AsyncTask<Void, Void, Intent> {

        private String email;

        public PostEmailPass(String email) {
            this.email = email;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        protected Intent doInBackground(Void... params) {

            // Always returned empty; the outcome travels through responseCode instead.
            Intent res = new Intent();

            try {
                Response<DefaultResponse> response = Api.service.resetPassword(new ResetPasswordCredentials(email)).execute();
                responseCode = response.code();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent) {
            super.onPostExecute(intent);

            // The confirmation toast appears only when the server took the request.
            if (responseCode / 100 == 2) {
                // Integer division turns 200 to 299 into 2, so 204 shows the toast while 404 gives
                // 4 and does not.
                Toast.makeText(getApplicationContext(), R.string.tx_recovery_pass_response_ok, Toast.LENGTH_LONG).show();
            }

            // Finishes whether or not the request succeeded, so a failure shows no message.
            finish();
        }

    }
}
