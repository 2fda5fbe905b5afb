/*
 * Stand-in for MuPDF (com.artifex.mupdf, not served): the page reader. It shows the current page
 * with its neighbours beside it; a horizontal drag or fling turns the page, a pinch zooms and a
 * drag then pans. A tap on a link (when links are enabled) hands the link's URI to the fragment,
 * any other tap shows or hides the fragment's thumbnail strip.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import it.weblink.catalogo.DocViewFragment;

public class ReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

	private static final float MAX_SCALE = 5.0f;

	private final DocViewFragment mDoc;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;
	private final SparseArray<View> mChildViews = new SparseArray<View>();
	private Adapter mAdapter;
	private int mCurrent;
	private View mSettled;
	private int mXScroll;
	private float mScale = 1.0f, mPanX, mPanY;
	private boolean mScaling, mLinksEnabled, mFlipBlocked;

	public ReaderView(Context context, DocViewFragment doc) {
		super(context);
		mDoc = doc;
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
	}

	protected void onMoveToChild(int i) {
	}

	protected void onChildSetup(int i, View v) {
	}

	protected void onSettle(View v) {
	}

	protected void onUnsettle(View v) {
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mChildViews.clear();
		removeAllViewsInLayout();
		mSettled = null;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return mChildViews.get(mCurrent);
	}

	@Override
	public void setSelection(int position) {
		setDisplayedViewIndex(position);
	}

	public int getPageCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	/** Shows the 0-based page i; onMoveToChild is told when the page changes. */
	public void setDisplayedViewIndex(int i) {
		if (mAdapter == null || i < 0 || i >= mAdapter.getCount())
			return;
		if (i != mCurrent) {
			mCurrent = i;
			onMoveToChild(i);
		}
		resetZoom();
		requestLayout();
	}

	/** Rebinds every page shown, so that cores set since then are drawn. */
	public void update() {
		mFlipBlocked = false;
		if (mAdapter == null)
			return;
		for (int k = 0; k < mChildViews.size(); k++)
			mAdapter.getView(mChildViews.keyAt(k), mChildViews.valueAt(k), this);
		requestLayout();
		invalidate();
	}

	/** Back to the whole page, then update(). */
	public void refresh(boolean reflow) {
		resetZoom();
		update();
	}

	public void resetupChildren() {
		for (int k = 0; k < mChildViews.size(); k++)
			onChildSetup(mChildViews.keyAt(k), mChildViews.valueAt(k));
	}

	public void setLinksEnabled(boolean b) {
		mLinksEnabled = b;
	}

	/** While the layout changes (rotation), drags turn no page until the next update(). */
	public void bloccaFlipInvolontarioPagine() {
		mFlipBlocked = true;
	}

	private void resetZoom() {
		mScale = 1.0f;
		mPanX = mPanY = 0;
		mXScroll = 0;
	}

	private void moveTo(int i) {
		View old = mChildViews.get(mCurrent);
		if (old != null)
			onUnsettle(old);
		mSettled = null;
		mCurrent = i;
		onMoveToChild(i);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null)
			return;
		int w = getWidth(), h = getHeight();
		for (int k = mChildViews.size() - 1; k >= 0; k--) {
			if (Math.abs(mChildViews.keyAt(k) - mCurrent) > 1 || mChildViews.keyAt(k) >= mAdapter.getCount()) {
				removeViewInLayout(mChildViews.valueAt(k));
				mChildViews.removeAt(k);
			}
		}
		for (int i = Math.max(0, mCurrent - 1); i <= Math.min(mAdapter.getCount() - 1, mCurrent + 1); i++) {
			View v = mChildViews.get(i);
			if (v == null) {
				v = mAdapter.getView(i, null, this);
				addViewInLayout(v, 0, generateDefaultLayoutParams(), true);
				mChildViews.put(i, v);
				onChildSetup(i, v);
			}
			v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			int x = (i - mCurrent) * w + mXScroll;
			v.layout(x, 0, x + w, h);
			boolean current = i == mCurrent;
			v.setScaleX(current ? mScale : 1);
			v.setScaleY(current ? mScale : 1);
			v.setTranslationX(current ? mPanX : 0);
			v.setTranslationY(current ? mPanY : 0);
		}
		View v = mChildViews.get(mCurrent);
		if (v != null && v != mSettled && mXScroll == 0) {
			mSettled = v;
			onSettle(v);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestureDetector.onTouchEvent(event);
		if (!mScaling)
			mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// The page changes at once on release, whereas MuPDF's ReaderView animates the settle and
		// the turn with a Scroller.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int w = getWidth();
			if (mScale <= 1.0f && mAdapter != null && !mFlipBlocked) {
				if (mXScroll < -w / 4 && mCurrent + 1 < mAdapter.getCount())
					moveTo(mCurrent + 1);
				else if (mXScroll > w / 4 && mCurrent > 0)
					moveTo(mCurrent - 1);
			}
			mXScroll = 0;
			requestLayout();
		}
		return true;
	}

	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		View v = mChildViews.get(mCurrent);
		String link = null;
		if (mLinksEnabled && v instanceof PageView) {
			// back from the zoomed, panned view to the page view's own coordinates
			float x = (e.getX() - v.getLeft() - v.getPivotX() - mPanX) / mScale + v.getPivotX();
			float y = (e.getY() - v.getTop() - v.getPivotY() - mPanY) / mScale + v.getPivotY();
			link = ((PageView) v).getLinkAt(x, y);
		}
		if (link != null)
			mDoc.visualizzaPopoverPrezzi(link);
		else if (mDoc.layoutPreview.isShown())
			mDoc.nascondiAnteprima();
		else
			mDoc.mostraAnteprima();
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mScale > 1.0f) {
			float maxX = (mScale - 1) * getWidth() / 2, maxY = (mScale - 1) * getHeight() / 2;
			mPanX = Math.max(-maxX, Math.min(maxX, mPanX - distanceX));
			mPanY = Math.max(-maxY, Math.min(maxY, mPanY - distanceY));
		} else if (!mFlipBlocked) {
			mXScroll -= (int) distanceX;
		}
		requestLayout();
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// a quick horizontal throw turns the page even when the drag was short
		if (mScale <= 1.0f && !mFlipBlocked && Math.abs(velocityX) > Math.abs(velocityY))
			mXScroll = velocityX < 0 ? -getWidth() : getWidth();
		return true;
	}

	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScaling = true;
		return true;
	}

	public boolean onScale(ScaleGestureDetector detector) {
		mScale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
		mXScroll = 0;
		requestLayout();
		return true;
	}

	public void onScaleEnd(ScaleGestureDetector detector) {
		mScaling = false;
		if (mScale <= 1.0f)
			mPanX = mPanY = 0;
	}
}
