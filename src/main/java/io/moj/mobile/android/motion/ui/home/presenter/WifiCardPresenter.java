/*
 * Renders a Wi-Fi card for a Mojio device and forwards taps to a listener with the device and
 * vehicle id last passed to setMojio. setMojio stores both and hides the card unless the device
 * has a Wi-Fi radio and a vehicle id is given. Otherwise it shows the SSID title plus an online or
 * offline status.
 */
package io.moj.mobile.android.motion.ui.home.presenter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.model.Mojio;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.MojioUtils;

public class WifiCardPresenter implements View.OnClickListener {
    private OnClickListener listener;

    private View root;
    private ImageView imageView;
    private TextView titleTextView;
    private TextView statusTextView;
    private TextView statusSubTextView;

    private Mojio mojio;
    private String vehicleId;

    public WifiCardPresenter(View root) {
        this.root = root;
        this.imageView = (ImageView) root.findViewById(R.id.img_wifi);
        this.titleTextView = (TextView) root.findViewById(R.id.txt_title);
        this.statusTextView = (TextView) root.findViewById(R.id.txt_wifi_title);
        this.statusSubTextView = (TextView) root.findViewById(R.id.txt_wifi_subtitle);

        root.setOnClickListener(this);

        // Starts hidden, with null stored device and vehicle id.
        setMojio(null, null);
    }

    public void setMojio(Mojio mojio, String vehicleId) {
        this.mojio = mojio;
        this.vehicleId = vehicleId;

        if (mojio == null || mojio.getWifiRadio() == null || vehicleId == null) {
            root.setVisibility(View.GONE);
        } else {
            root.setVisibility(View.VISIBLE);

            String wifiSsid = MojioUtils.getWifiSSID(mojio);

            // A missing SSID formats as an empty string rather than null.
            titleTextView.setText(getContext().getString(R.string.home_wifi_title_format, wifiSsid != null ? wifiSsid : ""));

            // Online needs Wi-Fi enabled and the device itself reporting a vehicle id, which is
            // separate from the vehicleId argument.
            if (MojioUtils.isWifiEnabled(mojio) && mojio.getVehicleId() != null) {
                TypedValue mojioOnlineColor = new TypedValue();
                // The online tint comes from a theme attribute with references resolved, and its
                // data is applied as the color filter.
                getContext().getTheme().resolveAttribute(R.attr.statusOneColor, mojioOnlineColor, true);

                imageView.setColorFilter(mojioOnlineColor.data);
                imageView.setImageResource(R.drawable.ic_wifi_solid);

                String wifiProviderStatus = getContext().getString(R.string.home_wifi_provider_status, getContext().getString(R.string.home_wifi_provider), getContext().getString(R.string.home_wifi_status_lte));

                // Both branches set status visibility, icon, filter and text size because the same
                // views are reused across calls; skipping one would keep the previous state's
                // value.
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(R.string.home_wifi_status_online);
                statusSubTextView.setText(wifiProviderStatus);
                statusSubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            } else {
                imageView.clearColorFilter();
                imageView.setImageResource(R.drawable.ic_wifi_solid_disconnected);
                statusTextView.setVisibility(View.GONE);
                statusSubTextView.setText(R.string.home_wifi_status_offline);
                statusSubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Passes the stored values, which may be null if setMojio was last called with nulls.
            listener.onWifiClicked(mojio, vehicleId);
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    private Context getContext() {
        return root.getContext();
    }

    public interface OnClickListener {
        void onWifiClicked(Mojio mojio, String vehicleId);
    }
}
