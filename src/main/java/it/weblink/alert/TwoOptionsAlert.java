/*
 * Shows a non-cancelable two-button Android dialog as soon as it is constructed, passing the
 * caller's alert ID to an optional listener so it can tell which alert was answered and with which
 * button.
 */
package it.weblink.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TwoOptionsAlert{
	
	private String title;
	private String message;
	private String buttonNo;
	private String buttonOk;
	private Context ctx;
	private TwoOptionsAlertListener cb;
	private String alertID;
	
	public TwoOptionsAlert(Context ctx, String title,String message, String buttonOk, String buttonNo, TwoOptionsAlertListener cb, String alertID){
		this.title=title;
		this.message=message;
		this.buttonOk=buttonOk;
		this.buttonNo=buttonNo;
		this.ctx=ctx;
		this.cb=cb;
		this.alertID=alertID;
		// Called last, so every field is set before the click handlers read them.
		show();
	}
	
	private void show(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	
    	// A null title or message is left off the dialog rather than shown as empty.
    	if(title!=null)
    		builder.setTitle(title);
    	
    	if(message!=null)
    		builder.setMessage(message);
	
    	builder.setPositiveButton(buttonOk, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			// A null listener is allowed; the dialog still closes.
			if(cb!=null)
				cb.alertButtonOkPressed(alertID);
			dialog.dismiss();			
			}
		});

		builder.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(cb!=null)
					cb.alertButtonNoPressed(alertID);
				dialog.dismiss();	
			}
		});
		
		// Blocks the back key, so the dialog is closed through one of its two buttons.
		builder.setCancelable(false);
		
		AlertDialog ad = builder.create();
		ad.show();
	}
	
	
	
	
}
