/*
 * Fetches a 3-D Secure validation page for one card and loads it into the WebView with a bridge
 * that also receives the card id. onPreExecute creates a fresh ResponseBean for each run. When the
 * session is disabled, onPostExecute shows an alert whose confirmation hands off to
 * ValidateCancelTask; otherwise it loads the page.
 */
package com.dravalor.masterpasslibrary.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppHelper;
import app.proto.PaymentProto;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.SecureCodeActivity;
import com.dravalor.masterpasslibrary.data.JSValidate3DsObject;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import result.TaskResult;

public class Validate3DsTask extends AsyncTask<Void, Void, TaskResult> {
    private TaskResult taskResponse = new TaskResult();
    private Activity activity;
    private Context context;
    private WebView webView;
    private long cardId;
    /**
     * Filled in onPostExecute with the session timestamp, then passed to JSValidate3DsObject
     * together with cardId.
     */
    private ResponseBean product;

    public Validate3DsTask(Activity activity, Context context, long cardId, WebView webView) {
        this.activity = activity;
        this.context = context;
        this.cardId = cardId;
        this.webView = webView;
    }

    @Override
    protected TaskResult doInBackground(Void... params) {
        try {
            PaymentProto.Session session = HomeActivity.sessionData.getAuth3dsValidateUrl(cardId);
            taskResponse.setResult(session);
        } catch (Exception e) {
            taskResponse.setError(e);
            e.printStackTrace();
        }
        return taskResponse;
    }

    @Override
    protected void onPostExecute(TaskResult response) {
        // Without a session there is no page to show: any failure offers a retry, and cancelling
        // closes the screen.
        if (response.getError() != null) {
            AppHelper.showRetryDialog(activity, new Validate3DsTask(activity, context, cardId, webView), true);
            return;
        }


        final PaymentProto.Session session = (PaymentProto.Session) response.getResult();
        // A disabled session does not finish the activity here. The alert has a single Ok button
        // and cannot be cancelled, so pressing Ok and starting ValidateCancelTask is the only way
        // past it.
        if (!session.getEnabled()) {
            // The shared progress dialog is closed before the alert is built; an exception while
            // dismissing is only logged.
            if (SecureCodeActivity.progressDialog != null)
                try {
                    SecureCodeActivity.progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button is given this listener, so the check passes every
                    // time the listener runs.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new ValidateCancelTask(activity, cardId).execute();
                    }
                }
            };
            alertBuilder.setTitle(context.getString(R.string.app_name))
                    .setMessage(context.getString(R.string.card_not_supported))
                    .setPositiveButton("Ok", dialogListener)
                    .setCancelable(false);
            alertBuilder.show();
            return;
        }

        // Runs before the bridge is registered under "Nix", so the bean it holds already carries
        // the secure-code id.
        product.setSecureCodeId(session.getTimestamp());
        webView.addJavascriptInterface(new JSValidate3DsObject(activity, product, cardId), "Nix");

        // A flagged session's comment supplies the whole page. Otherwise the generated form posts
        // the label as PaReq to the URL in name, sets TermUrl to the gateway's secure_code.jsp
        // with an empty MD, and submits on load.
        String codeForm = (session.hasFlagged() && session.getFlagged()) ? session.getComment() : String
                .format(
                        "<HTML><head><meta name='viewport' content='width=device-width, initial-scale=1.0'></head><BODY onload='document.frmLaunch.submit();'> Redirecting..."

                                + "<FORM name='frmLaunch' method='POST' action='%s'><input type=hidden name='PaReq' value='%s'>"
                                + "<input type=hidden name='TermUrl' value='%s'>"
                                + "<input type=hidden name='MD' value='" + "'>"
                                + "</FORM></BODY></HTML>",
                        session.getName(), session.getLabel(),
                        AppHelper.gateway.getBaseUrl() + "/secure_code.jsp");

        webView.loadData(codeForm, "text/html", "utf-8");
    }

    @Override
    protected void onPreExecute() {
        product = new ResponseBean();
        super.onPreExecute();
    }
}
