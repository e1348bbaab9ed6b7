package github.chenupt.dragtoplayout;

import android.widget.AbsListView;

/**
 * Stand-in for chenupt's AttachUtil (no registry serves it), DragTopLayout's helper.
 */
public class AttachUtil {

    /**
     * True when the list shows its first row at its top, or has no rows.
     */
    public static boolean isAdapterViewAttach(AbsListView listView) {
        return listView.getChildCount() == 0
                || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }
}
