package it.weblink.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An error message with a single OK button. Constructing the object shows the dialog at once.
 */
public class ErrorAlert {

	private String message;
	private Context ctx;

	public ErrorAlert(String message, Context ctx) {
		this.message = message;
		this.ctx = ctx;
		show();
	}

	private void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		if (message != null)
			builder.setMessage(message);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}
}
