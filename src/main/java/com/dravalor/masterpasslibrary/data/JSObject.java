package com.dravalor.masterpasslibrary.data;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.dravalor.masterpasslibrary.App2AppActivity;
import com.dravalor.masterpasslibrary.PinActivity;
import com.dravalor.masterpasslibrary.PinDialogActivity;

/**
 * JavaScript bridge that passes the page result on to a PIN screen. The screen is shown as a
 * dialog or a full activity, depending on the running App2AppActivity.
 */
public class JSObject {
    private Activity activity;
    private ResponseBean responseBean;

    public JSObject(Activity activity, ResponseBean responseBean) {
        this.activity = activity;
        this.responseBean = responseBean;
    }

    @JavascriptInterface
    public void handle(String paRes) {
        // The static field is copied once so the null check and the parsed read both refer to
        // the same object. When no instance exists, PinActivity is used.
        App2AppActivity instance = App2AppActivity.current;
        Intent intent;
        if (instance != null && instance.parsed) {
            intent = new Intent(activity, PinDialogActivity.class);
        } else {
            intent = new Intent(activity, PinActivity.class);
        }
        // The paRes field is set on the shared bean before the bean is serialized into the intent
        // extra.
        responseBean.setPaRes(paRes);
        intent.putExtra("product", responseBean);
        activity.startActivity(intent);
        activity.finish();
    }
}
