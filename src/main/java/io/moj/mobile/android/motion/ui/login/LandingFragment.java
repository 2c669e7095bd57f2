/*
 * The landing screen: it inflates the layout and hands it to a LandingPresenter, which uses the
 * child fragment manager and reports clicks and page swipes back through this fragment as its
 * listener. Each action is tracked as an analytics event, and sign-in and sign-up are passed on to
 * the LoginActivity. The carousel runs only between onResume and onPause.
 */
package io.moj.mobile.android.motion.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;

public class LandingFragment extends LoginFragment implements LandingPresenter.OnLandingClickListener {

    private LandingPresenter presenter;

    public static LandingFragment newInstance() {
        return new LandingFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_landing, container, false);

        // The child fragment manager lets the presenter's nested pages live inside this fragment
        // rather than the activity.
        presenter = new LandingPresenter(root, getChildFragmentManager());
        presenter.setListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started on resume and stopped on pause, so the carousel never advances while the screen
        // is not in the foreground.
        presenter.startCarousel();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stopCarousel();
    }

    @Override
    public Screen getScreen() {
        return Screen.LANDING;
    }

    @Override
    public void showEnvironmentSwitcherDialogue() {
        // Shown through the parent fragment manager under its own tag.
        EnvironmentSwitchDialogFragment.newInstance().show(getFragmentManager(), EnvironmentSwitchDialogFragment.TAG);
    }

    @Override
    public void signIn() {
        trackEvent(Event.LANDING_CLICK_LOGIN);
        getLoginActivity().onStartSignIn();
    }

    @Override
    public void signUp() {
        trackEvent(Event.LANDING_CLICK_REGISTER);
        getLoginActivity().onStartSignUp();
    }

    @Override
    public void pageSelected(boolean swipeRight) {
        // The swipe direction picks between the right and left swipe events.
        trackEvent(swipeRight ? Event.LANDING_SWIPE_RIGHT : Event.LANDING_SWIPE_LEFT);
    }
}
