/*
 * Opens a date picker at today and writes the chosen date into the static dateText field of
 * ProductDialogActivity, when that field is set.
 */
package app.core;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.dravalor.masterpasslibrary.ProductDialogActivity;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker of the product screen's date field; writes the date as dd/MM/yyyy into its dateText.
 */
public class ProductDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // The picker always opens at today; it does not read the field's current text.
        return new DatePickerDialog(requireContext(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (ProductDialogActivity.dateText != null) {
            // Day and month are zero-padded and the picker's 0-based month is raised by one, so
            // day 7 with month index 4 prints as "07/05/" followed by the four-digit year.
            ProductDialogActivity.dateText.setText(String.format(Locale.US, "%02d/%02d/%04d", dayOfMonth, month + 1, year));
        }
    }
}
