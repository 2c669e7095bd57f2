/*
 * Drives one chart with a TabLayout, keeping chart data for each tab key and choosing which tab to
 * display. Subclasses list the tab keys in the same order as the layout's tabs, and the
 * constructor tags each layout tab with its key. Every setData call or tab change runs invalidate.
 * invalidate hides the whole root when no tab has entries; otherwise it settles on a tab and lets
 * the subclass draw it through onUpdate. Until the user picks a tab, the selection moves to the
 * first tab in getTabs order that has data.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class TabChartPresenter<T extends TabChartPresenter.Tab, C extends Chart, D extends ChartData> implements TabLayout.OnTabSelectedListener {
    private static final String TAG = TabChartPresenter.class.getSimpleName();

    private final View root;
    private final C chart;
    private final TabLayout tabLayout;
    private final Map<T, D> chartData = new HashMap<>();

    /**
     * Set by the first user tab click and never reset; from then on invalidate keeps the user's
     * tab, even if it has no data.
     */
    private boolean userSelectedTab = false;

    public TabChartPresenter(View root) {
        this.root = root;
        // The root must contain views with ids chart and tab_graph; the unchecked cast assumes the
        // chart view is of type C.
        this.chart = (C) root.findViewById(R.id.chart);
        this.chart.setNoDataText(getContext().getString(R.string.chart_no_data));

        this.tabLayout = (TabLayout) root.findViewById(R.id.tab_graph);
        this.tabLayout.setOnTabSelectedListener(this);

        T[] tabs = getTabs();
        // The layout must already hold at least as many tabs as getTabs returns, since getTabAt
        // gives null past the end.
        for (int i = 0; i < tabs.length; i++) {
            TabLayout.Tab layoutTab = tabLayout.getTabAt(i);
            layoutTab.setTag(tabs[i]);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        userSelectedTab = true;
        onTabSelected(tab, true);
    }

    /**
     * Clears any highlighted values, then re-runs invalidate; when invalidate itself calls this
     * after selecting a tab, that tab is now selected, so the inner run ends in onUpdate.
     */
    public void onTabSelected(TabLayout.Tab tab, boolean userSelected) {
        Log.d(TAG, "onTabSelected(" + tab.getPosition() + ", " + userSelected + ")");

        chart.highlightValues(null);
        invalidate();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabUnselected(" + tab.getPosition() + ")");
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabReselected(" + tab.getPosition() + ")");
    }

    public abstract T[] getTabs();

    public abstract void onUpdate(T type);

    public void setData(T chartType, D data) {
        chartData.put(chartType, data);

        invalidate();
    }

    public D getData(T chartType) {
        return chartData.get(chartType);
    }

    public void setVisibility(boolean visibility) {
        this.root.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public boolean hasData(T chartType) {
        D data = this.chartData.get(chartType);
        // Only the first data set is checked for entries; later sets are not consulted.
        return data != null && data.getDataSetCount() > 0 && data.getDataSetByIndex(0).getEntryCount() > 0;
    }

    public C getChart() {
        return chart;
    }

    public T getSelectedTab() {
        // Reads back the key stored as the tag in the constructor.
        return (T) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
    }

    public TabLayout.Tab getLayoutTab(T type) {
        // find the tab with the specified tag field
        for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(i);

            // Compares by identity, so the key must be the same object returned by getTabs;
            // returns null when no tab carries it.
            if (tab.getTag() == type) {
                return tab;
            }
        }

        return null;
    }

    private T getFirstTabWithData(T defaultTab) {
        for (T type : getTabs()) {
            if (hasData(type)) {
                return type;
            }
        }

        return defaultTab;
    }

    public Context getContext() {
        return root.getContext();
    }

    protected void invalidate() {
        // get final list of objects to display
        Set<T> data = new HashSet<>();
        for (T type : getTabs()) {
            if (hasData(type)) {
                data.add(type);
            }
        }

        // determine if we have anything to display
        if (data.isEmpty()) {
            setVisibility(false);
        } else {
            setVisibility(true);

            T selectedTab = getSelectedTab();
            // Example: before any user click, with tab 0 empty and tab 1 holding entries,
            // newSelect is tab 1 even if tab 0 is selected.
            T newSelect = userSelectedTab ? selectedTab : getFirstTabWithData(selectedTab);

            // if the tab we ideally want isn't initially selected, then reselect it now without triggering any listeners
            TabLayout.Tab tab = getLayoutTab(newSelect);

            // The listener is detached while selecting so the change does not reach
            // onTabSelected(Tab) and get counted as a user choice; it is reattached before the
            // follow-up call.
            if (!tab.isSelected()) {
                tabLayout.setOnTabSelectedListener(null);
                tab.select();
                tabLayout.setOnTabSelectedListener(this);
                onTabSelected(tab, false);
            }
            else {
                onUpdate(newSelect);
            }
        }
    }

    /**
     * Marker type for tab keys; it declares no members.
     */
    public interface Tab {

    }
}
