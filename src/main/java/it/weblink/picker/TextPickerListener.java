package it.weblink.picker;

/**
 * Receives the text confirmed in a TextPickerFragment, with the tag the picker was opened with.
 */
public interface TextPickerListener {

    public void textPickerSetText(String text, String tag);
}
