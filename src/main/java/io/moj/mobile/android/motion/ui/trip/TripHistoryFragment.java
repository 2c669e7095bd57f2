/*
 * Inflates a layout that carries its own toolbar and installs that toolbar as the activity's
 * action bar with the trip history title. A ViewPager is bound to a TabLayout. The pager's adapter
 * builds one list fragment per tab, each given the vehicle id from the arguments. It works through
 * the child fragment manager, so the pages are owned by this fragment rather than the activity.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.util.ToolbarUtils;

/**
 * Trip history of one vehicle under the activity's toolbar, in three tabs: all, personal and
 * business trips.
 */
public class TripHistoryFragment extends BaseFragment {
    /**
     * Argument key: newInstance writes it and onCreateView reads it back.
     */
    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";

    /**
     * Use this factory rather than the constructor. The vehicle id travels in the arguments
     * bundle, which the platform keeps when it recreates the fragment.
     */
    public static TripHistoryFragment newInstance(String vehicleId) {
        Bundle args = new Bundle();
        args.putString(ARG_VEHICLE_ID, vehicleId);
        TripHistoryFragment fragment = new TripHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trip_history, container, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar((AppCompatActivity) getActivity(), toolbar, true, R.string.trip_history_title);

        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        // The child fragment manager ties the page fragments to this fragment's lifecycle and
        // restores them with it.
        pager.setAdapter(new TripHistoryPagerAdapter(getContext(), getChildFragmentManager(),
                getArguments().getString(ARG_VEHICLE_ID)));
        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tab_layout);
        // Builds one tab per page, labelled by getPageTitle.
        tabLayout.setupWithViewPager(pager);

        return root;
    }

    @Override
    public Screen getScreen() {
        // Each tab's list tracks its own screen.
        return null;
    }

    private static class TripHistoryPagerAdapter extends FragmentPagerAdapter {
        /**
         * Order must match the positions in getItem: 0 all, 1 personal, 2 business. Its length is
         * also the page count.
         */
        private static final int[] TITLES = {
                R.string.trip_history_tab_all,
                R.string.trip_history_tab_personal,
                R.string.trip_history_tab_business
        };

        private final Context context;
        private final String vehicleId;

        TripHistoryPagerAdapter(Context context, FragmentManager fm, String vehicleId) {
            super(fm);
            this.context = context;
            this.vehicleId = vehicleId;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 1 or 2 falls to the all-trips list, which is position 0.
            switch (position) {
                case 1:
                    return TripListPersonalFragment.newInstance(vehicleId);
                case 2:
                    return TripListBusinessFragment.newInstance(vehicleId);
                default:
                    return TripListAllFragment.newInstance(vehicleId);
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only positions 0 to 2 are valid; any other index throws on the array.
            return context.getString(TITLES[position]);
        }
    }
}
