/*
 * Runs the startup step behind the splash screen. On a worker thread it refreshes the shared
 * session and initializes app helpers, keeping the screen up for at least one second. On the main
 * thread it then routes by the kind of error caught: a network error leads to registration, an
 * out-of-date app to a store prompt, other API errors to the dashboard with a message, a server
 * error to a terms dialog, an expired session to a retry prompt, and a device-id error to a
 * device-id upgrade. With no error this task opens no screen of its own, and onPreExecute must set
 * startTime before doInBackground measures from it.
 */
package com.dravalor.masterpasslibrary.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppHelper;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.CapitecHomeActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.RegisterActivity;
import com.dravalor.masterpasslibrary.SplashActivity;

import java.util.concurrent.TimeUnit;

import result.TaskResult;

import app.payment.error.ApiException;
import app.payment.error.DeviceIdException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;

public class SplashTask extends AsyncTask<Void, Void, TaskResult> {
    /**
     * Only the error is ever set here and no result is stored, so routing depends on the error
     * alone.
     */
    private TaskResult taskResponse = new TaskResult();
    private Activity activity;
    /**
     * Written on the main thread in onPreExecute and read by doInBackground to enforce the minimum
     * display time.
     */
    private long startTime;

    public SplashTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected TaskResult doInBackground(Void... params) {


        try {
            // When no session object exists, the refresh and initialization are skipped with only
            // a log line, and the wait below still runs.
            if (HomeActivity.sessionData != null) {
                HomeActivity.sessionData.refreshSession();
                AppHelper.initialize(activity);
            } else Log.e("MMSA", "NIX NULL");
            // keep the splash screen up for at least one second
            long diff = System.currentTimeMillis() - startTime;
            // The conversion truncates to whole seconds, so the loop lasts until 1000 ms have
            // passed. At 950 ms it yields 0 and the task sleeps 100 ms; at 1050 ms it yields 1 and
            // the loop stops.
            while (TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS) < 1) {
                Thread.sleep(100);
                diff = System.currentTimeMillis() - startTime;
            }

        } catch (Exception e) {
            // An exception from the refresh or initialization skips the minimum wait entirely and
            // is kept for onPostExecute.
            taskResponse.setError(e);
 
        }
        return taskResponse;
    }

    @Override
    protected void onPostExecute(TaskResult response) {
        // The cast requires the activity to be a SplashActivity; if exit has been requested, no
        // routing happens.
        if (activity == null || ((SplashActivity) activity).isExitRequested()) return;

        // The checks run in this order and the first one that matches decides, so an error
        // matching an earlier type never reaches a later branch.
        if (response.getError() != null && response.getError() instanceof NetworkException) {
            AppHelper.initApp(activity);
            Intent regIntent = new Intent(activity, RegisterActivity.class);
            // The registration screen receives the "to" and "smsBody" values carried by the
            // exception.
            regIntent.putExtra("to", ((NetworkException) response.getError()).getTo());
            regIntent.putExtra("smsBody", ((NetworkException) response.getError()).getSmsBody());
            activity.startActivity(regIntent);
            activity.finish();
            return;
        }
        if (response.getError() != null && response.getError() instanceof ApiException) {
            if (((ApiException) response.getError()).isOutOfDate()) {
                handleAppOutOfDate(response.getError().getMessage());

            } else {
                Intent goToDashboard;
                // The dashboard is chosen by wallet_id in the same way as in AcceptTermsTask, and
                // the error text goes along as the "message" extra.
                if ("CAPITEC".equalsIgnoreCase(activity.getResources().getString(R.string.wallet_id))) {
                    goToDashboard = new Intent(activity, CapitecHomeActivity.class);
                } else {
                    goToDashboard = new Intent(activity, HomeActivity.class);
                }
                goToDashboard.putExtra("message", response.getError().getMessage());
                activity.startActivity(goToDashboard);
                activity.finish();
            }
            return;
        }
        if (response.getError() != null && response.getError() instanceof ServerException) {
            handleTcOutOfDate(response.getError().getMessage());
            return;
        }
        if (response.getError() != null && response.getError() instanceof SessionExpiredException) {
        	handleNetworkError();
        	return;
        }
        if (response.getError() != null && response.getError() instanceof DeviceIdException) {
            // The upgrade task is built from this activity's GUID info; when it gets a response,
            // it starts a new SplashTask.
            new UpgradeDeviceIDTask(
                    activity, AppHelper.getGuidInfo(activity))
                    .execute();
        }

    }

    /**
     * Shows the updated terms in a WebView below the server's message, inside a dialog that cannot
     * be cancelled. Accept sends the acceptance through AcceptTermsTask, and Close finishes the
     * activity.
     */
    private void handleTcOutOfDate(String message) {
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final WebView wvTC = new WebView(activity);
        wvTC.loadUrl(activity.getString(R.string.terms_url));
        wvTC.getSettings().setJavaScriptEnabled(true);
        // Links open inside this WebView. A progress dialog is created on page start only when
        // none exists, and it is dismissed and cleared when a page finishes, so the next load
        // shows a new one.
        wvTC.setWebViewClient(new WebViewClient() {
            ProgressDialog progressDialog;
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                }
            }

        });

        LinearLayout linLay = new LinearLayout(activity);
        final TextView msgView = new TextView(activity);
        linLay.setOrientation(LinearLayout.VERTICAL);
        msgView.setText(message);
        linLay.addView(msgView);
        linLay.addView(wvTC);
        builder.setView(linLay);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        new AcceptTermsTask(activity).execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        activity.finish();
                        break;
                }
            }

        };

        // Any exception from building or showing the dialog is only logged, which leaves the
        // splash screen in place.
        try {
            builder.setTitle("T&C's Updated")
                    .setCancelable(false)
                    .setPositiveButton("Accept", dialogClickListener)
                    .setNegativeButton("Close", dialogClickListener)
                    .show();
        } catch (Exception e) {
        	  Log.e("MMSA", e.getMessage());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        startTime = System.currentTimeMillis();

    }
    
    /**
     * Shows a prompt with the server's message that cannot be cancelled. Update opens the store
     * listing for the package_name resource and finishes the activity; Close only finishes it.
     */
    private void handleAppOutOfDate(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getString(R.string.package_name)));
                        activity.startActivity(intent);
                        activity.finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        activity.finish();
                        break;
                }
            }

        };
        try {
            builder.setTitle("App Out of date")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Update", dialogClickListener)
                    .setNegativeButton("Close", dialogClickListener)
                    .show();
        } catch (Exception e) {
            Log.e("MMSA", e.getMessage());
        }
    }
    
    /**
     * Retry builds a new SplashTask, because this one has already run, and its onPreExecute resets
     * startTime so the one-second minimum applies again.
     */
    private void handleNetworkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
						new SplashTask(activity).execute();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        activity.finish();
                        break;
                }
            }

        };
        try {
            builder.setTitle(activity.getString(R.string.network_error))
                    .setMessage(activity.getString(R.string.could_not_send))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.retry), dialogClickListener)
                    .setNegativeButton(activity.getString(R.string.cancel), dialogClickListener)
                    .show();
        } catch (Exception e) {
            Log.e("MMSA", e.getMessage());
        }
    }
}
