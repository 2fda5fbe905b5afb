package melnorio.hlistview.util;

import android.view.View;

/**
 * Gives access to View properties that older API levels lack; the versioned helpers
 * (ViewHelper14) override what their level adds.
 */
public class ViewHelperFactory {

	/**
	 * Works on every API level, with what View offers there.
	 */
	public static class ViewHelperDefault {

		protected View view;

		public ViewHelperDefault(View view) {
			this.view = view;
		}

		/** Sets the scrollX value of this view. */
		public void setScrollX(int value) {
			view.scrollTo(value, view.getScrollY());
		}

		/** Before API 11 there is no hardware acceleration. */
		public boolean isHardwareAccelerated() {
			return false;
		}
	}
}
