/*
 * Extends ActionMode.Callback with a callback for each item whose checked state changes during
 * multi-choice mode.
 */
package melnorio.hlistview.util.v11;

import android.annotation.TargetApi;
import android.view.ActionMode;

/**
 * A backport of {@link android.widget.AbsListView.MultiChoiceModeListener}.
 */
@TargetApi(11)
public interface MultiChoiceModeListener extends ActionMode.Callback {

	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
}
