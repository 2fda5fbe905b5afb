/*
 * Adds a SignView to the signContainer frame and closes on either button. Only the save button
 * first renders the view into a bitmap. That bitmap is written as a PNG to SharedData.filesDir +
 * SharedData.appName, named from the "id_ordine" extra.
 */
package it.weblink.ordini;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import it.weblink.Utils.SharedData;
import it.weblink.uppordinilibreria.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Lets the customer sign the order "id_ordine" with a finger. OK saves the signature as
 * sign<id>.png in the orders folder, where HtmlGenerator embeds it in the order summary.
 */
public class SignActivity extends AppCompatActivity implements View.OnClickListener {

	private String idOrdine;
	private SignView signView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sign_activity);

		// A missing extra gives null, which string concatenation turns into the name
		// "signnull.png".
		idOrdine = getIntent().getStringExtra("id_ordine");

		signView = new SignView(this);
		((FrameLayout) findViewById(R.id.signContainer)).addView(signView);

		findViewById(R.id.btnSignSave).setOnClickListener(this);
		findViewById(R.id.btnSignCancel).setOnClickListener(this);
		// Set to true on every creation; nothing in this class sets it back.
		SharedData.disattivaRefresh = true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSignSave)
			saveSign();
		// Runs for both buttons, after saveSign has returned when the save button was pressed.
		finish();
	}

	private void saveSign() {
		File dir = new File(SharedData.filesDir + SharedData.appName);
		// mkdirs returns false when the folder already exists; the result is ignored, so an
		// existing folder is reused.
		dir.mkdirs();
		File file = new File(dir, "sign" + idOrdine + ".png");
		// createBitmap throws on a zero size, so a view not yet laid out gives a 1x1 bitmap
		// instead.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(signView.getWidth(), 1), Math.max(signView.getHeight(), 1), Bitmap.Config.ARGB_8888);
		// The view has no background, and an ARGB_8888 bitmap starts transparent, so only the
		// strokes become opaque.
		signView.draw(new Canvas(bitmap));
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the finger's strokes in black on a transparent background.
	 */
	private static class SignView extends View {

		/**
		 * One path holds every stroke drawn since the view was created.
		 */
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Each ACTION_DOWN starts a new subpath, so separate strokes are not joined; MOVE and
			// UP extend the current one with straight segments.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				path.moveTo(event.getX(), event.getY());
			else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)
				path.lineTo(event.getX(), event.getY());
			invalidate();
			// Returning true consumes the ACTION_DOWN, which is what makes the following MOVE and
			// UP events arrive.
			return true;
		}
	}
}
