/*
 * Fetches a 3-D Secure authentication page for one card and shows it in the given WebView. The
 * session request runs on a worker thread, after onPreExecute has created the ResponseBean that
 * onPostExecute fills with the session timestamp and hands to the JavaScript bridge. A failed
 * request offers a retry. A disabled session closes the activity with a notice, and an enabled one
 * loads either server-supplied HTML or a self-submitting form.
 */
package com.dravalor.masterpasslibrary.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import app.core.AppHelper;
import app.proto.PaymentProto;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.SecureCodeActivity;
import com.dravalor.masterpasslibrary.data.JSAuth3DsObject;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import result.TaskResult;

public class Auth3DsTask extends AsyncTask<Void, Void, TaskResult> {
    private TaskResult taskResponse = new TaskResult();
    private Activity activity;
    private Context context;
    private WebView webView;
    private long cardId;
    /**
     * Created in onPreExecute, so each run, retries included, works with its own bean.
     */
    private ResponseBean product;

    public Auth3DsTask(Activity activity, Context context, long cardId, WebView webView) {
        this.activity = activity;
        this.context = context;
        this.cardId = cardId;
        this.webView = webView;
    }

    @Override
    protected TaskResult doInBackground(Void... params) {
        try {
            PaymentProto.Session session = HomeActivity.sessionData.getAuth3dsUrl(cardId);
            taskResponse.setResult(session);
        } catch (Exception e) {
            taskResponse.setError(e);
            e.printStackTrace();
        }
        return taskResponse;
    }

    @Override
    protected void onPostExecute(TaskResult response) {
        if (response.getError() != null) {
            // Every error type is retried; the retry gets a new task because an AsyncTask runs
            // only once.
            AppHelper.showRetryDialog(activity, new Auth3DsTask(activity, context, cardId, webView), true);
            return;
        }


        PaymentProto.Session session = (PaymentProto.Session) response.getResult();
        if (!session.getEnabled()) {
            try {
                AppHelper.showSnackbar(webView.findViewById(android.R.id.content),
                        context.getString(R.string.card_not_supported),
                        Snackbar.LENGTH_LONG);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Closes the progress dialog kept statically by SecureCodeActivity before this
            // activity finishes; an exception while dismissing is only logged.
            if (SecureCodeActivity.progressDialog != null)
                try {
                    SecureCodeActivity.progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            activity.finish();
            return;
        }

        product.setSecureCodeId(session.getTimestamp());
        // The bridge is registered under "Nix" before loadData, so the page being loaded can reach
        // it.
        webView.addJavascriptInterface(new JSAuth3DsObject(activity, product), "Nix");

        // A flagged session's comment becomes the whole page. Otherwise the form posts the label
        // as PaReq to the URL held in name, with TermUrl set to the gateway's secure_code.jsp and
        // an empty MD, and it submits itself on load.
        String codeForm = (session.hasFlagged() && session.getFlagged()) ? session.getComment() : String
                .format(
                        "<HTML><head><meta name='viewport' content='width=device-width, initial-scale=1.0'></head><BODY onload='document.frmLaunch.submit();'> Redirecting..."

                                + "<FORM name='frmLaunch' method='POST' action='%s'><input type=hidden name='PaReq' value='%s'>"
                                + "<input type=hidden name='TermUrl' value='%s'>"
                                + "<input type=hidden name='MD' value='" + "'>"
                                + "</FORM></BODY></HTML>",
                        session.getName(), session.getLabel(),
                        AppHelper.gateway.getBaseUrl() + "/secure_code.jsp"
                );

        webView.loadData(codeForm, "text/html", "utf-8");
    }

    @Override
    protected void onPreExecute() {
        product = new ResponseBean();
        super.onPreExecute();
    }
}
