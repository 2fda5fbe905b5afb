/*
 * Stand-in for MuPDF (com.artifex.mupdf, not served): the reader's adapter, one PageView per
 * catalogue page, each showing the core that the fragment sets for it (null while the page's file
 * is not there yet).
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.weblink.catalogo.DocViewFragment;

import java.util.ArrayList;

public class MuPDFPageAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<MuPDFCore> mCores;

	/** The path and the fragment are the caller's; the pages come from the cores alone. */
	public MuPDFPageAdapter(Context c, ArrayList<MuPDFCore> cores, String pathGenerico, DocViewFragment doc) {
		mContext = c;
		mCores = cores;
	}

	public int getCount() {
		return mCores.size();
	}

	public Object getItem(int position) {
		return mCores.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PageView pageView = convertView instanceof PageView ? (PageView) convertView : new PageView(mContext);
		pageView.setPage(mCores.get(position));
		return pageView;
	}

	/** May run on a background thread; the views pick the core up at the next update. */
	public void setCore(int index, MuPDFCore core) {
		synchronized (mCores) {
			mCores.set(index, core);
		}
	}

	/** Frees the core of the 0-based index, if it is open. */
	public void destroyCore(int index) {
		MuPDFCore core;
		synchronized (mCores) {
			core = mCores.get(index);
			mCores.set(index, null);
		}
		if (core != null)
			core.onDestroy();
	}

	/** page is 1-based; false when that page has no open core. */
	public boolean isCoreHorizontal(int page) {
		MuPDFCore core = page >= 1 && page <= mCores.size() ? mCores.get(page - 1) : null;
		if (core == null || core.countPages() == 0)
			return false;
		PointF size = core.getPageSize(0);
		return size.x > size.y;
	}
}
