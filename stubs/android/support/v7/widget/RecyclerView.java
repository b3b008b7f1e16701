/*
 * Stand-in for the support library's android.support.v7.widget.RecyclerView: a ScrollView holding a
 * vertical LinearLayout with one row per adapter item (holders are rebound, not recycled while
 * scrolling). Rows keep their own click, long-click and context-menu listeners.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {

    private final LinearLayout rows;
    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.view = null;
        }
        for (ViewHolder h : holders) {
            h.position = -1;
        }
        holders.clear();
        rows.removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.view = this;
        }
        refresh();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.view = this;
    }

    /** A size hint for the real widget's layout; rows here are sized by their LinearLayout. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Makes one row per item: rebinds the holder at a position when its view type still fits. */
    @SuppressWarnings("unchecked")
    void refresh() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder h = holders.remove(holders.size() - 1);
            h.position = -1;
            rows.removeView(h.itemView);
        }
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder h = i < holders.size() ? holders.get(i) : null;
            if (h == null || h.viewType != type) {
                if (h != null) {
                    h.position = -1;
                    rows.removeViewAt(i);
                    holders.remove(i);
                }
                h = adapter.onCreateViewHolder(rows, type);
                h.viewType = type;
                holders.add(i, h);
                rows.addView(h.itemView, i);
            }
            h.position = i;
            adapter.onBindViewHolder(h, i);
        }
    }

    /** The first row lying wholly inside the visible area (inside the padding), -1 when none. */
    int firstCompletelyVisible() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (rows.getTop() + row.getTop() >= top && rows.getTop() + row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }

    /** Applies a scrollToPosition once the rows have their places: that row goes to the top. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager != null && layoutManager.pendingPosition >= 0 && rows.getChildCount() > 0) {
            int position = layoutManager.pendingPosition;
            layoutManager.pendingPosition = -1;
            if (position < rows.getChildCount()) {
                scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop() - getPaddingTop());
            }
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        RecyclerView view;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebinds every row of the RecyclerView showing this adapter. */
        public final void notifyDataSetChanged() {
            if (view != null) {
                view.refresh();
            }
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        int position = -1;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The item this holder was last bound to, -1 once its row is gone. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public static abstract class LayoutManager {
        RecyclerView view;
        /** Row to scroll to on the next layout, -1 for none. */
        int pendingPosition = -1;
    }
}
