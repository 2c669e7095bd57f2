/*
 * Help screen with two small line charts of fixed sample readings, found by the healthy-battery
 * and failing-battery chart ids. Each chart gets its own BatteryTrendHelpPresenter, which styles
 * it, and then a single setData call with a y range of 0 to 10 and one limit line.
 */
package io.moj.mobile.android.motion.ui.car_status.help;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.BaseFragment;

public class BatteryTrendHelpFragment extends BaseFragment {

    public static BatteryTrendHelpFragment newInstance() {
        BatteryTrendHelpFragment fragment = new BatteryTrendHelpFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_car_status_battery_trend_help, container,
                false);

        LineChart chartHealthyBattery = (LineChart)root.findViewById(R.id.chart_healthy_battery);

        BatteryTrendHelpPresenter healthyBattery =
                new BatteryTrendHelpPresenter(chartHealthyBattery);
        // Thirteen points, with the limit line at 0.2, below every sample.
        healthyBattery.setData(0, 10, new float[] {8.2f, 8.8f, 8.5f, 8.7f, 6.8f, 8.7f, 8.7f, 9.6f,
                5.0f, 8.8f, 4.6f, 9.6f, 7.6f}, 0.2f);

        LineChart chartFailingBattery = (LineChart)root.findViewById(R.id.chart_failing_battery);

        BatteryTrendHelpPresenter failingBattery =
                new BatteryTrendHelpPresenter(chartFailingBattery);
        // Fourteen points, with the limit line at 4.0, so seven samples (1.2, 2.1, 1, 2.4, 3.6,
        // 2.6 and 0.8) fall beneath it.
        failingBattery.setData(0, 10, new float[] {7.8f, 6.2f, 7.9f, 5.6f, 1.2f, 2.1f, 1f, 4.6f,
                6.0f, 4.3f, 2.4f, 3.6f, 2.6f, 0.8f}, 4.0f);

        return root;
    }

    @Nullable
    @Override
    public Screen getScreen() {
        return null;
    }
}
