/*
 * Gives a view a solid-color background with rounded corners, using a color string parsed by
 * Color.parseColor.
 */
package it.weblink.Utils;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

public class RoundedCornersUtility {
	public static void setRoundedBackground(View v, String solidColor, int cornerRadius) {
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(cornerRadius);
		// parseColor throws IllegalArgumentException on text it cannot parse.
		shape.setColor(Color.parseColor(solidColor));
		// setBackground exists only from JELLY_BEAN on, so older devices use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) v.setBackgroundDrawable(shape);
		else v.setBackground(shape);
	}
}
