/*
 * Stand-in for MuPDF (com.artifex.mupdf, not served): one page of the reader. It draws its core's
 * page fitted to the view on a background thread (counted in renderingPages), and the search boxes
 * and link areas over it.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;

public class PageView extends View {

	/** Pages being drawn at this moment; callers wait for 0 before leaving the reader. */
	public static volatile int renderingPages = 0;

	private MuPDFCore core;
	private Bitmap bitmap;
	private MuPDFCore.LinkInfo[] links;
	private RectF[] searchBoxes;
	private boolean highlightLinks;
	private float scale;
	private float left, top;
	private AsyncTask<Void, Void, Bitmap> drawTask;
	private final Paint paint = new Paint();

	public PageView(Context c) {
		super(c);
	}

	/** Shows the core's first page; null shows an empty page until the file is there. */
	public void setPage(MuPDFCore core) {
		if (core == this.core && (bitmap != null || drawTask != null))
			return;
		this.core = core;
		render();
	}

	public void setSearchBoxes(RectF searchBoxes[]) {
		this.searchBoxes = searchBoxes;
		invalidate();
	}

	public void setLinkHighlighting(boolean f) {
		highlightLinks = f;
		invalidate();
	}

	/** Draws the page if it has no drawing yet. */
	public void addHq(boolean update) {
		if (bitmap == null && drawTask == null)
			render();
	}

	/** The page keeps a single drawing at fit size, so there is no separate patch to drop. */
	public void removeHq() {
	}

	/** The URI of the link under the view point (x, y), or null. */
	public String getLinkAt(float x, float y) {
		if (links == null || scale == 0)
			return null;
		float px = (x - left) / scale;
		float py = (y - top) / scale;
		for (MuPDFCore.LinkInfo l : links)
			if (l.rect.contains(px, py))
				return l.uri;
		return null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		render();
	}

	private void render() {
		if (drawTask != null) {
			drawTask.cancel(false);
			drawTask = null;
		}
		if (core == null) {
			bitmap = null;
			links = null;
			invalidate();
			return;
		}
		if (getWidth() == 0 || getHeight() == 0)
			return;
		final MuPDFCore c = core;
		final int w = getWidth(), h = getHeight();
		renderingPages++;
		drawTask = new AsyncTask<Void, Void, Bitmap>() {
			private float s;
			private MuPDFCore.LinkInfo[] l;

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					PointF size = c.getPageSize(0);
					s = Math.min(w / size.x, h / size.y);
					l = c.getPageLinks(0);
					return c.drawPage(0, Math.round(size.x * s), Math.round(size.y * s), 0, 0, Math.round(size.x * s), Math.round(size.y * s));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				renderingPages--;
				if (drawTask != this)
					return;
				drawTask = null;
				if (result != null) {
					bitmap = result;
					links = l;
					scale = s;
					left = (w - result.getWidth()) / 2f;
					top = (h - result.getHeight()) / 2f;
				}
				invalidate();
			}

			@Override
			protected void onCancelled(Bitmap result) {
				renderingPages--;
			}
		};
		drawTask.execute();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null)
			return;
		canvas.drawBitmap(bitmap, left, top, null);
		paint.setStyle(Paint.Style.FILL);
		if (searchBoxes != null) {
			paint.setColor(0x80FFD700);
			for (RectF r : searchBoxes)
				canvas.drawRect(left + r.left * scale, top + r.top * scale, left + r.right * scale, top + r.bottom * scale, paint);
		}
		if (highlightLinks && links != null) {
			paint.setColor(0x400050FF);
			for (MuPDFCore.LinkInfo li : links)
				canvas.drawRect(left + li.rect.left * scale, top + li.rect.top * scale, left + li.rect.right * scale, top + li.rect.bottom * scale, paint);
		}
	}
}
