/*
 * Lists diagnostic trouble codes in a RecyclerView as two sections, active then ignored, each led
 * by a header row that exists only when its section has items. setDtcs splits the incoming list by
 * each code's ignored flag, and all position arithmetic (isHeader, isInActiveSection, getDtcItem)
 * derives from the two list sizes. onClick routes taps on a row or its overflow button to the
 * registered OnClickListener. Choosing ignore or unignore from the overflow menu marks the code as
 * updating, so its row shows a spinner until a later setDtcs reports a changed ignored state or
 * clearUpdatingStatus is called. Every change rebinds the whole list through notifyDataSetChanged.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.model.enums.RiskSeverity;
import io.moj.java.sdk.model.values.DiagnosticCode;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DtcListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Receives row and ignore taps; while it is null, onClick does nothing.
     */
    private OnClickListener listener;

    /**
     * Rebuilt by each non-null setDtcs; a code counts as active unless its ignored flag is true.
     */
    private List<DiagnosticCode> activeDtcs = new ArrayList<>();
    private List<DiagnosticCode> ignoredDtcs = new ArrayList<>();
    /**
     * Codes with an ignore or unignore request pending, mapped to the ignored flag each had when
     * the menu item was chosen. A key being present is what makes its row show a spinner.
     */
    private Map<String, Boolean> updatingDtcs = new HashMap<>();


    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result;
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
            result = new HeaderViewHolder(view);
        } else {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_status_dtc, parent, false);
            result = new ViewHolder(rootView);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        // Resource id of bodyTextOneColor, resolved on every bind. It colours text in the active
        // section and tints the overflow button in the ignored section.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.bodyTextOneColor, typedValue, true);
        int bodyTextOneRes = typedValue.resourceId;

        if (isHeader(position)) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // A header inside the active section is the first row; any other header belongs to the
            // ignored section.
            String title = isInActiveSection(position) ? context.getString(R.string.car_status_issues_active) : context.getString(R.string.car_status_issues_ignored);
            headerViewHolder.titleTextView.setText(title);

        } else {
            ViewHolder viewholder = (ViewHolder) holder;
            DiagnosticCode dtcItem = getDtcItem(position);

            if (dtcItem != null) {
                viewholder.dateTextView.setText(getDateText(context, dtcItem));
                viewholder.titleTextView.setText(getTitleText(context, dtcItem));
                viewholder.descriptionTextView.setText(getDescriptionText(dtcItem));
                // The adapter position is stored as a tag on both clickable views so the shared
                // onClick can look up the code. Each notifyDataSetChanged rebinds rows, keeping
                // these tags current.
                viewholder.container.setTag(R.id.tag_index, position);
                viewholder.container.setOnClickListener(this);

                viewholder.severityTextView.setVisibility(dtcItem.getSeverity() == RiskSeverity.HIGH ? View.VISIBLE : View.GONE);

                // A pending code swaps its overflow button for a spinner, so its menu cannot be
                // opened again until the state clears.
                if (!updatingDtcs.containsKey(dtcItem.getCode())) {
                    viewholder.overflowButton.setTag(R.id.tag_index, position);
                    viewholder.overflowButton.setOnClickListener(this);
                    viewholder.overflowButton.setVisibility(View.VISIBLE);
                    viewholder.spinner.setVisibility(View.GONE);
                } else {
                    viewholder.overflowButton.setVisibility(View.GONE);
                    viewholder.spinner.setVisibility(View.VISIBLE);
                }

                // Active rows use themed colours and a red severity label; ignored rows grey out
                // their text and severity label.
                if (isInActiveSection(position)) {
                    typedValue = new TypedValue();
                    context.getTheme().resolveAttribute(R.attr.headerTextColor, typedValue, true);
                    int accentcolor = ContextCompat.getColor(context, typedValue.resourceId);
                    viewholder.dateTextView.setTextColor(accentcolor);
                    viewholder.titleTextView.setTextColor(ContextCompat.getColor(context, bodyTextOneRes));
                    viewholder.descriptionTextView.setTextColor(ContextCompat.getColor(context, bodyTextOneRes));
                    viewholder.overflowButton.setColorFilter(accentcolor);
                    viewholder.severityTextView.setTextColor(ContextCompat.getColor(context, R.color.red));
                } else {
                    int greyColor = ContextCompat.getColor(context, R.color.pinkish_grey);
                    viewholder.dateTextView.setTextColor(greyColor);
                    viewholder.titleTextView.setTextColor(greyColor);
                    viewholder.descriptionTextView.setTextColor(greyColor);
                    viewholder.overflowButton.setColorFilter(ContextCompat.getColor(context, bodyTextOneRes));
                    viewholder.severityTextView.setTextColor(greyColor);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Each non-empty section counts its items plus one header, so 2 active and 3 ignored codes
        // give 3 + 4 = 7 rows.
        return getActiveDtcSectionCount() + getIgnoredDtcSectionCount();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Relies on the tag_index set in onBindViewHolder; only the container and overflow
            // views have this adapter as their click listener.
            int position = (Integer) v.getTag(R.id.tag_index);
            if (isHeader(position)) {
                return;
            }

            final DiagnosticCode dtc = getDtcItem(position);
            Context context = v.getContext();

            switch (v.getId()) {
                case R.id.container_item:
                    listener.onItemClicked(dtc);
                    break;
                case R.id.btn_overflow:
                    Event.CAR_OVERVIEW_DTC_TAP_MENU.track(context);

                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    popup.inflate(R.menu.menu_dtc_ignore);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean result;

                            if (dtc != null) {
                                // The code's current ignored flag is recorded before the listener
                                // is told, and the rebind then shows the spinner for that code.
                                updatingDtcs.put(dtc.getCode(), dtc.getIgnored());
                                listener.onIgnoreClicked(dtc);
                                notifyDataSetChanged();
                                result = true;
                            } else {
                                result = false;
                            }

                            return result;
                        }
                    });

                    // The single menu item reads unignore for an ignored code and ignore
                    // otherwise.
                    String ignoreText = dtc != null && SanityUtils.isTrue(dtc.getIgnored()) ? context.getString(R.string.car_status_issues_dtc_unignore) : context.getString(R.string.car_status_issues_dtc_ignore);
                    MenuItem ignoreMenuItem = popup.getMenu().findItem(R.id.item_dtc_ignore);
                    ignoreMenuItem.setTitle(ignoreText);
                    // The menu is shown through MenuPopupHelper anchored at the tapped button
                    // instead of popup.show(); the cast requires the PopupMenu's menu to be a
                    // MenuBuilder.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(v.getContext(), (MenuBuilder) popup.getMenu(), v);
                    menuHelper.show();
                    break;
            }
        }
    }

    public void setDtcs(List<DiagnosticCode> dtcs) {
        // A null list is ignored, leaving the current rows and spinners unchanged.
        if (dtcs != null) {
            activeDtcs.clear();
            ignoredDtcs.clear();
            for (DiagnosticCode dtc : dtcs) {
                if (SanityUtils.isTrue(dtc.getIgnored())) {
                    ignoredDtcs.add(dtc);
                } else {
                    activeDtcs.add(dtc);
                }
            }

            // Stop showing progress for codes whose ignored state has changed
            Map<String, Boolean> updatingCopy = new HashMap<>(updatingDtcs);
            // Walks a copy of the keys because entries are removed from updatingDtcs inside the
            // loop. A code stays pending until the new list shows its ignored flag differing from
            // the recorded one. Recorded false and now true removes it; recorded false and still
            // false keeps the spinner. Codes absent from the new list stay pending.
            for (String code : updatingCopy.keySet()) {
                for (DiagnosticCode dtc : dtcs) {
                    if (dtc.getCode().equals(code) && SanityUtils.isTrue(updatingDtcs.get(code)) != SanityUtils.isTrue(dtc.getIgnored()) && updatingDtcs.containsKey(code)) {
                        updatingDtcs.remove(code);
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Removes a code from the pending map whatever its ignored flag, and rebinds so that row gets
     * its overflow button back. An unknown code only causes the rebind.
     */
    public void clearUpdatingStatus(String dtcCode) {
        updatingDtcs.remove(dtcCode);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Maps an adapter position to its code, or null for a header. With 2 active and 3 ignored
     * codes, position 1 is activeDtcs[0], position 3 is the ignored header, and position 5 gives
     * ignoredIndex 5 - 3 - 1 = 1.
     */
    private DiagnosticCode getDtcItem(int position) {
        DiagnosticCode result;
        if (isHeader(position)) {
            result = null;
        } else if (isInActiveSection(position)) {
            result = activeDtcs.get(position - 1);
        } else {
            int ignoredIndex = position - getActiveDtcSectionCount() - 1;
            result = ignoredDtcs.get(ignoredIndex);
        }

        return result;
    }

    /**
     * True for the active header and active items, meaning positions below the active section
     * count. It is always false when there are no active codes, so the first header then belongs
     * to the ignored section.
     */
    private boolean isInActiveSection(int position) {
        int activeDtcSectionCount = getActiveDtcSectionCount();
        return activeDtcSectionCount > 0 && position < activeDtcSectionCount;
    }

    /**
     * Item count plus one header, or 0 when empty so that no header row appears.
     */
    private int getActiveDtcSectionCount() {
        int result;
        int size = activeDtcs.size();
        result = size > 0 ? size + 1 : 0;
        return result;
    }

    private int getIgnoredDtcSectionCount() {
        int result;
        int size = ignoredDtcs.size();
        result = size > 0 ? size + 1 : 0;
        return result;
    }

    /**
     * Position 0 is the active header when active codes exist. The ignored header sits right after
     * the active section, at position 0 when there are no active codes.
     */
    private boolean isHeader(int position) {
        int activeDtcSectionCount = getActiveDtcSectionCount();
        int ignoredDtcSectionCount = getIgnoredDtcSectionCount();

        return (activeDtcSectionCount > 0 && position == 0) || (ignoredDtcSectionCount > 0 && activeDtcSectionCount == position);
    }

    /**
     * Each of the three text helpers returns null for a null code.
     */
    private String getDateText(Context context, DiagnosticCode dtcItem) {
        return dtcItem != null ? TimeUtils.formatServerTimestampMedium(context, dtcItem.getTimestamp()) : null;
    }

    private String getTitleText(Context context, DiagnosticCode dtcItem) {
        return dtcItem != null ? context.getString(R.string.car_status_dtc_code_format, dtcItem.getCode()) : null;
    }

    private String getDescriptionText(DiagnosticCode dtcItem) {
        return dtcItem != null ? dtcItem.getDescription() : null;
    }

    /**
     * Callback for row taps and for ignore or unignore choices; onIgnoreClicked receives the code
     * with its ignored flag unchanged from before the request.
     */
    public interface OnClickListener {

        void onItemClicked(DiagnosticCode item);

        void onIgnoreClicked(DiagnosticCode item);
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTextView;

        public HeaderViewHolder(View root) {
            super(root);
            this.titleTextView = (TextView) root.findViewById(R.id.txt_header);
        }

    }


    /**
     * Holds every view of a code row; container and overflowButton are the two click targets that
     * onClick matches by id.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private View container;
        private TextView dateTextView;
        private TextView titleTextView;
        private TextView descriptionTextView;
        private TextView severityTextView;
        private ImageView overflowButton;
        private View spinner;

        public ViewHolder(View root) {
            super(root);

            this.container = root.findViewById(R.id.container_item);
            this.dateTextView = (TextView) root.findViewById(R.id.txt_date);
            this.titleTextView = (TextView) root.findViewById(R.id.txt_title);
            this.descriptionTextView = (TextView) root.findViewById(R.id.txt_description);
            this.severityTextView = (TextView) root.findViewById(R.id.txt_severity);
            this.overflowButton = (ImageView) root.findViewById(R.id.btn_overflow);
            this.spinner = root.findViewById(R.id.img_spinner);
        }
    }

}
