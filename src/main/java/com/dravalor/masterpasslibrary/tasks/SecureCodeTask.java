/*
 * Requests a secure-code page for a card, product code and amount on a worker thread, then
 * displays it in a WebView with a JavaScript bridge bound to the caller's product. onPostExecute
 * takes the outcomes in order: a retry on an expired session or network error, closing when there
 * is no session, showing the server's description and closing, reporting an unsupported card and
 * closing, or loading the page. Messages go to a Toast when an App2App flow has parsed its
 * request, and otherwise to a Snackbar on ProductDialogActivity.instance.
 */
package com.dravalor.masterpasslibrary.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import app.core.AppHelper;
import app.proto.PaymentProto;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.App2AppActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.ProductDialogActivity;
import com.dravalor.masterpasslibrary.SecureCodeActivity;
import com.dravalor.masterpasslibrary.data.JSObject;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import result.TaskResult;

import app.payment.error.NetworkException;
import app.payment.error.SessionExpiredException;

public class SecureCodeTask extends AsyncTask<Void, Void, TaskResult> {
    private TaskResult taskResponse = new TaskResult();
    private Activity activity;
    private Context context;
    private WebView webView;
    private long cardId;
    private String amount;
    /**
     * Supplied by the caller; its code goes into the request, and it is handed to the JSObject
     * bridge after the secure-code id is set on it below.
     */
    private ResponseBean product;

    public SecureCodeTask(Activity activity, Context context, long cardId, ResponseBean product, String amount, WebView webView) {
        this.activity = activity;
        this.context = context;
        this.cardId = cardId;
        this.amount = amount;
        this.product = product;
        this.webView = webView;
    }

    @Override
    protected TaskResult doInBackground(Void... params) {
        try {
            PaymentProto.Session session = HomeActivity.sessionData.getScUrl(cardId, product.getCode(), amount);
            taskResponse.setResult(session);
        } catch (Exception e) {
            taskResponse.setError(e);
            e.printStackTrace();
        }
        return taskResponse;
    }

    @Override
    protected void onPostExecute(TaskResult response) {
        // Only these two error types are retried; any other error skips the retry and goes on to
        // the session check below.
        if (response.getError() != null &&
                (response.getError() instanceof SessionExpiredException || 
                        response.getError() instanceof NetworkException)) {
            AppHelper.showRetryDialog(activity, new SecureCodeTask(activity, context, cardId, product, amount, webView), true);
            return;
        }


        PaymentProto.Session session = (PaymentProto.Session) response.getResult();
        if(session == null){
            activity.finish();
            return;
        }
        // A description ends the flow before any page loads: the progress dialog is closed, the
        // text is shown and the activity finishes.
        if (session.hasDescription()) {
            if (SecureCodeActivity.progressDialog != null)
                try {
                    SecureCodeActivity.progressDialog.dismissDialog();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            try {
                // The Toast is used only when App2AppActivity.current is non-null and parsed; in
                // every other case the Snackbar is shown on ProductDialogActivity.instance, and
                // any exception there is only logged.
                if (App2AppActivity.current != null && App2AppActivity.current.parsed)
                    Toast.makeText(context, session.getDescription(), Toast.LENGTH_LONG).show();
                else
                    AppHelper.showSnackbar(ProductDialogActivity.instance.findViewById(android.R.id.content),
                        session.getDescription(),
                        Snackbar.LENGTH_LONG);
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.finish();
            return;
        }
        // Checked after the description, so a session carrying both shows the description, not the
        // unsupported-card text.
        if (!session.getEnabled()) {
            try {
                if (App2AppActivity.current != null && App2AppActivity.current.parsed)
                    Toast.makeText(context, context.getString(R.string.card_not_supported), Toast.LENGTH_LONG).show();
                else
                    AppHelper.showSnackbar(ProductDialogActivity.instance.findViewById(android.R.id.content),
                        context.getString(R.string.card_not_supported),
                        Snackbar.LENGTH_LONG);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (SecureCodeActivity.progressDialog != null)
                try {
                    SecureCodeActivity.progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            activity.finish();
            return;
        }

        // The timestamp becomes the bean's secure-code id before the bridge is registered under
        // "Nix", so the bridge holds the id when the page loads.
        product.setSecureCodeId(session.getTimestamp());
        webView.addJavascriptInterface(new JSObject(activity, product), "Nix");

        // A flagged session's comment is the whole page. Otherwise the form posts the label as
        // PaReq to the URL in name, with the gateway's secure_code.jsp as TermUrl and an empty MD,
        // and it submits on load.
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
}
