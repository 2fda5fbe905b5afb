/*
 * Shared constants: a logging switch that is off, a log tag and an integer.
 */
package melnorio.urlimageviewhelper;

public interface Constants {
    boolean LOG_ENABLED = false;

    String LOGTAG = "UrlImageViewHelper";

    @SuppressWarnings("unused")
    int HONEYCOMB = 11;
}
