package it.weblink.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date dialog opened on today. The chosen day reaches the listener as dd-MM-yyyy, the form the
 * cart stores and CsvGenerator parses.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickerListener listener;
    private String tag;

    public void setListener(DatePickerListener listener, String tag) {
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();

        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // month is 0-based.
        if (listener != null)
            listener.onPickerDateSet(String.format(Locale.US, "%02d-%02d-%04d", day, month + 1, year), tag);
    }
}
