/*
 * Sends the FCM token given at construction to the server through
 * HomeActivity.sessionData.updateMessagingId on AsyncTask's background thread; the arguments
 * passed to execute are ignored, failures are only printed, and the empty result leads to no
 * further action.
 */
package app.core;

import android.os.AsyncTask;

import com.dravalor.masterpasslibrary.HomeActivity;

import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;

class RegisterTokenTask extends AsyncTask<String, Void, String> {

    final String token;
    RegisterTokenTask(String token) {
        this.token = token;
    }
    @Override
    protected String doInBackground(String... result) {
        try {
            HomeActivity.sessionData.updateMessagingId(token);
        } catch (NetworkException | SessionExpiredException | ApiException | ServerException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

    }
}
