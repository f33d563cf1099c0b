/*
 * Stand-in for reCAPTCHA Enterprise for Android (com.google.android.recaptcha), which no reachable
 * registry serves. Hands out a client for the site key at once.
 */
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Recaptcha {

    private Recaptcha() {
    }

    public static Task<RecaptchaTasksClient> getTasksClient(Application application, String siteKey) {
        // Completes at once, never fails and ignores application, whereas the real client sets up
        // asynchronously and can fail.
        return Tasks.forResult(new RecaptchaTasksClient(siteKey));
    }
}
