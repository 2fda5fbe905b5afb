package it.weblink.picker;

/**
 * Receives the date chosen in a DatePickerFragment as dd-MM-yyyy, with the picker's tag.
 */
public interface DatePickerListener {

    public void onPickerDateSet(String date, String tag);
}
