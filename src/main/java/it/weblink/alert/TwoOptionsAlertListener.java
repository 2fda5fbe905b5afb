package it.weblink.alert;

/**
 * Told which button of a TwoOptionsAlert was pressed; alertID tells several alerts apart.
 */
public interface TwoOptionsAlertListener {

	void alertButtonOkPressed(String alertID);

	void alertButtonNoPressed(String alertID);
}
