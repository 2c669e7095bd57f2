/*
 * Styles the splash view tree from theme attributes once, in the constructor, and afterwards only
 * shows or hides its progress bar. The constructor always tints the progress bar with the welcome
 * foreground color. It then optionally sets the logo drawable and applies color filters to the
 * logo, logo name, partner image and powered-by image. Each optional step is skipped when its
 * attribute resolves to 0, leaving whatever the layout already defines.
 */
package io.moj.mobile.android.motion.ui.splash;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.ProgressBarUtils;

public class SplashPresenter {
    private static final String TAG = SplashPresenter.class.getSimpleName();

    protected View root;
    private ProgressBar progressBar;

    public SplashPresenter(View root) {
        this.root = root;
        progressBar = (ProgressBar) root.findViewById(R.id.progress);
        // Unlike the steps below, this tint has no zero check, so it is always applied.
        ProgressBarUtils.applyTint(progressBar, ColorUtils.resolveAttributeToColor(getContext(), R.attr.welcomeForegroundColor));

        int resNormal = ColorUtils.resolveAttributeToResource(getContext(), R.attr.widgetBrandSplashImageSrc);
        // A resolved resource id of 0 means no drawable is set, and the layout's own image stays.
        if (resNormal != 0)
            ((ImageView) root.findViewById(R.id.img_logo)).setImageResource(resNormal);

        int imageColor = ColorUtils.resolveAttributeToColor(getContext(), R.attr.widgetBrandSplashImageColor);
        // Because 0 is also the value of fully transparent black, a theme cannot use that color as
        // a filter; it is treated as unset.
        if (imageColor != 0)
            ((ImageView) root.findViewById(R.id.img_logo)).setColorFilter(imageColor);

        int imageTextColor = ColorUtils.resolveAttributeToColor(getContext(), R.attr.widgetBrandSplashTextColor);
        if (imageTextColor != 0)
            ((ImageView) root.findViewById(R.id.img_logo_name)).setColorFilter(imageTextColor);

        int partnerSplashImageColor = ColorUtils.resolveAttributeToColor(getContext(), R.attr.widgetPartnerSplashImageColor);
        if (partnerSplashImageColor != 0)
            ((ImageView) root.findViewById(R.id.img_partner_splash)).setColorFilter(partnerSplashImageColor);

        int poweredByMojioColor = ColorUtils.resolveAttributeToColor(getContext(), R.attr.widgetPoweredByMojioColor);
        if (poweredByMojioColor != 0)
            ((ImageView)root.findViewById(R.id.img_powered)).setColorFilter(poweredByMojioColor);
    }

    /**
     * The context comes from the root view, so callers pass only the view.
     */
    private Context getContext() {
        return root.getContext();
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }
}
