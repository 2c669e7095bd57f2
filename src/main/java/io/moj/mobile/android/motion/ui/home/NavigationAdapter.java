/*
 * Drives a RecyclerView of navigation entries made of dividers, section headers and clickable
 * items. getItemViewType classifies each NavigationItem, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it. Each item's container view stores its adapter position in
 * a tag, and onClick reads that tag back to report the chosen NavigationItem to the registered
 * listener. The list starts empty and is replaced as a whole through setNavigationItems.
 */
package io.moj.mobile.android.motion.ui.home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.widget.TintableImageView;
import io.moj.mobile.android.motion.util.ProgressBarUtils;

import java.util.Collections;
import java.util.List;

public class NavigationAdapter extends RecyclerView.Adapter<NavigationAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * The view-type constants are layout resource ids themselves, so onCreateViewHolder can
     * inflate the viewType directly.
     */
    private static final int VIEW_TYPE_DIVIDER = R.layout.item_nav_divider;
    private static final int VIEW_TYPE_HEADER = R.layout.item_nav_header;
    private static final int VIEW_TYPE_ITEM = R.layout.item_nav;

    private static final String TAG = NavigationAdapter.class.getSimpleName();

    /**
     * Starts as an empty list, so getItemCount returns 0 before any items are set.
     */
    private List<NavigationItem> navigationItems = Collections.emptyList();

    private OnNavigationListener listener;

    interface OnNavigationListener {
        void onNavigationItemSelected(NavigationItem navigationItem);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // This works because every view type is a layout id. An unknown type is rejected by the
        // switch below.
        final View itemView = layoutInflater.inflate(viewType, parent, false);

        final ViewHolder viewHolder;
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                viewHolder = new ItemViewHolder(itemView);
                break;
            case VIEW_TYPE_DIVIDER:
                viewHolder = new ViewHolder(itemView);
                break;
            case VIEW_TYPE_HEADER:
                viewHolder = new HeaderViewHolder(itemView);
                break;
            default:
                throw new IllegalStateException("onCreateViewHolder() with unknown viewType " + viewType);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);

        // Dividers have no content to bind, so they and any other type fall through without doing
        // anything.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                onBindItem((ItemViewHolder) holder, position);
                break;
            case VIEW_TYPE_HEADER:
                onBindHeader((HeaderViewHolder) holder, position);
                break;
            case VIEW_TYPE_DIVIDER:
            default:
        }
    }

    private void onBindHeader(HeaderViewHolder holder, int position) {
        final NavigationItem navigationItem = navigationItems.get(position);

        holder.titleTextView.setText(navigationItem.getTitleResId(holder.itemView.getContext()));
    }

    private void onBindItem(ItemViewHolder holder, int position) {
        final NavigationItem navItem = navigationItems.get(position);

        // Rows are recycled, so each bind resets the state: not selected, activated, icon shown
        // and spinner hidden. Otherwise state left over from an earlier row would remain.
        holder.itemView.setSelected(false);
        holder.itemView.setActivated(true);
        holder.titleTextView.setText(navItem.getTitleResId(holder.itemView.getContext()));
        holder.iconImageView.setImageResource(navItem.getIconResId());
        holder.iconImageView.setVisibility(View.VISIBLE);
        holder.spinner.setVisibility(View.GONE);
        // The position is stored in the tag that onClick reads back. This binds the click to the
        // position at bind time, so the list must not change without a rebind.
        holder.containerView.setTag(R.id.tag_index, position);
        holder.containerView.setOnClickListener(this);
    }

    @Override
    public int getItemViewType(int position) {
        final NavigationItem navItem = navigationItems.get(position);
        // Divider is checked first, so an item that is both a divider and a header is shown as a
        // divider.
        return navItem.isDivider() ? VIEW_TYPE_DIVIDER : (navItem.isHeader() ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
    }

    @Override
    public int getItemCount() {
        return navigationItems.size();
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are ignored. A view without an index tag is logged and
        // skipped instead of causing a crash.
        if (listener != null) {
            final Object tag = v.getTag(R.id.tag_index);
            final Integer i = (Integer) tag;

            if (i == null) {
                Log.w(TAG, "Could not extract position from view's tag");
            } else {
                listener.onNavigationItemSelected(navigationItems.get(i));
            }
        }
    }

    /**
     * Replaces the reference to the list and redraws every row, because notifyDataSetChanged gives
     * no finer change information.
     */
    void setNavigationItems(List<NavigationItem> navigationItems) {
        this.navigationItems = navigationItems;

        notifyDataSetChanged();
    }

    void setOnNavigationListener(NavigationAdapter.OnNavigationListener listener) {
        this.listener = listener;
    }

    /**
     * Base holder used on its own for dividers, which need no child views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class HeaderViewHolder extends ViewHolder {
        private TextView titleTextView;

        HeaderViewHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
        }
    }

    private static class ItemViewHolder extends ViewHolder {
        private View containerView;
        private TextView titleTextView;
        private TintableImageView iconImageView;
        private ProgressBar spinner;

        ItemViewHolder(View itemView) {
            super(itemView);

            containerView = itemView.findViewById(R.id.container_nav_item);
            titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
            iconImageView = (TintableImageView) itemView.findViewById(R.id.img_icon);
            spinner = (ProgressBar) itemView.findViewById(R.id.img_spinner);

            // The spinner is tinted once when the holder is created, not on each bind.
            ProgressBarUtils.applyTint(spinner, R.color.pinkish_grey);
        }
    }
}
