/*
 * Object exposed to a WebView's JavaScript. When the page calls handle with the paRes string, it
 * is stored on the shared ResponseBean, Auth3DsCompleteActivity is opened with that bean as the
 * "product" extra, and the hosting activity is finished.
 */
package com.dravalor.masterpasslibrary.data;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.dravalor.masterpasslibrary.Auth3DsCompleteActivity;

public class JSAuth3DsObject {
    private Activity activity;
    private ResponseBean responseBean;

    public JSAuth3DsObject(Activity activity, ResponseBean responseBean) {
        this.activity = activity;
        this.responseBean = responseBean;
    }

    @JavascriptInterface
    public void handle(String paRes) {
        Intent intent = new Intent(activity, Auth3DsCompleteActivity.class);
        responseBean.setPaRes(paRes);
        intent.putExtra("product", responseBean);
        activity.startActivity(intent);
        activity.finish();

    }
}
