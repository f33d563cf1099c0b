/*
 * Object exposed to a WebView's JavaScript. When the page calls handle with the paRes string, it
 * is stored on the ResponseBean, Validate3DsCompleteActivity is opened with the bean as "product"
 * and the card id as "cardId", and the hosting activity is finished.
 */
package com.dravalor.masterpasslibrary.data;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.dravalor.masterpasslibrary.Validate3DsCompleteActivity;

public class JSValidate3DsObject {
    private Activity activity;
    private ResponseBean responseBean;
    /**
     * Sent as a long extra, so the receiver must read it with getLongExtra.
     */
    private long cardId;

    public JSValidate3DsObject(Activity activity, ResponseBean responseBean, long cardId) {
        this.activity = activity;
        this.responseBean = responseBean;
        this.cardId=cardId;
    }

    @JavascriptInterface
    public void handle(String paRes) {
        Intent intent = new Intent(activity, Validate3DsCompleteActivity.class);
        responseBean.setPaRes(paRes);
        intent.putExtra("product", responseBean);
        intent.putExtra("cardId",cardId);
        activity.startActivity(intent);
        activity.finish();

    }
}
