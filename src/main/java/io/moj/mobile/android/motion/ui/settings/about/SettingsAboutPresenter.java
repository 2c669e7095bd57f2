/*
 * Fills in the about screen's rows from a root view and routes their taps to an OnClickListener.
 * The constructor does all the setup work. It sets row titles and binds this object as click
 * handler through initSetting. It applies theme-resolved logo images and tints, and shows or hides
 * rows from the flavour manager's flags. onClick maps the clicked view id to one listener
 * callback, and setOnClickListener supplies that listener afterwards.
 */
package io.moj.mobile.android.motion.ui.settings.about;

import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.DeviceUtils;

public class SettingsAboutPresenter implements View.OnClickListener {

    private OnClickListener listener;

    SettingsAboutPresenter(View root) {
        View container;

        // Each row container reuses the same child ids txt_title and txt_subtitle, so lookups are
        // scoped to the container, not the root.
        container = root.findViewById(R.id.container_version);
        ((TextView) container.findViewById(R.id.txt_title)).setText(R.string.settings_about_version);
        TextView versionTextView = ((TextView) container.findViewById(R.id.txt_subtitle));
        versionTextView.setText(DeviceUtils.getAppVersion(root.getContext()));
        versionTextView.setVisibility(View.VISIBLE);

        container = root.findViewById(R.id.container_header_legal);
        ((TextView) container.findViewById(R.id.txt_title)).setText(R.string.settings_about_header_legal);

        // The roadside and site rows get their titles and click handling here whatever the flavour
        // is; their visibility is decided further down.
        initSetting(root.findViewById(R.id.container_tos), R.string.settings_about_tos);

        initSetting(root.findViewById(R.id.container_roadside_tos), R.string.settings_about_roadside_tos);

        initSetting(root.findViewById(R.id.container_site), R.string.settings_about_site);
        root.findViewById(R.id.img_mojio_logo).setOnClickListener(this);

        ImageView brandLogo = (ImageView) root.findViewById(R.id.img_brand_logo);
        // A resolved id of 0 means the theme gives no brand image, so the logo is hidden. The same
        // zero check skips the tint when no colour resolves.
        int brandLogoResId = ColorUtils.resolveAttributeToResource(root.getContext(), R.attr.widgetAboutImageResId);
        if (brandLogoResId != 0) {
            brandLogo.setImageResource(brandLogoResId);
            int brandTintColor = ColorUtils.resolveAttributeToColor(root.getContext(), R.attr.widgetAboutImageTint);
            if (brandTintColor != 0) {
                brandLogo.setColorFilter(brandTintColor);
            }
        } else {
            brandLogo.setVisibility(View.GONE);
        }
        // The company logo is tinted with the theme's body text colour only when that attribute
        // resolves to a non-zero value.
        int bodyTintColor = ColorUtils.resolveAttributeToColor(root.getContext(), R.attr.bodyTextOneColor);
        if (bodyTintColor != 0) {
            ((ImageView) root.findViewById(R.id.img_mojio_logo)).setColorFilter(bodyTintColor);
        }

        // Exactly one of the about and privacy rows ends up visible; the other is set to GONE.
        if (App.getFlavourManager().showGenericAboutContainer()) {
            container = root.findViewById(R.id.container_about);
            initSetting(container, R.string.settings_about_about);

            root.findViewById(R.id.container_privacy).setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        } else {
            container = root.findViewById(R.id.container_privacy);
            initSetting(container, R.string.settings_about_privacy);
            container.setVisibility(View.VISIBLE);

            root.findViewById(R.id.container_about).setVisibility(View.GONE);
        }

        // change containers visibility according to flavour manager
		if (App.getFlavourManager().supportsRoadsideAssistance()) {
			root.findViewById(R.id.container_roadside_tos).setVisibility(View.VISIBLE);
			root.findViewById(R.id.divider_roadside_tos).setVisibility(View.VISIBLE);
		} else {
			root.findViewById(R.id.container_roadside_tos).setVisibility(View.GONE);
			root.findViewById(R.id.divider_roadside_tos).setVisibility(View.GONE);
		}

        if (App.getFlavourManager().hasAppSite()) {
            container = root.findViewById(R.id.container_app_site);
            // The title set by this call is replaced just below by the app-site label formatted
            // with the full app name. Only the click binding from initSetting remains in effect.
            initSetting(container, R.string.about_product_site_url);
            container.setVisibility(View.VISIBLE);
			((TextView) container.findViewById(R.id.txt_title)).setText(
					root.getContext().getString(R.string.settings_about_app_site,
							root.getContext().getString(R.string.app_name_full)));

			root.findViewById(R.id.divider_app_site).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.container_app_site).setVisibility(View.GONE);
            root.findViewById(R.id.divider_app_site).setVisibility(View.GONE);
        }

        // Only visibility is switched here; the site row was already titled and bound to this
        // presenter above.
        if (App.getFlavourManager().showAboutMojio()) {
            root.findViewById(R.id.divider_site).setVisibility(View.VISIBLE);
            root.findViewById(R.id.container_site).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.divider_site).setVisibility(View.GONE);
            root.findViewById(R.id.container_site).setVisibility(View.GONE);
        }

        // This row gets no click handler; it shows only the info text in its subtitle, with the
        // title hidden.
        if (App.getFlavourManager().showAboutInfo()) {
            container = root.findViewById(R.id.container_about_info);
            container.findViewById(R.id.txt_title).setVisibility(View.GONE);
            TextView txtSubtitle = (TextView) container.findViewById(R.id.txt_subtitle);
            txtSubtitle.setText(R.string.settings_about_info);
            txtSubtitle.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.container_about_info).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive before a listener is set are dropped.
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.container_tos:
                listener.onTermsOfServiceClicked();
                break;
			case R.id.container_roadside_tos:
				listener.onRoadsideAssistanceTermsClicked();
				break;
			case R.id.container_privacy:
                listener.onPrivacyPolicyClicked();
                break;
            case R.id.container_about:
                listener.onAboutClicked();
                break;
            case R.id.container_site:
                listener.onSiteClicked();
                break;
            // The company logo and the site row both lead to onSiteClicked.
            case R.id.img_mojio_logo:
                listener.onSiteClicked();
                break;
			case R.id.container_app_site:
				listener.onAppSiteClicked();
				break;
        }
    }


    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the row's title and makes this presenter its click handler. The row's id needs a case
     * in onClick to reach the listener; an id with no case does nothing.
     */
    private void initSetting(View container, @StringRes int titleResId) {
        TextView txtTitle = (TextView) container.findViewById(R.id.txt_title);
        txtTitle.setText(titleResId);
        container.setOnClickListener(this);
    }

    /**
     * One callback per tappable row; the brand logo has none because the fragment handles its tap
     * itself.
     */
    public interface OnClickListener {
        void onTermsOfServiceClicked();

		void onRoadsideAssistanceTermsClicked();

        void onPrivacyPolicyClicked();

        void onAboutClicked();

        void onSiteClicked();

        void onAppSiteClicked();
    }
}
