/*
 * Runs a payment request that arrives from another app, from a deep link or from an NFC tag. Once
 * the phone-state permission is granted, onResume parses the launching intent into a code, a flow
 * type and a return URL, then starts RegistrationCheckTask to refresh the session. The outcome of
 * that refresh decides the next step: hand off to registration, offer a retry, show the updated
 * terms, or run ProductLoadTask. ProductLoadTask looks up the code and opens ProductDialogActivity
 * with the result. The code, intentData, action and mobileFlow fields and the loading dialog are
 * shared by parsing, both tasks and finishWithResult, so parseIntent must run before any of them.
 */
package com.dravalor.masterpasslibrary;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;
import com.dravalor.masterpasslibrary.tasks.AcceptTermsTask;

import app.core.AppHelper;
import app.core.ClientException;
import app.home.ConfirmDialog;
import app.proto.PaymentProto;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;

import app.payment.error.ApiException;
import app.payment.error.DeviceIdException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;

public class App2AppActivity extends AppCompatActivity {

    /**
     * Static reference to the activity, set only at the end of a parse that did not return early,
     * so it outlives this instance.
     */
    public static App2AppActivity current;
    /**
     * Becomes true only when parseIntent reaches its end, and is reset to false by
     * finishWithResult.
     */
    public boolean parsed = false;
    /**
     * True for the NFC and VIEW actions; it picks the lookup source label and whether
     * finishWithResult answers through the return URL or through setResult.
     */
    public boolean mobileFlow = false;
    private String code;
    private Uri intentData;
    private String action;
    /**
     * The "INVALID" sentinel means there is no usable return URL; finishWithResult then just
     * finishes in the mobile flow.
     */
    public static String returnUrl = "INVALID";
    /**
     * Cleared whenever the intent is rejected; onResume starts the registration check only while
     * this is still true.
     */
    private boolean valid = true;
    /**
     * Non-cancelable loading dialog created in parseIntent; finishWithResult and both tasks
     * dismiss it, so they rely on parseIntent having created it.
     */
    private AlertDialog dialog;
    private final Activity activity = this;
    /**
     * Read from the launching intent and passed on unchanged to ProductDialogActivity.
     */
    private boolean addCardOnRegister = false;

    /**
     * Shown when the session refresh reports an expired session. Retry starts a new
     * RegistrationCheckTask, because an AsyncTask instance can execute only once. Cancel reports a
     * cancelled, non-failed result.
     */
    private void showNetworkErrorDialog(Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        new App2AppActivity.RegistrationCheckTask().execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finishWithResult(true, false, null);
                        break;
                }
            }
        };

        builder.setTitle(context.getString(R.string.network_error))
                .setMessage(context.getString(R.string.could_not_send))
                .setPositiveButton(context.getString(R.string.retry), listener)
                .setNegativeButton(context.getString(R.string.cancel), listener)
                .show();
    }


    /**
     * Shows the server's message above a WebView of the terms page. Accept starts AcceptTermsTask
     * and Close finishes without a result; the dialog is non-cancelable, so one of the two buttons
     * must be pressed.
     */
    private void showTermsDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);

        WebView wv = new WebView(activity);
        wv.loadUrl(activity.getString(R.string.terms_url));
        wv.getSettings().setJavaScriptEnabled(true);
        // Keeps every link inside this WebView instead of handing it to another app.
        wv.setWebViewClient(new WebViewClient(){
            ProgressDialog pd = null;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (pd.isShowing()) {
                        pd.dismiss();
                        pd = null;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only the first page start creates a dialog; later starts reuse it until a page
                // finishes.
                if (pd == null) {
                    pd = new ProgressDialog(activity);
                    pd.setMessage("Loading...");
                    pd.show();
                }
            }
        });

        LinearLayout termsLayout = new LinearLayout(activity);
        TextView textView = new TextView(activity);

        termsLayout.setOrientation(LinearLayout.VERTICAL);

        textView.setText(message);

        termsLayout.addView(textView);
        termsLayout.addView(wv);

        builder.setView(termsLayout);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        new AcceptTermsTask(activity).execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        activity.finish();
                        break;
                }
            }
        };

        // Any failure while building or showing the dialog is logged rather than thrown.
        try {
            builder.setTitle("T&C's Updated")
                    .setCancelable(false)
                    .setPositiveButton("Accept", listener)
                    .setNegativeButton("Close", listener)
                    .show();
        } catch (Exception exception){
            Log.e("MMSA", Objects.requireNonNull(exception.getMessage()));
        }

    }

    /**
     * Its only button is the negative OK button, which finishes the activity without setting a
     * result.
     */
    private void showInvalidDataDialog(Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        App2AppActivity.this.finish();
                        break;
                }
            }
        };

        builder.setTitle(context.getString(R.string.app_name))
                .setMessage("Invalid data Supplied")
                .setNegativeButton(context.getString(R.string.ok), listener)
                .show();
    }

    /**
     * Used for lookup errors. The message is the lookup's name text, and OK finishes the activity.
     */
    private void showErrorDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message)
                .setTitle(null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App2AppActivity.this.finish();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Fills code, intentData, action, returnUrl and mobileFlow from the launching intent. Every
     * rejected case clears valid and shows the invalid-data dialog, while the loading dialog stays
     * up.
     */
    private void parseIntent(){

        try {
            addCardOnRegister = getIntent().getBooleanExtra("add_card_on_register", false);

            AppHelper.initApp(this);

            // The loading dialog is built before any validation, so the dialog field is already
            // set when a task or finishWithResult later dismisses it.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            dialogBuilder.setView(R.layout.loading_dialog);
            dialog = dialogBuilder.create();
            dialog.setMessage(getString(R.string.please_wait_));
            dialog.setCancelable(false);
            dialog.show();

            intentData = getIntent().getData();

            action = getIntent().getAction();

            // An intent without an action cannot be routed to a flow, so it is rejected.
            if (action == null) {
                valid = false;
                showInvalidDataDialog(App2AppActivity.this);
                return;
            }

            switch (action) {
                // Explicit app-to-app call: the code comes from a string extra, and the result
                // later goes back through setResult.
                case "com.dravalor.android.Purchase":

                    code = getIntent().getStringExtra("code");

                    if (code == null) {
                        valid = false;
                        showInvalidDataDialog(App2AppActivity.this);
                        return;
                    }

                    mobileFlow = false;

                    break;

                // NFC tag: the code and the return URL come from query parameters. A missing or
                // malformed returnUrl fails URLUtil.isValidUrl and becomes "INVALID".
                case "android.nfc.action.NDEF_DISCOVERED":

                    intentData = getIntent().getData();

                    if (intentData == null) {
                        valid = false;
                        showInvalidDataDialog(App2AppActivity.this);
                        return;
                    }
                    mobileFlow = true;

                    code = intentData.getQueryParameter("code");

                    returnUrl = intentData.getQueryParameter("returnUrl");

                    if (!URLUtil.isValidUrl(returnUrl))
                        returnUrl = "INVALID";

                    break;

                // Deep link: custom schemes carry the data in path segments, while any other
                // scheme uses query parameters.
                case "android.intent.action.VIEW":

                    intentData = getIntent().getData();

                    if (intentData == null) {
                        valid = false;
                        showInvalidDataDialog(App2AppActivity.this);
                        return;
                    }
                    mobileFlow = true;

                    // getting data
                    if (intentData != null) {
                        // custom schemes carry the code and return URL as path segments
                        if (intentData.getScheme() != null && (intentData.getScheme().equalsIgnoreCase("masterpass.app.scheme")
                                || intentData.getScheme().equalsIgnoreCase("mobilepayment.app.scheme") || intentData.getScheme().equalsIgnoreCase("masterpass.nedbank.scheme")
                                || intentData.getScheme().equalsIgnoreCase("masterpass.sbsa.scheme") || intentData.getScheme().equalsIgnoreCase("masterpass.capitec.scheme")
                                || intentData.getScheme().equalsIgnoreCase("masterpass.absa.scheme") || intentData.getScheme().equalsIgnoreCase("masterpass.liberty.scheme")
                                || intentData.getScheme().equalsIgnoreCase("masterpass.kcb.scheme") || intentData.getScheme().equalsIgnoreCase("masterpass.soldipay.scheme"))) {

                            // The return URL defaults to "INVALID" and is replaced only by a valid
                            // second path segment.
                            returnUrl = "INVALID";
                            List<String> pathSegments = intentData.getPathSegments();
                            // With no path segments a snackbar is shown and parsing stops before
                            // current and parsed are set.
                            if (pathSegments.size() == 0) {
                                try {
                                    AppHelper.showSnackbar(findViewById(android.R.id.content), "Missing data, please contact merchant", Snackbar.LENGTH_LONG);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                            // Example: for path segments [A, B], the code is A and the return-URL
                            // candidate is B; with only [A], returnUrl stays "INVALID".
                            code = pathSegments.get(0);

                            if (pathSegments.size() > 1) {
                                returnUrl = pathSegments.get(1);

                                if (returnUrl == null || returnUrl.isEmpty())
                                    returnUrl = "INVALID";

                                if (!URLUtil.isValidUrl(returnUrl))
                                    returnUrl = "INVALID";
                            }
                        } else {

                            // Same query-parameter handling as the NFC case.
                            code = intentData.getQueryParameter("code");

                            returnUrl = intentData.getQueryParameter("returnUrl");

                            if (!URLUtil.isValidUrl(returnUrl))
                                returnUrl = "INVALID";
                        }
                    }
                    break;
            }

            current = this;

            parsed = true;

            AppHelper.initialize(this);

        } catch (Exception exception){
            valid = false;
            showInvalidDataDialog(App2AppActivity.this);
        }
    }

    /**
     * Does no setup of its own; the permission check and intent parsing happen in onResume, so
     * they run again every time the activity resumes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Request code 2 matches the request made in onResume. A denial, or an empty result from an
     * interrupted request, finishes the activity; a grant does nothing here and relies on onResume
     * running again.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 2:
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SplashActivity.instance = null;

        // Without the permission, a confirmation dialog explains it, and its callback asks for it.
        // The method returns so that no parsing happens yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ConfirmDialog confirmDialog = new ConfirmDialog(App2AppActivity.this);
            confirmDialog.setMessage(getString(R.string.permissionRequest));
            confirmDialog.setCallback(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(App2AppActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
                }
            });

            confirmDialog.show();

            return;
        }

        // The intent is re-parsed on each resume, and a fresh registration check starts only if
        // parsing kept valid true.
        parseIntent();

        if (valid)
            new RegistrationCheckTask().execute();
    }

    /**
     * Ends the flow and reports the outcome. In the mobile flow, failed takes precedence over
     * cancelled: failed=true with cancelled=true sends "FAILED". In the app-to-app flow, cancelled
     * takes precedence: the result code is 1 for cancelled, 2 for failed, and 0 with a
     * transactionId extra for success.
     */
    public void finishWithResult(boolean cancelled, boolean failed, Long transactionId) {

        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        if (mobileFlow) {

            // Without a usable return URL the mobile flow only finishes, with no redirect.
            if (returnUrl == null || returnUrl.isEmpty() || "INVALID".equals(returnUrl)) {

                this.finish();
                return;
            }

            Intent resultIntent;

            if (failed)

                resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.appendStatusParams(returnUrl,
                        "FAILED", transactionId)));

            else if (cancelled)
                resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.appendStatusParams(returnUrl,
                        "CANCELED", transactionId)));

            else
                resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.appendStatusParams(returnUrl,
                        "SUCCESS", transactionId)));

            // Hands the status URL to whichever app handles it.
            startActivity(resultIntent);

        } else {

            Intent resultIntent = new Intent();

            if (cancelled)
                setResult(1, resultIntent);
            else if (failed)
                setResult(2, resultIntent);
            else {
                resultIntent.putExtra("transactionId", transactionId);
                setResult(0, resultIntent);
            }
        }

        parsed = false;

        this.finish();
    }

    /**
     * recreate runs the lifecycle again, so onResume re-parses the same intent.
     */
    public void restartActivity() {
        this.recreate();
    }

    /**
     * Looks up the parsed code in the background. It returns a ResponseBean built from the first
     * detail of the response; otherwise it raises ClientException, whose message is the response's
     * name.
     */
    private class ProductLoadTask extends AsyncTask<Void, Void, ResponseBean> {

        private Exception error;

        @Override
        protected ResponseBean doInBackground(Void... params) {

            try {

                String src;

                // "MOBI2APP" marks the link and NFC flows, and "APP2APP" marks the explicit intent
                // flow.
                src = mobileFlow ? "MOBI2APP" : "APP2APP";

                // The code is URL-encoded as UTF-8 before the lookup; for example "a b" becomes
                // "a+b".
                String c = URLEncoder.encode(App2AppActivity.this.code, "UTF-8");

                PaymentProto.LookupResponse settings = HomeActivity.sessionData.queryLookup(c, src);

                if (settings.hasFirstDetail()) {
                    return AppHelper.buildResponse(settings.getFirstDetail());
                } else {
                    throw new ClientException(settings.getName());
                }

            } catch (Exception exception) {
                // Every exception is stored and null is returned; onPostExecute branches on the
                // stored type.
                error = exception;
            }

            return null;
        }

        @Override
        protected void onPostExecute(ResponseBean result) {

            if (activity == null)
                return;

            // An expired session or an I/O error offers a non-cancelable retry with a new task
            // instance.
            if (error instanceof SessionExpiredException || error instanceof IOException) {
                AppHelper.showRetryDialogNonCancelable(App2AppActivity.this, new App2AppActivity.ProductLoadTask(), true);
            } else if (error instanceof ClientException) {

                App2AppActivity.this.showErrorDialog(error.getMessage());

            } else if (result == null) {
                App2AppActivity.this.finishWithResult(false, true, null);
            } else {

                // On success the product screen opens in a new, cleared task with the product and
                // the add-card flag. This activity then finishes without setting a result.
                Intent intent = new Intent(App2AppActivity.this, ProductDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("product", result);
                intent.putExtra("add_card_on_register", addCardOnRegister);
                startActivity(intent);

                App2AppActivity.this.dialog.dismiss();
                App2AppActivity.this.finish();
            }
        }
    }

    /**
     * Refreshes the session before the lookup. NetworkException, SessionExpiredException and
     * ServerException are kept for onPostExecute. ApiException and DeviceIdException are only
     * printed, so the flow goes on to the product lookup.
     */
    private class RegistrationCheckTask extends AsyncTask<Void, Void, Void> {

        private Exception error;

        @Override
        protected Void doInBackground(Void... params) {

            try {


                HomeActivity.sessionData.refreshSession();

            } catch (NetworkException | SessionExpiredException exception) {
                error = exception;
            } catch (ApiException | DeviceIdException fault) {
                fault.printStackTrace();
            } catch (ServerException fault) {

                fault.printStackTrace();

                error = fault;

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (activity == null)
                return;

            // Registration is needed. The SMS details and the original code, data and action are
            // forwarded along with an app2app flag, so that RegisterActivity receives the whole
            // pending request.
            if (error instanceof NetworkException) {

                Intent intent = new Intent(App2AppActivity.this, RegisterActivity.class);

                intent.putExtra("to", ((NetworkException) error).getTo());
                intent.putExtra("smsBody", ((NetworkException) error).getSmsBody());

                intent.putExtra("code", App2AppActivity.this.code);
                intent.putExtra("data", App2AppActivity.this.intentData);
                intent.putExtra("action", App2AppActivity.this.action);
                intent.putExtra("app2app", true);

                App2AppActivity.this.dialog.dismiss();

                startActivity(intent);

                App2AppActivity.this.finish();

            } else if (error instanceof SessionExpiredException) {

                App2AppActivity.this.showNetworkErrorDialog(App2AppActivity.this);

            } else if (error instanceof ServerException) {

                // The server's message becomes the text shown above the terms page.
                App2AppActivity.this.showTermsDialog(error.getMessage());
            } else {

                // No recorded error means the session is usable, so the code lookup starts.
                new App2AppActivity.ProductLoadTask().execute();
            }
        }
    }
}
