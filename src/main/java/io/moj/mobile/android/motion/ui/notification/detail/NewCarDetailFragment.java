/*
 * Shows a detail card announcing that a car was added, with no map and no action button. Only the
 * time is passed in. onCreate restores it and uses the current time when it is zero. onCreateView
 * fills the card from fixed string resources and hides the action button.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.util.TimeUtils;

import org.joda.time.DateTime;

public class NewCarDetailFragment extends BasicNotificationDetailFragment implements View.OnClickListener {

//region Factory Methods
    public static Bundle newArguments(long timestamp) {
        // Unlike the vehicle-based variants, no vehicle id is stored.
        Bundle bundle = new Bundle();

        bundle.putLong("BUNDLE_KEY_TIMESTAMP", timestamp);

        return bundle;
    }

    public static NewCarDetailFragment newInstance(long timestamp) {
        NewCarDetailFragment frag = new NewCarDetailFragment();
        Bundle data = newArguments(timestamp);
        frag.setArguments(data);
        return frag;
    }
//endregion

//region Fragment Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timestamp = getTimestampFromBundle(getArguments());
        // The time is fixed here once per instance, so every view built for this fragment shows
        // the same time.
        timestamp = timestamp == 0 ? DateTime.now().getMillis() : timestamp;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);
        setDateString(date);
        setCardTitle(getString(R.string.detail_new_car_title));
        setCardBody(getString(R.string.detail_new_car_body));
        // Either the view or the button may be absent; each null check skips hiding instead of
        // failing.
        View actionButton = view != null ? view.findViewById(R.id.btn_action) : null;
        if (actionButton != null)
            actionButton.setVisibility(View.GONE);

        return view;
    }
//endregion

//region TitledChildFragment Methods
    @Override
    public String getTitle() {
        return getString(R.string.detail_notifications_screen_title);
    }
//endregion

//region ScreenChildFragment Methods
    @Override
    public Screen getScreen() {
        // Tags this as the car-added screen for analytics.
        return Screen.NOTIFICATION_CAR_ADDED;
    }
//endregion
}
