/*
 * Shows battery help in one of two layouts, with or without a chart, selected by a boolean
 * argument set through newArguments or newInstance; the view carries no further logic.
 */
package io.moj.mobile.android.motion.ui.car_status.help;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.BaseFragment;

public class CurrentBatteryHelpFragment extends BaseFragment {

    private static final String ARG_SHOW_CHART = "ARG_SHOW_CHART";

    public static Bundle newArguments(boolean showChart) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_SHOW_CHART, showChart);
        return bundle;
    }

    public static CurrentBatteryHelpFragment newInstance(boolean showChart) {
        CurrentBatteryHelpFragment frag = new CurrentBatteryHelpFragment();
        Bundle bundle = newArguments(showChart);
        frag.setArguments(bundle);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // getArguments() must be non-null; when the flag itself is absent, the default of false
        // picks the layout without the chart.
        boolean showChart = getArguments().getBoolean(ARG_SHOW_CHART, false);
        int layoutId = showChart ? R.layout.fragment_car_status_current_battery_help_chart :
                R.layout.fragment_car_status_current_battery_help_no_chart;
        View root = inflater.inflate(layoutId, container, false);
        return root;
    }

    @Nullable
    @Override
    public Screen getScreen() {
        return null;
    }
}
