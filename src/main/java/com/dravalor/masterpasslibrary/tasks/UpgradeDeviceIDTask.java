/*
 * Sends the device identity to the shared session to upgrade the device id, then restarts the
 * splash flow with a new SplashTask or offers a retry.
 */
package com.dravalor.masterpasslibrary.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import app.core.AppHelper;
import app.proto.PaymentProto;

import com.dravalor.masterpasslibrary.HomeActivity;

import app.payment.model.DeviceIdentity;

public class UpgradeDeviceIDTask extends AsyncTask<Void, Void, PaymentProto.DeviceIdUpgradeResponse> {

    private Activity activity;
    private DeviceIdentity serial;

    public UpgradeDeviceIDTask(Activity activity, DeviceIdentity serial) {
        this.activity = activity;
        this.serial = serial;
    }

    @Override
    protected PaymentProto.DeviceIdUpgradeResponse doInBackground(Void... voids) {
        try {
            return HomeActivity.sessionData.upgradeDeviceId(serial);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes a null result, which onPostExecute answers with a retry dialog
            // built around a new task.
            return null;
        }

    }

    @Override
    protected void onPostExecute(PaymentProto.DeviceIdUpgradeResponse response) {
        super.onPostExecute(response);
        if (response != null){
            // Both branches rerun initApp and start a new SplashTask; a reply other than "SUCCESS"
            // also sets AppHelper.featureFlag first, so startup goes on either way.
            if ("SUCCESS".equals(response.getFirst())){
                AppHelper.initApp(activity);
                new SplashTask(activity).execute();
            } else {
                AppHelper.featureFlag = true;
                AppHelper.initApp(activity);
                new SplashTask(activity).execute();
            }
        } else {
            AppHelper.showRetryDialog(activity, new UpgradeDeviceIDTask(activity, serial), true);
        }
    }
}
