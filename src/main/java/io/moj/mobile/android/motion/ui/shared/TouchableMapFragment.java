/*
 * Wraps the map view from SupportMapFragment in a TouchPassthroughLayout and sends touches on that
 * layout to an optional listener. getView returns the inner map view, not the wrapper added to the
 * hierarchy. The options factory copies the arguments a stock SupportMapFragment builds, so this
 * subclass is set up the same way.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import io.moj.mobile.android.motion.ui.widget.TouchPassthroughLayout;

public class TouchableMapFragment extends SupportMapFragment implements View.OnTouchListener {
    /**
     * Optional; while it is null, onTouch returns false for every event.
     */
    private View.OnTouchListener listener;
    private View wrappedView;
    private TouchPassthroughLayout touchLayout;

    //makes a normal map a touchable map
    public static TouchableMapFragment newInstance() {
        return new TouchableMapFragment();
    }

    //makes a passed in map a touchable map
    public static TouchableMapFragment newInstance(GoogleMapOptions mapOptions) {
        // This fragment is created only for its arguments bundle and is never attached.
        SupportMapFragment hack = SupportMapFragment.newInstance(mapOptions);
        TouchableMapFragment actual = new TouchableMapFragment();
        actual.setArguments(hack.getArguments());
        return actual;
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup viewGroup,
            Bundle bundle) {

        // Must run before the wrapper is built, because the wrapper holds this view and getView
        // returns it.
        wrappedView = super.onCreateView(layoutInflater, viewGroup, bundle);

        touchLayout = new TouchPassthroughLayout(getActivity());
        touchLayout.addView(wrappedView);
        touchLayout.setOnTouchListener(this);

        return touchLayout;
    }

    //return the wrapped view, important so MapFragment can
    //pull fragment content out for the map
    @Override
    @Nullable
    public View getView() {
        return wrappedView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the listener's result, so the listener decides whether the event is consumed.
        return listener != null && listener.onTouch(v, event);
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        this.listener = listener;
    }

}
