package melnorio.hlistview.util.v14;

import android.annotation.TargetApi;
import android.view.View;

import melnorio.hlistview.util.ViewHelperFactory;

/**
 * A helper class to property access View properties to provide backwards-compatible functionality with lower API versions.
 */
public class ViewHelper14 extends ViewHelperFactory.ViewHelperDefault {
	


	/**
	 * Constructor.
	 * 
	 * @param view The wrapped view.
	 */
	public ViewHelper14(View view) {
		super(view);
	}



	/** Sets the scrollX value of this view. */
	@TargetApi(14)
	@Override
	public void setScrollX(int value) {
		// View.setScrollX exists only from API 14, hence the TargetApi annotation.
		view.setScrollX(value);
	}
	

	
	/** Indicates whether this view is attached to a hardware accelerated window or not. */
	@TargetApi(11)
	@Override
	public boolean isHardwareAccelerated() {
		// View.isHardwareAccelerated exists from API 11, so it is called directly here.
		return view.isHardwareAccelerated();
	}

	

}
