// Stand-in for the support library's RecyclerView: a vertical scrolling list that creates a row
// view holder per adapter item, binds it, rebinds on notifyDataSetChanged and recycles the rows
// when the adapter is swapped out.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out one row per adapter item in a vertical LinearLayout inside a ScrollView, creating and
 * binding every row at once, unlike the support library's RecyclerView, which binds only the rows
 * in view.
 */
public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rows are laid out by a LinearLayout, which already skips work for unchanged sizes. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /** Replaces the adapter; the old adapter's rows are recycled and removed. */
    @SuppressWarnings("unchecked")
    public void swapAdapter(Adapter newAdapter, boolean removeAndRecycleExistingViews) {
        // The removeAndRecycleExistingViews argument is ignored here: the old rows are always
        // recycled and removed, whereas the library keeps them when it is false.
        if (adapter != null) {
            adapter.recyclerView = null;
            for (ViewHolder holder : holders) {
                holder.position = NO_POSITION;
                adapter.onViewRecycled(holder);
            }
            holders.clear();
            rows.removeAllViews();
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            bindRows();
        }
    }

    /** Creates the missing rows, drops the extra ones and binds every row to its item. */
    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            rows.removeView(holder.itemView);
            holder.position = NO_POSITION;
            adapter.onViewRecycled(holder);
        }
        for (int position = 0; position < count; position++) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = position < holders.size() ? holders.get(position) : null;
            if (holder == null || holder.viewType != viewType) {
                if (holder != null) {
                    rows.removeView(holder.itemView);
                    adapter.onViewRecycled(holder);
                }
                holder = adapter.onCreateViewHolder(rows, viewType);
                holder.viewType = viewType;
                rows.addView(holder.itemView, position);
                if (position < holders.size()) {
                    holders.set(position, holder);
                } else {
                    holders.add(holder);
                }
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onViewRecycled(VH holder) {
        }

        /**
         * Rebinds every row at once, whereas the library only schedules the rebind for its next
         * layout pass.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
