/*
 * Filters an amount field as the user types, rewriting the text to its cleaned form and putting
 * the cursor at the end. After each edit it can also ask the bound product screen to recompute its
 * percentage tip. It does nothing with the tip until bindActivity is called with updateTip set.
 */
package app.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dravalor.masterpasslibrary.ProductDialogActivity;

/**
 * Keeps an amount field to plain decimal text (digits and one '.', at most two decimals). Once
 * bound to the product screen, a changed amount recomputes the percentage tip there.
 */
public class AmountTextWatcher implements TextWatcher {

    private final EditText field;
    private ProductDialogActivity activity;
    private boolean updateTip;
    /**
     * True only while this watcher is writing the cleaned text back, so the nested
     * afterTextChanged that setText fires returns at once.
     */
    private boolean rewriting;

    public AmountTextWatcher(EditText field) {
        this.field = field;
    }

    public void bindActivity(ProductDialogActivity activity, boolean updateTip) {
        this.activity = activity;
        this.updateTip = updateTip;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // setText re-enters this method. Without this guard, the rewrite would be cleaned again
        // and the tip would be updated twice.
        if (rewriting) return;
        String text = s.toString();
        String clean = clean(text);
        if (!clean.equals(text)) {
            rewriting = true;
            field.setText(clean);
            // setText leaves the cursor at the start, so it is moved to the end of the cleaned
            // text.
            field.setSelection(clean.length());
            rewriting = false;
        }
        // This runs once per edit, whether or not the text was rewritten. The nested call already
        // returned at the guard.
        if (updateTip && activity != null) {
            activity.updateTipFromPercentage();
        }
    }

    private static String clean(String text) {
        StringBuilder out = new StringBuilder();
        // The value is -1 until a '.' is kept and then counts the digits after it. Digits pass
        // only while it is below 2, so the whole-number part has no length limit.
        int decimals = -1;
        for (char c : text.toCharArray()) {
            if (c == '.' && decimals < 0) {
                // A leading '.' gets a '0' in front. For example, ".5" becomes "0.5", and
                // "1a2.345.6" becomes "12.34" because the letter, the third decimal, the second
                // '.' and what follows are dropped.
                if (out.length() == 0) out.append('0');
                out.append(c);
                decimals = 0;
            } else if (c >= '0' && c <= '9' && decimals < 2) {
                out.append(c);
                if (decimals >= 0) decimals++;
            }
        }
        return out.toString();
    }
}
