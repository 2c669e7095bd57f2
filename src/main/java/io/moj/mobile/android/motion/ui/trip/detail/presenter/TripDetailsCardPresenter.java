/*
 * Drives the trip-details card. setTrip fills the title date, the locations and the business-tag
 * badge, and the overflow button opens a popup whose handled item reports a tag request to an
 * OnTripTagClickListener. The badge's visibility is the only record of tag state: isTagActivated
 * reads it, and setTrip and setTagActivated write it. A menu click only reports the request and
 * never changes the badge itself. setTaggingInProgress swaps the overflow button for a spinner
 * while the request runs.
 */
package io.moj.mobile.android.motion.ui.trip.detail.presenter;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.moj.java.sdk.model.Trip;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.TripTag;
import io.moj.mobile.android.motion.ui.trip.TripLocationsPresenter;
import io.moj.mobile.android.motion.ui.trip.TripTitlePresenter;
import io.moj.mobile.android.motion.util.ProgressBarUtils;

public class TripDetailsCardPresenter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    private View root;

    private TripTitlePresenter titlePresenter;

    private TripLocationsPresenter locationsPresenter;

    private View tagTextView;

    private View overflowImageView;

    private OnTripTagClickListener listener;

    private Trip trip;

    private ProgressBar progressBar;

    public TripDetailsCardPresenter(View root) {
        // Only visibility toggling uses this card view; every other view is looked up from the
        // passed root.
        this.root = root.findViewById(R.id.card_trip_details);

        titlePresenter = new TripTitlePresenter((TextView) root.findViewById(R.id.txt_title));

        locationsPresenter = new TripLocationsPresenter(root.findViewById(R.id.container_trip_locations));

        tagTextView = root.findViewById(R.id.txt_tag_business);

        overflowImageView = root.findViewById(R.id.img_overflow);
        overflowImageView.setOnClickListener(this);

        progressBar = (ProgressBar) root.findViewById(R.id.progress_tag);
        TypedValue outValue = new TypedValue();
        // The attribute is resolved with references followed, and its data is used directly as the
        // tint color.
        root.getContext().getTheme().resolveAttribute(R.attr.accentOneColor, outValue, true);
        ProgressBarUtils.applyTint(progressBar, outValue.data);

        setTrip(null);
    }

    @Override
    public void onClick(View v) {
        // Only the overflow button registers this listener, so other ids fall through.
        switch (v.getId()) {
            case R.id.img_overflow:
                Context context = root.getContext();

                // A new menu is built on every click, so its label always matches the badge at
                // that moment.
                PopupMenu menu = new PopupMenu(context, overflowImageView);
                menu.inflate(R.menu.menu_trip_details);
                menu.setOnMenuItemClickListener(this);

                MenuItem item = menu.getMenu().findItem(R.id.menu_item_mark_business);
                // The title reads "unmark" while the badge is visible and "mark" otherwise.
                item.setTitle(isTagActivated() ? context.getString(R.string.trip_details_category_unmark_as_business)
                        : context.getString(R.string.trip_details_category_mark_as_business));

                MenuPopupHelper menuHelper = new MenuPopupHelper(root.getContext(), (MenuBuilder) menu.getMenu(), overflowImageView);
                menuHelper.show();

                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menu_item_mark_business:
                // The state sent is the badge state at the time of the tap, not the desired one.
                // The item counts as handled even when there is no listener or trip.
                if (listener != null && trip != null)
                    listener.onTripTagClicked(trip.getId(), isTagActivated());
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Receives the trip id and whether the business badge was showing when the item was tapped.
     */
    public interface OnTripTagClickListener {
        void onTripTagClicked(String tripId, boolean tag);
    }

    public void setTrip(Trip trip) {
        this.trip = trip;

        if (trip == null)
            root.setVisibility(View.GONE);
        else {
            root.setVisibility(View.VISIBLE);

            // INVISIBLE keeps the badge's space, so the layout does not shift when tagging
            // changes.
            tagTextView.setVisibility(TripTag.BUSINESS.isTagged(trip) ? View.VISIBLE : View.INVISIBLE);
            titlePresenter.setDate(trip.getStartTimestamp());
            locationsPresenter.setTrip(trip);
        }
    }

    public boolean isTagActivated() {
        return tagTextView.getVisibility() == View.VISIBLE;
    }

    public void setTagActivated(boolean activated) {
        tagTextView.setVisibility(activated ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTaggingInProgress(boolean taggingInProgress) {
        // While tagging runs, the overflow button is GONE, so the menu cannot be reopened until
        // this is called with false.
        overflowImageView.setVisibility(taggingInProgress ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(taggingInProgress ? View.VISIBLE : View.GONE);
    }

    public void setOnTripTagClickListener(OnTripTagClickListener listener) {
        this.listener = listener;
    }
}
