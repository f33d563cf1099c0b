package com.dravalor.masterpasslibrary;

import android.app.Activity;
import android.os.Bundle;

import app.core.AppHelper;

/**
 * Started when a notification is swiped away: the stored push payload is dropped so the home
 * screen does not act on a message the user dismissed. It shows nothing.
 */
public class ClearNotifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys are removed, so neither an action without data nor data without an action is
        // left.
        AppHelper.removeStoredValue(this, "payloadAction", true);
        AppHelper.removeStoredValue(this, "payloadData", true);
        finish();
    }
}
