/*
 * Text field whose selection is forced back to a caret after the last character.
 */
package com.dravalor.masterpasslibrary.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomMoneyEditText extends AppCompatEditText {


    public CustomMoneyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Keeps the cursor pinned to the end of the text
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null) {
            // Example: tapping position 2 in "12.50" gives (2,2), which is replaced by (5,5); the
            // callback that setSelection triggers then matches and reaches super.
            if (selStart != text.length() || selEnd != text.length()) {
                setSelection(text.length(), text.length());
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }
}
