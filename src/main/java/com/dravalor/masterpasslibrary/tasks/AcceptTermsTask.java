/*
 * Sends the user's acceptance of the terms through the shared session in HomeActivity on a worker
 * thread, then picks the next screen on the main thread. A failure offers a retry with a fresh
 * task. On success an App2AppActivity host is restarted, and any other activity opens the
 * dashboard for the configured wallet as a new task.
 */
package com.dravalor.masterpasslibrary.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.core.AppHelper;
import app.proto.PaymentProto;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.App2AppActivity;
import com.dravalor.masterpasslibrary.CapitecHomeActivity;
import com.dravalor.masterpasslibrary.HomeActivity;

import result.TaskResult;

public class AcceptTermsTask extends AsyncTask<Void, Void, TaskResult> {
    /**
     * Holds either the returned label or the caught exception; onPostExecute tells them apart only
     * by checking the error, and the label itself is never read.
     */
    private TaskResult taskResponse = new TaskResult();
    private Activity activity;

    public AcceptTermsTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected TaskResult doInBackground(Void... params) {
        try {
            PaymentProto.Label status = HomeActivity.sessionData.acceptTerms();
            taskResponse.setResult(status);
        } catch (Exception e) {
            taskResponse.setError(e);
            e.printStackTrace();
        }
        return taskResponse;
    }

    @Override
    protected void onPostExecute(TaskResult response) {
        if (response.getError() != null) {
            // A new instance goes to the retry dialog because an AsyncTask instance can execute
            // only once.
            AppHelper.showRetryDialog(activity, new AcceptTermsTask(activity), true);
            return;
        }
      
        if (activity instanceof App2AppActivity) {
            ((App2AppActivity) activity).restartActivity();
        } else {
		Intent goToDashboard;
            // The dashboard class depends on the wallet_id resource, compared without regard to
            // case; the clear-task flags below leave that dashboard as the only screen in the new
            // task.
            if ("CAPITEC".equalsIgnoreCase(activity.getResources().getString(R.string.wallet_id))) {
                goToDashboard = new Intent(activity, CapitecHomeActivity.class);
            } else {
                goToDashboard = new Intent(activity, HomeActivity.class);
            }

            goToDashboard.putExtra("from", R.string.home);
            goToDashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(goToDashboard);
            activity.finish();
            }
        
    }
}
