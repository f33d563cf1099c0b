/*
 * Handles SMS Retriever broadcasts. On success, the first run of five consecutive digits in the
 * message goes to the attached listener as the code. On timeout, the listener is told so.
 * Broadcasts that have another action, no extras, no status or no attached listener are ignored.
 */
package sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever broadcast and hands the one-time code in the message, or the
 * timeout, to the attached listener.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * find() takes the first five-digit run anywhere in the text, so "code 123456" yields "12345".
     */
    private static final Pattern CODE = Pattern.compile("\\d{5}");

    private Listener listener;

    public void attach(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
        Bundle extras = intent.getExtras();
        // Until attach() has been called, every broadcast is dropped without notice.
        if (extras == null || listener == null) return;
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) return;
        // Status codes other than SUCCESS and TIMEOUT reach neither listener method.
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
                if (message != null) {
                    Matcher matcher = CODE.matcher(message);
                    // A successful message without five consecutive digits produces no callback at
                    // all.
                    if (matcher.find()) {
                        listener.onSmsCodeReceived(matcher.group());
                    }
                }
                break;
            case CommonStatusCodes.TIMEOUT:
                listener.onSmsTimeout();
                break;
        }
    }

    public interface Listener {
        void onSmsCodeReceived(String code);

        void onSmsTimeout();
    }
}
