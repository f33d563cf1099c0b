/*
 * Takes the typed password, checks it with the server through HomeActivity.sessionData on a
 * background task, and acts on the returned status. validatePassword refuses an empty field and
 * starts ValidatePasswordTask, which shows a dialog, calls validatePassword off the main thread
 * and, back on it, offers a retry on an expired session, starts ProfileTask on success, or sets an
 * error on the field. onCreate calls AppHelper.initApp when the gateway or session is missing,
 * before any click can start the task.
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

/**
 * Asks for the profile password. A password the server accepts marks the user authenticated and
 * loads the profile on the tab of the "profile_tab" extra (0 contact, 1 billing, 2 shipping).
 */
public class EnterPasswordActivity extends AppCompatActivity {

    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        ((TextView) findViewById(R.id.titleToolbar)).setText(R.string.enter_password_title);

        if (AppHelper.gateway == null || HomeActivity.sessionData == null)
            AppHelper.initApp(this);

        passwordInput = (EditText) findViewById(R.id.password);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void validatePassword(View v) {
        String password = passwordInput.getText().toString();
        // Only a truly empty field is refused; a password of spaces is sent as typed, untrimmed.
        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.password_required));
            passwordInput.requestFocus();
            return;
        }
        AppHelper.hideKeyboard(this);
        new ValidatePasswordTask(password).execute();
    }

    /**
     * error holds an exception from the background call for onPostExecute; a retry needs a new
     * task because an AsyncTask instance runs only once.
     */
    class ValidatePasswordTask extends AsyncTask<Void, Void, PaymentProto.Tag> {
        private final String password;
        private Exception error;
        private AlertDialog progressDialog;

        ValidatePasswordTask(String password) {
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlertDialog.Builder builder = new AlertDialog.Builder(EnterPasswordActivity.this, R.style.AppCompatAlertDialogStyle);
            builder.setView(R.layout.loading_dialog);
            builder.setTitle(getString(R.string.enter_password_title));
            // Not cancelable, so the user cannot dismiss it while the check runs; it closes in
            // onPostExecute.
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        }

        @Override
        protected PaymentProto.Tag doInBackground(Void... voids) {
            try {
                return HomeActivity.sessionData.validatePassword(password);
            } catch (SessionExpiredException | NetworkException | ServerException | ApiException e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.Tag result) {
            if (!AppHelper.isActivityAlive(EnterPasswordActivity.this))
                return;
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An expired session is handled first; any other caught exception has a null result
            // and falls through to the generic message.
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(EnterPasswordActivity.this, new ValidatePasswordTask(password));
                return;
            }
            if (result != null && result.getStatus() == PaymentProto.Tag.Status.SUCCESS) {
                // The "authed" flag is saved before ProfileTask starts; the tab comes from the
                // "profile_tab" extra, 0 when absent.
                AppHelper.saveBoolean(EnterPasswordActivity.this, "authed", true);
                new ProfileTask(EnterPasswordActivity.this, null, getIntent().getIntExtra("profile_tab", 0)).execute();
            } else if (result != null && result.getStatus() == PaymentProto.Tag.Status.INVALID_PASSWORD) {
                passwordInput.setError(getString(R.string.invalid_password));
                passwordInput.requestFocus();
            } else {
                passwordInput.setError(getString(R.string.password_check_failed));
                passwordInput.requestFocus();
            }
        }
    }
}
