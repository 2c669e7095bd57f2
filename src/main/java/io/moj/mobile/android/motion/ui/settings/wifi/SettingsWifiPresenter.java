/*
 * Binds the Wi-Fi settings screen for one Mojio. The constructor finds fixed child views under
 * root, sets titles and placeholder text, and registers itself as click and checked-change
 * listener. It also shows or hides two optional sections according to the flavour manager.
 * setMojio pushes a Mojio's Wi-Fi state into the views. Row clicks and master-switch toggles go to
 * OnSettingsChangedListener with the current mojio field, which stays null until setMojio is
 * called. Link rows open their URL directly. The show-password checkbox switches the password
 * field's input type locally and never reaches the listener.
 */
package io.moj.mobile.android.motion.ui.settings.wifi;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.values.WifiRadio;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.helper.FontManager;
import io.moj.mobile.android.motion.util.MojioUtils;
import io.moj.mobile.android.motion.util.UrlUtils;

class SettingsWifiPresenter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private View root;
    private OnSettingsChangedListener listener;
    private Mojio mojio;
    private TextView masterSwitchTextView, ssidTextView, passwordTextView;
    private SwitchCompat masterSwitch;
    private View contentView;
    /**
     * Input type applied when the password text is masked. Code checks the field against this
     * value to tell masked from shown.
     */
    private static final int INPUT_TYPE_PASSWORD = 129;
    /**
     * Input type applied when the password is shown or the placeholder is displayed.
     */
    private static final int INPUT_TYPE_PASSWORD_EMPTY = 1;
    /**
     * True when the current Mojio has a non-empty password. Only then does the show-password
     * checkbox change the masking.
     */
    private boolean passwordProvided = false;
    private CheckBox passwordCheckbox;

    SettingsWifiPresenter(View root) {

        this.root = root;
        View masterSwitchContainer = root.findViewById(R.id.container_master_switch);
        masterSwitchTextView = (TextView) masterSwitchContainer.findViewById(R.id.txt_title);
        masterSwitch = (SwitchCompat) masterSwitchContainer.findViewById(R.id.switch_value);
        // The master switch listener is removed and re-added around programmatic updates in
        // setMojasterSwitch, so only user toggles reach onCheckedChanged.
        masterSwitch.setOnCheckedChangeListener(this);
        contentView = root.findViewById(R.id.container_content);

        View headerContainer = root.findViewById(R.id.container_header_wifi);
        TextView headerTextView = (TextView) headerContainer.findViewById(R.id.txt_title);
        headerTextView.setText(R.string.settings_wifi_header_hotspot);

        View ssidContainer = root.findViewById(R.id.container_ssid);
        ssidContainer.setOnClickListener(this);
        TextView ssidTitleTextView = (TextView) ssidContainer.findViewById(R.id.txt_title);
        ssidTitleTextView.setText(R.string.settings_wifi_ssid);
        ssidTextView = (TextView) ssidContainer.findViewById(R.id.txt_subtitle);
        ssidTextView.setVisibility(View.VISIBLE);
        ssidTextView.setText(R.string.settings_wifi_ssid_empty);

        View passwordContainer = root.findViewById(R.id.container_password);
        passwordContainer.setOnClickListener(this);
        TextView passwordTitleTextView = (TextView) passwordContainer.findViewById(R.id.txt_title);
        passwordTitleTextView.setText(R.string.settings_wifi_password);
        passwordTextView = (TextView) passwordContainer.findViewById(R.id.txt_subtitle);
        passwordTextView.setVisibility(View.VISIBLE);
        passwordTextView.setText(R.string.settings_wifi_password_empty);

        passwordCheckbox = (CheckBox) root.findViewById(R.id.check_password);
        passwordCheckbox.setOnCheckedChangeListener(this);

        View containerZteHotspot = root.findViewById(R.id.container_zte_hotspot_config);
        // Visibility is decided once, here, and is not revisited by setMojio.
        containerZteHotspot.setVisibility(App.getFlavourManager().showWiFiConfigIfZte() ? View.VISIBLE : View.GONE);

        View mobileHotspotContainer = root.findViewById(R.id.container_mobile_hotspot);
        mobileHotspotContainer.setOnClickListener(this);
        TextView mobileHotspotTitleTextView = (TextView) mobileHotspotContainer.findViewById(R.id.txt_title);
        mobileHotspotTitleTextView.setText(R.string.settings_wifi_hotspot_features);
        TextView mobileHotspotSubtitleTextView = (TextView) mobileHotspotContainer.findViewById(R.id.txt_subtitle);
        mobileHotspotSubtitleTextView.setText(R.string.settings_wifi_hotspot_features_link);

        View carrierSiteContainer = root.findViewById(R.id.container_carrier_site);
        carrierSiteContainer.setOnClickListener(this);
        TextView carrierSiteTitleTextView = (TextView) carrierSiteContainer.findViewById(R.id.txt_title);
        carrierSiteTitleTextView.setText(R.string.settings_wifi_hotspot_carrier_site);
        TextView carrierSiteSubtitleTextView = (TextView) carrierSiteContainer.findViewById(R.id.txt_subtitle);
        // The subtitle shows the URL string itself, and onClick launches the same resource.
        carrierSiteSubtitleTextView.setText(R.string.wifi_carrier_account_url);

        carrierSiteContainer.setVisibility(App.getFlavourManager().showWiFiAccountSettingsUrl() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes before the view's first layout are dropped, so state applied while the screen is
        // being built reaches neither the listener nor the password field.
        if (!ViewCompat.isLaidOut(buttonView)) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.switch_value :
                if (listener != null) {
                    // The mojio is null if setMojio has not been called yet.
                    listener.onMasterSwitchChanged(mojio, isChecked);
                }
                break;
            case R.id.check_password:
                // The toggle follows the field's current input type, not the checkbox value. A
                // masked field becomes shown and any other type becomes masked, but only when a
                // password exists. Without a password the current type is reapplied, so the
                // placeholder stays readable.
                int iniInputType = passwordTextView.getInputType();
                int toggledInputType = (iniInputType == INPUT_TYPE_PASSWORD) ?
                        INPUT_TYPE_PASSWORD_EMPTY : INPUT_TYPE_PASSWORD;
                passwordTextView.setInputType((passwordProvided) ?
                        toggledInputType : iniInputType);
                // Hack to keep previous type face
                if (passwordTextView.getInputType() != INPUT_TYPE_PASSWORD) {
                    passwordTextView.setTypeface(App.getFontManager().getTypeface
                            (FontManager.Font.TAHOMA));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, even the link rows do nothing.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.container_ssid:
                    listener.onSSIDClicked(mojio);
                    break;
                case R.id.container_password:
                    listener.onPasswordClicked(mojio);
                    break;
                case R.id.container_mobile_hotspot:
                    UrlUtils.launch(getContext(), R.string.settings_wifi_hotspot_features_link);
                    break;
                case R.id.container_carrier_site:
                    UrlUtils.launch(getContext(), R.string.wifi_carrier_account_url);
                    break;
            }
        }
    }

    public void setMojio(Mojio mojio) {
        this.mojio = mojio;
        // The content section and the master switch both follow MojioUtils.isWifiEnabled, so with
        // Wi-Fi off only the switch row stays visible.
        boolean wifiOn = MojioUtils.isWifiEnabled(mojio);
        setMasterSwitch(wifiOn);
        if (wifiOn) {
            contentView.setVisibility(View.VISIBLE);
            WifiRadio wifiRadio = mojio.getWifiRadio();
            // TextUtils.isEmpty treats null and empty alike, so either case shows the placeholder.
            String ssid = TextUtils.isEmpty(wifiRadio.getSSID())
                    ? getContext().getString(R.string.settings_wifi_ssid_empty)
                    : wifiRadio.getSSID();
            ssidTextView.setText(ssid);

            passwordProvided = TextUtils.isEmpty(wifiRadio.getPassword()) ? false : true;
            String password = (passwordProvided) ? wifiRadio.getPassword() :
                    getContext().getString(R.string.settings_wifi_password_empty);
            // The checkbox keeps its state across setMojio calls, so reloading a Mojio keeps the
            // user's show or hide choice.
            boolean isShowPasswordChecked = passwordCheckbox.isChecked();

            // The text is masked only when a real password exists and showing is not requested;
            // the placeholder is never masked.
            passwordTextView.setInputType((passwordProvided && !isShowPasswordChecked)
                    ? INPUT_TYPE_PASSWORD : INPUT_TYPE_PASSWORD_EMPTY);
            // Hack to keep previous type face
            if (passwordTextView.getInputType() != INPUT_TYPE_PASSWORD) {
                passwordTextView.setTypeface(App.getFontManager().getTypeface
                        (FontManager.Font.TAHOMA));
            }
            // The text is set after the input type and typeface, so it is drawn with the final
            // masking.
            passwordTextView.setText(password);
        } else {
            contentView.setVisibility(View.GONE);
        }
    }

    public void setOnSettingsChangedListener(OnSettingsChangedListener listener) {
        this.listener = listener;
    }

    private void setMasterSwitch(boolean enabled) {
        // unregister listener to avoid call multiple changed events
        masterSwitch.setOnCheckedChangeListener(null);
        // jumpDrawablesToCurrentState skips the thumb animation, so the switch shows the loaded
        // state at once.
        masterSwitch.setChecked(enabled);
        masterSwitch.jumpDrawablesToCurrentState();
        masterSwitchTextView.setText((enabled) ? R.string.on : R.string.off);
        // Re-registered after the update so later user toggles are delivered again.
        masterSwitch.setOnCheckedChangeListener(this);
    }

    private Context getContext() {
        // Resources and URL launches use the root view's context, since the presenter holds no
        // context of its own.
        return root.getContext();
    }

    /**
     * Callbacks get the Mojio that was current when the event fired, which may be null before
     * setMojio.
     */
    public interface OnSettingsChangedListener {
        void onMasterSwitchChanged(Mojio mojio, boolean checked);
        void onSSIDClicked(Mojio mojio);
        void onPasswordClicked(Mojio mojio);
    }
}
