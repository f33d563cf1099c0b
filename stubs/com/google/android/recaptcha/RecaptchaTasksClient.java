/*
 * Stand-in for reCAPTCHA Enterprise for Android (com.google.android.recaptcha), which no reachable
 * registry serves. Each executed action yields a fresh token naming the site key and the action.
 */
package com.google.android.recaptcha;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RecaptchaTasksClient {

    private final String siteKey;

    RecaptchaTasksClient(String siteKey) {
        this.siteKey = siteKey;
    }

    public Task<String> executeTask(RecaptchaAction action) {
        // Made locally; the real client asks the service.
        String token = siteKey + ":" + action.action + ":" + UUID.randomUUID();
        return Tasks.forResult(Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE));
    }
}
