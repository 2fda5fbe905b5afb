/*
 * Lays out adapter items left to right and keeps as children only those that touch the view's
 * width. mFirstPosition and mFirstLeft anchor the row, and every layout pass places the kept
 * children one after another from that anchor. A drag from GestureDetector.onScroll and each frame
 * of a fling both go through scrollItemsBy. scrollItemsBy shifts the children (offsetItems), drops
 * and adds items at either edge (fill), then pushes the row back when an end would leave a gap
 * (clamp). Adapter changes, setAdapter and setSelection set mRebuild, so the next onLayout drops
 * every child and rebuilds from the anchor.
 */
package melnorio.hlistview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A horizontal list. Only the items that can be seen are children, laid out left to right from
 * the first visible one; a drag or a fling scrolls them, and a tap that no child takes clicks the
 * item under it.
 */
public class HListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** Adapter position of the first child, and the left edge of that child. */
	private int mFirstPosition, mFirstLeft;
	/**
	 * mDragging turns on at the first scroll of a gesture so onInterceptTouchEvent takes the rest
	 * from children; mSelfTouch records that the down reached this view's own onTouchEvent.
	 */
	private boolean mRebuild = true, mDragging, mSelfTouch;
	/**
	 * Scroller X already applied, so each frame scrolls only by the difference.
	 */
	private int mFlingLastX;
	private final OverScroller mScroller;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mRebuild = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int x = mScroller.getCurrX();
				// When an end stops the items, the fling ends at once instead of pressing against
				// the clamp.
				if (!scrollItemsBy(x - mFlingLastX))
					mScroller.forceFinished(true);
				mFlingLastX = x;
				if (!mScroller.isFinished())
					postOnAnimation(this);
			}
		}
	};

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any running fling.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mDragging = true;
				// distanceX is the previous X minus the current one, so a finger moving left gives
				// a positive value and moves the items left.
				scrollItemsBy(Math.round(distanceX));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mFlingLastX = 0;
				// Velocity is negated so a rightward fling lowers X and scrolls the items right;
				// limits at half the int range keep x - mFlingLastX from overflowing.
				mScroller.fling(0, 0, Math.round(-velocityX), 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
				postOnAnimation(mFlingRunnable);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Only a tap whose down no child consumed clicks an item; children that handle
				// clicks keep them.
				if (!mSelfTouch)
					return false;
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// Children are contiguous and in adapter order, so child i is item
						// mFirstPosition + i.
						int position = mFirstPosition + i;
						return performItemClick(child, position, mAdapter.getItemId(position));
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		mFirstPosition = 0;
		mFirstLeft = 0;
		mRebuild = true;
		requestLayout();
	}

	/** Scrolls so that the item at position is the first one shown, as far as the end allows. */
	@Override
	public void setSelection(int position) {
		if (mAdapter == null)
			return;
		// Kept within 0..count-1; an empty adapter gives max(0, -1) = 0.
		mFirstPosition = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		mFirstLeft = 0;
		mRebuild = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mRebuild || changed) {
			removeAllViewsInLayout();
			mRebuild = false;
		}
		if (mAdapter == null || mAdapter.getCount() == 0) {
			removeAllViewsInLayout();
			return;
		}
		// When the adapter shrank below the anchor, the anchor moves to the last item: count 3
		// with mFirstPosition 5 gives 2, and fill and clamp then close the gaps.
		if (mFirstPosition >= mAdapter.getCount())
			mFirstPosition = mAdapter.getCount() - 1;
		// the children kept are laid out again one after the other
		int left = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		fill();
		clamp();
	}

	private void measureChild(View child) {
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		LayoutParams lp = child.getLayoutParams();
		// Only a positive lp.width is exact; MATCH_PARENT and WRAP_CONTENT are both measured
		// unspecified, so the child takes its natural width.
		int ws = lp != null && lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(ws, MeasureSpec.makeMeasureSpec(h, lp != null && lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY));
	}

	private View addItem(int position, boolean atEnd) {
		// A null convertView means a new view each time; nothing is recycled.
		View child = mAdapter.getView(position, null, this);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null)
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Index -1 appends and 0 prepends; true keeps this from requesting another layout.
		addViewInLayout(child, atEnd ? -1 : 0, lp, true);
		measureChild(child);
		return child;
	}

	/** Drops the children that left the view and adds the items that came into it. */
	private void fill() {
		int width = getWidth();
		int count = mAdapter.getCount();
		// At least one child stays so the anchor survives: children at [-120,-20] and [-20,80]
		// drop the first, then mFirstPosition grows by one and mFirstLeft becomes -20.
		while (getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
			removeViewInLayout(getChildAt(0));
			mFirstPosition++;
			mFirstLeft = getChildAt(0).getLeft();
		}
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= width)
			removeViewInLayout(getChildAt(getChildCount() - 1));
		int right = getChildCount() == 0 ? mFirstLeft : getChildAt(getChildCount() - 1).getRight();
		int position = mFirstPosition + getChildCount();
		// Appends until the right edge is covered or the items run out.
		while (right < width && position < count) {
			View child = addItem(position++, true);
			child.layout(right, 0, right + child.getMeasuredWidth(), child.getMeasuredHeight());
			right += child.getMeasuredWidth();
		}
		// Prepends while a gap shows on the left: mFirstLeft 30 and a previous item 100 wide give
		// mFirstLeft -70.
		while (mFirstLeft > 0 && mFirstPosition > 0) {
			View child = addItem(--mFirstPosition, false);
			mFirstLeft -= child.getMeasuredWidth();
			child.layout(mFirstLeft, 0, mFirstLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	/** Keeps the first item from leaving a gap on the left and the last one on the right. */
	private boolean clamp() {
		if (getChildCount() == 0)
			return false;
		int shift = 0;
		int right = getChildAt(getChildCount() - 1).getRight();
		// Width 500 with the last item ending at 450 gives shift 50; if the first item is shown
		// and that would open a left gap, the left edge wins, so a short list stays left-aligned.
		if (mFirstPosition + getChildCount() == mAdapter.getCount() && right < getWidth())
			shift = getWidth() - right;
		if (mFirstPosition == 0 && mFirstLeft + shift > 0)
			shift = -mFirstLeft;
		if (shift == 0)
			return false;
		offsetItems(shift);
		// The shift can bring items in at the other edge.
		fill();
		return true;
	}

	private void offsetItems(int dx) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).offsetLeftAndRight(dx);
		mFirstLeft += dx;
	}

	/** Scrolls the items dx pixels to the left; false when an end stopped them. */
	private boolean scrollItemsBy(int dx) {
		if (mAdapter == null || getChildCount() == 0 || dx == 0)
			return false;
		// A positive dx moves the children left.
		offsetItems(-dx);
		fill();
		boolean stopped = clamp();
		invalidate();
		return !stopped;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture flags are reset at the start of each gesture.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDragging = false;
			mSelfTouch = false;
		}
		// The detector sees every event, including those children consume, so drags and flings
		// over children still scroll.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Reached on a down only when no child consumed it; returning true keeps the gesture
		// coming here.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			mSelfTouch = true;
		return true;
	}
}
