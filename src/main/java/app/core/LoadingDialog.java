/*
 * Wraps one lazily built, non-cancelable Dialog per instance, which is reused on each showLoading
 * call with a new message and spinner colour. showLoading and dismissDialog both do nothing when
 * the owning activity is gone, so they can be called late in a task's life.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dravalor.capitec.masterpass.R;

/**
 * Progress dialog shown while a task runs: a spinner and a message; it cannot be cancelled.
 * The Capitec wallet tints the spinner in its primary colour, the others in the accent colour.
 */
public class LoadingDialog {

    private final Context context;
    /**
     * The dialog is null until the first showLoading, then kept for reuse.
     */
    private Dialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void showLoading(String message, boolean capitecStyle) {
        // Nothing is shown for an activity that is finishing or destroyed. Other contexts are not
        // checked.
        if (context instanceof Activity && !AppHelper.isActivityAlive((Activity) context)) return;
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.setContentView(R.layout.loading_dialog);
            dialog.setCancelable(false);
            if (dialog.getWindow() != null) {
                // A transparent window background lets only the layout show, without the default
                // dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        TextView messageView = dialog.findViewById(R.id.loading_message);
        messageView.setText(message);
        ProgressBar progress = dialog.findViewById(R.id.loading_progress);
        // With the flag set the spinner uses colorPrimary, otherwise colorAccent. The tint is
        // reapplied on every call.
        int color = ContextCompat.getColor(context, capitecStyle ? R.color.colorPrimary : R.color.colorAccent);
        progress.setIndeterminateTintList(ColorStateList.valueOf(color));
        dialog.show();
    }

    public void dismissDialog() {
        // Calling this before showLoading or twice in a row is harmless.
        if (dialog == null || !dialog.isShowing()) return;
        // A destroyed activity is skipped, since its window is already gone.
        if (context instanceof Activity && ((Activity) context).isDestroyed()) return;
        dialog.dismiss();
    }
}
