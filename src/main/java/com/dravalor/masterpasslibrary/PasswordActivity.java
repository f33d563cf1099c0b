/*
 * Collects a new password twice, checks it on the device, then sends it to the session on a
 * background task while a non-cancelable dialog covers the screen. createPassword is the layout's
 * click handler and the only place CreatePasswordTask starts. The task reads
 * HomeActivity.sessionData, so onCreate first rebuilds the app state when that session or the
 * gateway is missing. On success the task records the new state and hands off to ProfileTask; on
 * failure it marks the password field, and an expired session offers a retry with the same
 * password.
 */
package com.dravalor.masterpasslibrary;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.tasks.ProfileTask;

import app.core.AppHelper;
import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;
import app.proto.PaymentProto;
import app.storage.CardDatabase;

/**
 * Creates the profile password (at least 6 characters, typed twice). Once the server stores it,
 * the profile counts as having a password (config 6), the user counts as authenticated and the
 * profile is loaded.
 */
public class PasswordActivity extends AppCompatActivity {

    /**
     * Compared with String.length(), which counts UTF-16 code units: "abc12" (5) is rejected and
     * "abc123" (6) passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private EditText passwordInput;
    private EditText confirmInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        ((TextView) findViewById(R.id.titleToolbar)).setText(R.string.create_password_title);

        // Both are static, and the background task dereferences HomeActivity.sessionData, so they
        // must be set before createPassword can run.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null)
            AppHelper.initApp(this);

        passwordInput = (EditText) findViewById(R.id.password);
        confirmInput = (EditText) findViewById(R.id.confirmPassword);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void createPassword(View v) {
        String password = passwordInput.getText().toString();
        // Length is checked before the match, so a short password reports only the length error
        // even when the two fields also differ.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            passwordInput.setError(getString(R.string.password_too_short));
            passwordInput.requestFocus();
            return;
        }
        // An exact, case-sensitive comparison: "Secret1" against "secret1" fails, and the error
        // goes on the confirm field.
        if (!password.equals(confirmInput.getText().toString())) {
            confirmInput.setError(getString(R.string.password_mismatch));
            confirmInput.requestFocus();
            return;
        }
        AppHelper.hideKeyboard(this);
        // Each tap builds a fresh task, and the non-cancelable dialog from onPreExecute covers the
        // screen until that task ends.
        new CreatePasswordTask(password).execute();
    }

    class CreatePasswordTask extends AsyncTask<Void, Void, PaymentProto.Tag> {
        private final String password;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground. It stays null when the call returned normally.
         */
        private Exception error;
        private AlertDialog progressDialog;

        CreatePasswordTask(String password) {
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlertDialog.Builder builder = new AlertDialog.Builder(PasswordActivity.this, R.style.AppCompatAlertDialogStyle);
            builder.setView(R.layout.loading_dialog);
            builder.setTitle(getString(R.string.create_password_title));
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        }

        @Override
        protected PaymentProto.Tag doInBackground(Void... voids) {
            try {
                // Only these four exception types are caught; on any of them the result is null
                // and error holds the cause.
                return HomeActivity.sessionData.createPassword(password);
            } catch (SessionExpiredException | NetworkException | ServerException | ApiException e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.Tag result) {
            // Returns before touching the dialog or views once the activity is gone, so nothing is
            // shown on a dead window.
            if (!AppHelper.isActivityAlive(PasswordActivity.this))
                return;
            // A failed dismiss is only logged, so the result handling below still runs.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (error instanceof SessionExpiredException) {
                // An AsyncTask runs only once, so the retry gets a new task carrying the same
                // password.
                AppHelper.showRetryPrompt(PasswordActivity.this, new CreatePasswordTask(password));
                return;
            }
            // A null result, which comes from any caught failure other than session expiry, and a
            // non-SUCCESS status both land in the else branch.
            if (result != null && result.getStatus() == PaymentProto.Tag.Status.SUCCESS) {
                CardDatabase.setConfigValue(6, 1);
                AppHelper.saveBoolean(PasswordActivity.this, "authed", true);
                // Starts the profile load with this activity as its context.
                new ProfileTask(PasswordActivity.this, null, 0).execute();
            } else {
                passwordInput.setError(getString(R.string.password_not_created));
                passwordInput.requestFocus();
            }
        }
    }
}
