/*
 * Asks the user to insert a SIM card, tinting an illustration with the theme's accent color and
 * offering continue and close actions. The continue button and the close menu item's action view
 * share one listener, onClick. It records an analytics event and then hands control to the host
 * OnboardingActivity. The onboarding flag passes from newInstance through the arguments Bundle
 * into onCreate and only affects toolbar setup, since getScreen reports the same screen either
 * way.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.util.BitmapUtils;
import io.moj.mobile.android.motion.util.ToolbarUtils;

import java.util.Collections;
import java.util.Map;

public class OnboardingInsertSIMFragment extends OnboardingFragment implements View.OnClickListener {
    private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
    private boolean isOnboarding;

    public static Bundle newArguments(boolean isOnboarding) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
        return bundle;
    }

    public static OnboardingInsertSIMFragment newInstance(boolean isOnboarding) {
        OnboardingInsertSIMFragment f = new OnboardingInsertSIMFragment();
        f.setArguments(newArguments(isOnboarding));
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOnboarding = getArguments().getBoolean(ARG_IS_ONBOARDING);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_onboarding_insert_sim, container, false);
        root.findViewById(R.id.btn_continue).setOnClickListener(this);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);

        // The flag is inverted before it is passed, so true reaches the toolbar setup only outside
        // onboarding, together with the title resource.
        ToolbarUtils.setupActionBar(getOnboardingActivity(), toolbar, !isOnboarding,
                R.string.onboarding_insert_sim_title);

        // Without this call the framework never invokes onCreateOptionsMenu, so the close action
        // would not be wired.
        setHasOptionsMenu(true);

        ImageView insertSimImageView = (ImageView) root.findViewById(R.id.img_insert_sim);

        // Give the image a color tint.
        TypedValue outValue = new TypedValue();
        // The accentTwoColor attribute resolves to a color resource id, which ContextCompat turns
        // into an ARGB int. That int is paired with Color.BLACK as the only entry handed to
        // applyColorMap.
        getContext().getTheme().resolveAttribute(R.attr.accentTwoColor, outValue, true);
        int colorPrimary = ContextCompat.getColor(getContext(), outValue.resourceId);
        Map<Integer, Integer> colorMap = Collections.singletonMap(Color.BLACK, colorPrimary);

        BitmapUtils.applyColorMap(insertSimImageView, colorMap);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_close, menu);

        MenuItem close = menu.findItem(R.id.close);
        View actionView = close.getActionView();
        // Routes clicks on the close action view into onClick, which dispatches on the clicked
        // view's id.
        actionView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other id matches no case and does nothing. In both cases the event is tracked before
        // the activity is called.
        switch (v.getId()) {
            case R.id.btn_continue:
                trackEvent(Event.ONBOARDING_INSERT_SIM_TAP_CONTINUE);
                getOnboardingActivity().onSIMCardInserted();
                break;
            case R.id.btn_close:
                trackEvent(Event.ONBOARDING_INSERT_SIM_TAP_CLOSE);
                getOnboardingActivity().onExit();
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return Screen.ONBOARDING_INSERT_SIM;
    }
}
