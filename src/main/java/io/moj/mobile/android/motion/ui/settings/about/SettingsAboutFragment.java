/*
 * Builds the settings "about" screen. It inflates the layout and passes the view to a
 * SettingsAboutPresenter, which fills in and shows or hides the rows. The fragment registers
 * itself as that presenter's listener, so each row tap opens a web page through UrlUtils. The
 * brand logo's tap is wired here directly rather than through the presenter.
 */
package io.moj.mobile.android.motion.ui.settings.about;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.util.UrlUtils;

public class SettingsAboutFragment extends SettingsFragment
		implements SettingsAboutPresenter.OnClickListener, View.OnClickListener {

    private View logoImageView;

    /**
     * Returns null, so the fragment is created with no arguments bundle.
     */
    public static Bundle newArguments() {
        return null;
    }

    public static SettingsAboutFragment newInstance() {
        SettingsAboutFragment f = new SettingsAboutFragment();
        f.setArguments(newArguments());
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_about, container, false);
        // The presenter sets up every row in its constructor, and its onClick ignores taps until a
        // listener is set on the next line.
        SettingsAboutPresenter presenter = new SettingsAboutPresenter(root);

		presenter.setOnClickListener(this);

        // The presenter may hide this logo when the theme supplies no image, but the click
        // listener is attached either way.
        root.findViewById(R.id.img_brand_logo).setOnClickListener(this);

        return root;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_about_title;
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_ABOUT;
    }

    @Override
    public void onTermsOfServiceClicked() {
        Context context = getContext();
        // getContext() returns null once the fragment is detached, so the launch is skipped then.
        if (context != null) {
            UrlUtils.launch(context, getString(R.string.about_terms_url));
        }
    }

	@Override
	public void onRoadsideAssistanceTermsClicked() {
		Context context = getContext();
		if (context != null) {
			UrlUtils.launch(context, R.string.allstate_roadside_terms_url);
		}
	}

	@Override
    public void onPrivacyPolicyClicked() {
        Context context = getContext();
        if (context != null) {
            UrlUtils.launch(context, getString(R.string.about_privacy_url));
        }
    }

    @Override
    public void onAboutClicked() {
        UrlUtils.launch(getContext(), R.string.about_generic_about_url);
    }

    @Override
    public void onSiteClicked() {
        UrlUtils.launch(getContext(), R.string.about_mojio_url);
    }

    @Override
    public void onAppSiteClicked() {
        UrlUtils.launch(getContext(), R.string.about_product_site_url);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_brand_logo:
				String brandLogoUrlString = getString(R.string.about_brand_logo_url);
				// The brand URL string may be empty, and in that case a tap on the logo does
				// nothing.
				if (!TextUtils.isEmpty(brandLogoUrlString)) {
					UrlUtils.launch(getContext(), brandLogoUrlString);
				}
				break;
		}
	}

}
