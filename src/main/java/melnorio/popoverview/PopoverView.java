package melnorio.popoverview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A box of content shown over a view group, beside the rect of the view that opened it. It covers
 * the whole group, so a touch outside the box closes it.
 */
public class PopoverView extends RelativeLayout {

	private final FrameLayout mContent;
	private Point mContentSize = new Point(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	/**
	 * Inflates layoutId as the popover's content; its views are found with findViewById on the
	 * popover.
	 */
	public PopoverView(Context context, int layoutId) {
		super(context);
		mContent = new FrameLayout(context);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setStroke(2, Color.GRAY);
		background.setCornerRadius(8);
		mContent.setBackground(background);
		mContent.setClickable(true);
		addView(mContent, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LayoutInflater.from(context).inflate(layoutId, mContent, true);
	}

	/** The content's size in pixels. */
	public void setContentSizeForViewInPopover(Point size) {
		mContentSize = size;
	}

	/** The view's rect on screen. */
	public static Rect getFrameForView(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
	}

	/**
	 * Shows the popover over group, under originRect (a rect on screen) where it fits, else over
	 * it, kept inside the group. arrowDirections is the caller's mask of the sides it may open to;
	 * the box is drawn without an arrow.
	 */
	public void showPopoverFromRectInViewGroup(ViewGroup group, Rect originRect, int arrowDirections, boolean animated) {
		int[] location = new int[2];
		group.getLocationOnScreen(location);
		Rect origin = new Rect(originRect);
		origin.offset(-location[0], -location[1]);
		int w = Math.min(mContentSize.x, group.getWidth() > 0 ? group.getWidth() : mContentSize.x);
		int h = Math.min(mContentSize.y, group.getHeight() > 0 ? group.getHeight() : mContentSize.y);
		int x = Math.max(0, Math.min(origin.centerX() - w / 2, group.getWidth() - w));
		int y = origin.bottom + h <= group.getHeight() ? origin.bottom : Math.max(0, origin.top - h);
		LayoutParams params = new LayoutParams(w, h);
		params.leftMargin = x;
		params.topMargin = y;
		mContent.setLayoutParams(params);
		group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		bringToFront();
	}

	public void dissmissPopover(boolean animated) {
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
	}

	/** Puts the content of layoutId in place of the current one. */
	public void replacePopoverView(Context context, int layoutId) {
		mContent.removeAllViews();
		LayoutInflater.from(context).inflate(layoutId, mContent, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			Rect r = new Rect();
			mContent.getHitRect(r);
			if (!r.contains((int) event.getX(), (int) event.getY()))
				dissmissPopover(true);
		}
		return true;
	}
}
