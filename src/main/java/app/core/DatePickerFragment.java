/*
 * Shows a date picker opened at the stored birth date, or at today when none is stored. It writes
 * the picked date back into static fields of ValidationActivity, which the screen reads. The
 * picker works with 0-based months while the stored month is 1-based, so the month is converted in
 * both directions.
 */
package app.core;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.dravalor.masterpasslibrary.ValidationActivity;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date of birth picker of the card validation screen. The picked date goes into the screen's
 * birthYear, birthMonth (1-12) and birthDay, and is shown in its dobView.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // Each part falls back to today separately when its stored value is 0 or less.
        int year = ValidationActivity.birthYear > 0 ? ValidationActivity.birthYear : c.get(Calendar.YEAR);
        // The stored 1-12 month is turned into the picker's 0-11 index.
        int month = ValidationActivity.birthMonth > 0 ? ValidationActivity.birthMonth - 1 : c.get(Calendar.MONTH);
        int day = ValidationActivity.birthDay > 0 ? ValidationActivity.birthDay : c.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(requireContext(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        ValidationActivity.birthYear = year;
        // The picker's 0-based month is stored as 1-12; index 4 becomes 5.
        ValidationActivity.birthMonth = month + 1;
        ValidationActivity.birthDay = dayOfMonth;
        if (ValidationActivity.dobView != null) {
            // The date is shown as four-digit year, two-digit month and two-digit day with dashes,
            // so month index 4 prints as "05". Locale.US keeps the digits ASCII.
            ValidationActivity.dobView.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
        }
    }
}
