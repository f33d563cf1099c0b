/*
 * Stand-in for reCAPTCHA Enterprise for Android (com.google.android.recaptcha), which no reachable
 * registry serves. The action a token is requested for.
 */
package com.google.android.recaptcha;

public final class RecaptchaAction {

    public static final RecaptchaAction LOGIN = new RecaptchaAction("login");

    final String action;

    private RecaptchaAction(String action) {
        this.action = action;
    }
}
