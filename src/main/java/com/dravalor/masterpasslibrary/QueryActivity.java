package com.dravalor.masterpasslibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import java.io.IOException;
import java.net.URLEncoder;

import app.core.AppHelper;
import app.core.LoadingDialog;
import app.payment.error.SessionExpiredException;
import app.proto.PaymentProto;

/**
 * Looks up a payment code (scanned, typed, pushed, from a menu, a shortcut or the install
 * referrer) with the method it came by, then opens the answer: VasActivity for products that need
 * input, else the product dialog. A code the backend does not know shows the backend's message.
 */
public class QueryActivity extends AppCompatActivity {

    /**
     * Lookup code of the product that shows the system state (drawer item system_state).
     */
    public static String switchCode = "SYSTEMSTATE";

    private String code;
    private String method;
    private String vasImageUrl;
    private String callbackUrl;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LookupTask goes through HomeActivity.sessionData, so both are set up here when either is
        // missing.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        code = getIntent().getStringExtra("code");
        method = getIntent().getStringExtra("method");
        // The system-state item sends no method; the request field cannot be null.
        if (method == null) {
            method = "";
        }
        vasImageUrl = getIntent().getStringExtra("vasImageUrl");
        callbackUrl = getIntent().getStringExtra("callbackUrl");

        new LookupTask().execute();
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Not cancelable, and OK always closes the screen, so it never stays open
                        // without a result.
                        QueryActivity.this.finish();
                    }
                }).setCancelable(false).show();
    }

    private class LookupTask extends AsyncTask<Void, Void, PaymentProto.LookupResponse> {

        private Exception error;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(QueryActivity.this);
            loadingDialog.showLoading(getString(R.string.please_wait_), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
        }

        @Override
        protected PaymentProto.LookupResponse doInBackground(Void... params) {
            try {
                // The code is URL-encoded before sending. A missing code makes encode throw, which
                // ends in the generic network message.
                return HomeActivity.sessionData.queryLookup(URLEncoder.encode(code, "UTF-8"), method);
            } catch (Exception exception) {
                error = exception;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.LookupResponse settings) {
            // Dismissed before the alive check, so the dialog closes even when the activity is
            // gone.
            loadingDialog.dismissDialog();

            if (!AppHelper.isActivityAlive(QueryActivity.this))
                return;

            if (error instanceof SessionExpiredException || error instanceof IOException) {
                // Only expiry and I/O failures offer a retry, each time with a new task, since an
                // AsyncTask runs once.
                AppHelper.showRetryDialog(QueryActivity.this, new LookupTask(), true);
                return;
            }
            // Any other error lands here, because doInBackground then returned null.
            if (settings == null) {
                showMessage(getString(R.string.network_error));
                return;
            }
            // No detail means the backend does not know the code, and its name carries the
            // message.
            if (!settings.hasFirstDetail()) {
                showMessage(settings.getName());
                return;
            }

            ResponseBean product = AppHelper.buildResponse(settings.getFirstDetail());
            // A referrer's return URL: PinActivity sends the browser there after the purchase.
            if (callbackUrl != null) {
                product.setCallbackUrl(callbackUrl);
            }

            Intent intent;
            // A product with an input type needs the VAS screen to collect that input first.
            if (product.getVasInputType() != null) {
                intent = new Intent(QueryActivity.this, VasActivity.class);
            } else {
                intent = new Intent(QueryActivity.this, ProductDialogActivity.class);
            }
            intent.putExtra("product", product);
            intent.putExtra("vasImageUrl", vasImageUrl);
            startActivity(intent);
            // Closed so that back from the product skips this lookup screen.
            finish();
        }
    }
}
