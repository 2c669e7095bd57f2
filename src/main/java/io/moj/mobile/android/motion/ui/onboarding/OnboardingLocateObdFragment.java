/*
 * Helps the user find the vehicle's OBD port by showing a tinted illustration and a help link that
 * opens a web page in WebViewActivity. The onboarding flag goes from newInstance through the
 * arguments Bundle into onCreate. It then picks the analytics screen both for this fragment and
 * for the web page it opens. Only the help text is wired to onClick.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.WebViewActivity;
import io.moj.mobile.android.motion.util.BitmapUtils;
import io.moj.mobile.android.motion.util.ToolbarUtils;

import java.util.Collections;
import java.util.Map;

public class OnboardingLocateObdFragment extends OnboardingFragment
        implements View.OnClickListener {
    private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
    private boolean isOnboarding;

    public static Bundle newArguments(boolean isOnboarding) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
        return bundle;
    }

    public static OnboardingLocateObdFragment newInstance(boolean isOnboarding) {
        Bundle args = newArguments(isOnboarding);
        OnboardingLocateObdFragment f = new OnboardingLocateObdFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, as newInstance does. A missing key reads as false, which selects
        // the add-car screens.
        isOnboarding = getArguments().getBoolean(ARG_IS_ONBOARDING);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_onboarding_locate_obd, container, false);

        // setup the toolbar
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        // Casts the host straight to AppCompatActivity instead of using getOnboardingActivity, so
        // this setup needs only an AppCompatActivity host.
        ToolbarUtils.setupActionBar((AppCompatActivity) getActivity(), toolbar,
                true, null);

        root.findViewById(R.id.txt_help).setOnClickListener(this);

        ImageView obdImageView = (ImageView) root.findViewById(R.id.img_obd);

        // Give the image a color tint.
        TypedValue outValue = new TypedValue();
        // The accent attribute resolves to a color resource id, which is converted to an ARGB int
        // and paired with Color.BLACK as the single entry passed to applyColorMap.
        getContext().getTheme().resolveAttribute(R.attr.accentTwoColor, outValue, true);
        int colorPrimary = ContextCompat.getColor(getContext(), outValue.resourceId);
        Map<Integer, Integer> colorMap = Collections.singletonMap(Color.BLACK, colorPrimary);

        BitmapUtils.applyColorMap(obdImageView, colorMap);

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_help:
                // The locale's language code, for example "en", is the format argument for the URL
                // string resource, so the page follows the device language.
                String languageIso = getContext().getResources().getConfiguration().locale.getLanguage();
                String obdLocatorUrl = getString(R.string.onboarding_show_obd_tool_url, languageIso);
                // The web screen passed along mirrors getScreen: the onboarding web screen when
                // the flag is true, and the add-car web screen otherwise.
                startActivity(WebViewActivity.newIntent(getActivity(), obdLocatorUrl,
                        getString(R.string.onboarding_obd_webview_title),
                        isOnboarding ? Screen.ONBOARDING_LOCATE_OBD_WEB : Screen.ADD_CAR_LOCATE_OBD_WEB));
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return isOnboarding ? Screen.ONBOARDING_LOCATE_OBD : Screen.ADD_CAR_LOCATE_OBD;
    }
}
