/*
 * Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: the vertical
 * list of the RecyclerView stand-in, with the two members the app calls.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row wholly visible, -1 when none (no rows, or not attached). */
    public int findFirstCompletelyVisibleItemPosition() {
        return view == null ? -1 : view.firstCompletelyVisible();
    }

    /** Brings the row to the top at the next layout (as far as the list can scroll). */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (view != null) {
            view.requestLayout();
        }
    }
}
