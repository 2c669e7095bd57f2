/*
 * Wraps another RecyclerView adapter and adds an optional header row at position 0 and an optional
 * footer row after the last wrapped item. When a header exists, positions are shifted down by one
 * before being passed to the wrapped adapter. Header and footer rows use reserved view types whose
 * holders simply wrap the given views.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerViewHeaderAdapter<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The wrapped adapter must not use these view-type values; any row of type 998 or 999 is
     * created from the header or footer view.
     */
    private static final int TYPE_HEADER = 998;
    private static final int TYPE_FOOTER = 999;

    private T wrappedAdapter;
    private View header;
    private View footer;

    public RecyclerViewHeaderAdapter(T wrapped, View header, View footer) {
        this.wrappedAdapter = wrapped;
        this.header = header;
        this.footer = footer;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with a header, a footer and three wrapped items: position 0 is the header, 1 to
        // 3 map to wrapped positions 0 to 2, and position 4 is the footer.
        return isHeader(position) ? TYPE_HEADER : isFooter(position) ? TYPE_FOOTER : wrappedAdapter.getItemViewType(getWrappedItemPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View staticView = null;

        switch (viewType) {
        case TYPE_HEADER:
            staticView = header;
            break;
        case TYPE_FOOTER:
            staticView = footer;
            break;
        }

        // Only header and footer types get a static holder; every other type is created by the
        // wrapped adapter.
        return staticView == null ? wrappedAdapter.onCreateViewHolder(parent, viewType) : new StaticViewHolder(staticView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer views are fixed, so there is nothing to bind for them.
        if (!isFooter(position) && !isHeader(position)) {
            wrappedAdapter.onBindViewHolder(holder, getWrappedItemPosition(position));
        }
    }

    @Override
    public int getItemCount() {
        int count = wrappedAdapter.getItemCount();

        count += hasHeader() ? 1 : 0;
        count += hasFooter() ? 1 : 0;

        return count;
    }

    public T getWrappedAdapter() {
        return wrappedAdapter;
    }

    /**
     * A hidden footer still counts in getItemCount; GONE only stops it taking up space.
     */
    public void showFooter(boolean show) {
        if (footer != null) {
            footer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private int getWrappedItemPosition(int position) {
        return position - (hasHeader() ? 1 : 0);
    }

    private boolean hasHeader() {
        return header != null;
    }

    private boolean hasFooter() {
        return footer != null;
    }

    /**
     * Without a footer, getItemCount never reaches this position, so in practice this matches only
     * the footer row.
     */
    private boolean isFooter(int position) {
        int count = wrappedAdapter.getItemCount();
        return position >= count + (hasHeader() ? 1 : 0);
    }

    private boolean isHeader(int position) {
        return position < (hasHeader() ? 1 : 0);
    }

    private static class StaticViewHolder extends RecyclerView.ViewHolder {
        StaticViewHolder(View itemView) {
            super(itemView);
        }
    }
}
