/*
 * Base for notification detail screens without a map. It shows a card with a date, a title, and
 * either a text or an image body, plus an action button. Pressing the button opens a Google Maps
 * search for mechanics around the user's last known location. Subclasses read the vehicle id and
 * timestamp with the static helpers and fill the card through the protected setters once
 * onCreateView has bound the views.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;

public abstract class BasicNotificationDetailFragment extends BaseToolbarFragment implements View.OnClickListener {

    protected static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";
    protected static final String BUNDLE_KEY_TIMESTAMP = "BUNDLE_KEY_TIMESTAMP";

    private SwipeRefreshLayout swipeRefreshLayout;
    private View cardContainer;
    private TextView dateTextView;
    private TextView titleTextView;
    private TextView bodyTextView;
    private ImageView bodyImageView;
    private Button actionButton;

    protected String vehicleId;
    protected long timestamp;

    /**
     * Returns 0 both for a null bundle and for a missing key, so callers cannot tell those two
     * cases apart.
     */
    public static long getTimestampFromBundle(Bundle bundle) {
        return bundle == null ? 0 : bundle.getLong(BUNDLE_KEY_TIMESTAMP, 0);
    }

    public static String getVehicleIdFromBundle(Bundle bundle) {
        return bundle == null ? null : bundle.getString(BUNDLE_KEY_VEHICLE_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_detail_title_description, container, false);

        this.swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.layout_refresh);
        SwipeRefreshLayoutUtils.setColorScheme(this.swipeRefreshLayout);

        this.cardContainer = root.findViewById(R.id.card_title_description);
        View view = root.findViewById(R.id.container_title);
        this.dateTextView = (TextView) view.findViewById(R.id.txt_date);
        this.titleTextView = (TextView) view.findViewById(R.id.txt_title);
        this.bodyTextView = (TextView) root.findViewById(R.id.txt_view_detail_body);
        this.bodyImageView = (ImageView) root.findViewById(R.id.img_view_detail_body);

        this.actionButton = (Button) root.findViewById(R.id.btn_action);
        this.actionButton.setOnClickListener(this);

        // Default label; subclasses can replace it with setButtonText after calling super.
        setButtonText(getString(R.string.detail_find_mechanic));

        return root;
    }

    @Override
    public void onClick(View v) {
        // Only the action button is registered with this listener; any other id falls through and
        // is ignored.
        switch (v.getId()) {
            case R.id.btn_action:
                // Builds a maps intent from the last known user location and the mechanic query
                // string, then starts it.
                Location location = App.getGoogleApiClientHelper().getLastUserLocation();
                Intent mapIntent = MapUtils.newGoogleMapsIntent(location, null, getString(R.string.detail_map_query_mechanic));
                startActivity(mapIntent);
                break;
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            SwipeRefreshLayoutUtils.startRefreshing(this.swipeRefreshLayout);
        } else {
            this.swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Toggles the card and the button together; the refresh layout keeps its own visibility.
     */
    public void setContentVisibility(int visibility) {
        this.cardContainer.setVisibility(visibility);
        this.actionButton.setVisibility(visibility);
    }

    protected void setDateString(String text) {
        this.dateTextView.setText(text);
    }

    protected void setCardTitle(String text) {
        titleTextView.setText(text);
    }

    /**
     * A null string leaves both views as they are. A non-null string hides the image but does not
     * itself make the text view visible.
     */
    protected void setCardBody(String text) {
        if (text != null) {
            this.bodyImageView.setVisibility(View.GONE);
            this.bodyTextView.setText(text);
        }
    }

    /**
     * A null bitmap changes nothing. Otherwise the text view is hidden and the image is set,
     * without changing the image view's own visibility.
     */
    protected void setCardBody(Bitmap bitmap) {
        if (bitmap != null) {
            this.bodyTextView.setVisibility(View.GONE);
            this.bodyImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Must be called after onCreateView, since actionButton is bound there.
     */
    protected void setButtonText(String text) {
        this.actionButton.setText(text);
    }

}
