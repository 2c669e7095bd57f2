/*
 * Binds the account settings screen: the constructor finds each row container under the root view,
 * fills its title, subtitle and tinted icon, and registers itself as the click handler. The
 * parking payment, emergency contacts and delete account rows appear only when the flavour manager
 * enables them. setUser later fills the name, email and phone subtitles from a User, and
 * setMeasurementUnit refreshes the unit subtitle. onClick turns a row tap into a call on the
 * OnSettingsChangedListener, passing the user last stored by setUser where the callback takes one;
 * with no listener set, taps are dropped.
 */
package io.moj.mobile.android.motion.ui.settings.account;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.User;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.model.MeasurementUnit;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.UserUtils;

import java.util.Locale;

public class SettingsAccountPresenter implements View.OnClickListener {

    private static final String TAG = SettingsAccountPresenter.class.getSimpleName();

    /**
     * Callbacks for row taps; the methods that take a User receive whatever setUser last stored,
     * which is null before the first call.
     */
    public interface OnSettingsChangedListener {
        void onNameClicked(User user);

        void onEmailClicked(User user);

        void onPhoneClicked(User user);

        void onMetricsClicked();

        void onPaymentClicked();

        void onExportTripsClicked(User user);

        void onEmergencyContactsClicked();

        void onLogout(User user);

        void onDeleteAccountClicked();
    }

    private View root;
    private TextView nameTextView;
    private TextView emailTextView;
    private TextView phoneTextView;
    private TextView unitTextView;
    private OnSettingsChangedListener listener;
    /**
     * Last user given to setUser; it is read on every click, so it may still be null if no user
     * has been set.
     */
    private User user;

    SettingsAccountPresenter(View root) {
        this.root = root;

        // Both section headers use the same title id, so the title view is looked up inside the
        // specific header container rather than directly under root.
        TextView titleTextView = (TextView) root.findViewById(R.id.container_profile_header).findViewById(R.id.txt_title);
        titleTextView.setText(R.string.settings_account_header_profile);

        View nameContainer = root.findViewById(R.id.container_name);
        nameContainer.setOnClickListener(this);
        // The name row shows a placeholder subtitle until setUser supplies a name.
        nameTextView = initSetting(nameContainer, R.string.settings_account_name, R.string.settings_account_name_empty);
        nameTextView.setVisibility(View.VISIBLE);

        View emailContainer = root.findViewById(R.id.container_email);
        emailContainer.setOnClickListener(this);
        // Passing 0 leaves the subtitle untouched; setUser fills in the email later.
        emailTextView = initSetting(emailContainer, R.string.settings_account_email, 0);
        emailTextView.setVisibility(View.VISIBLE);

        View phoneContainer = root.findViewById(R.id.container_phone);
        phoneTextView = initSetting(phoneContainer, R.string.settings_account_phone, 0);
        phoneContainer.setOnClickListener(this);
        phoneTextView = initSetting(phoneContainer, R.string.settings_account_phone, 0);
        phoneTextView.setVisibility(View.VISIBLE);

        // The accent colour comes from the theme: resolveAttribute follows references, and
        // resourceId is then read as a colour resource, so the attribute must reference a colour
        // resource rather than hold a literal value.
        TypedValue themeAccentColor = new TypedValue();
        root.getContext().getTheme().resolveAttribute(R.attr.accentOneColor, themeAccentColor, true);
        int iconColor = ContextCompat.getColor(root.getContext(), themeAccentColor.resourceId);

        View unitContainer = root.findViewById(R.id.container_unit);
        unitContainer.setOnClickListener(this);
        // The stored preference key is mapped back to a unit; if fromKey yields null, the subtitle
        // id becomes 0 and the subtitle is left unchanged.
        MeasurementUnit currentUnit = MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(getContext()));
        int unitResId = currentUnit == null ? 0 : currentUnit.getResId();
        unitTextView = initSetting(unitContainer, R.string.settings_general_unit, unitResId, R.drawable.ic_equalizer_black_24dp, iconColor);
        unitTextView.setVisibility(View.VISIBLE);

        View paymentContainer = root.findViewById(R.id.container_payment);
        // The payment row is wired up only when the flavour supports parking; otherwise GONE
        // removes it from the layout so it takes no space.
        if (App.getFlavourManager().supportsParking()) {
            paymentContainer.setOnClickListener(this);
            initSetting(paymentContainer, R.string.settings_account_payment, R.drawable.ic_credit_card_icon_24, iconColor);
        } else {
            paymentContainer.setVisibility(View.GONE);
        }

        View exportContainer = root.findViewById(R.id.container_trip_export);
        exportContainer.setOnClickListener(this);
        initSetting(exportContainer, R.string.settings_account_export_trip, R.drawable.ic_file_upload_black_24px, iconColor);

        titleTextView = (TextView) root.findViewById(R.id.container_interface_header).findViewById(R.id.txt_title);
        titleTextView.setText(R.string.settings_account_header_interface);

        View emergencyContainer = root.findViewById(R.id.container_emergency_contacts);
        if (App.getFlavourManager().isSOSEnabled()) {
            emergencyContainer.setOnClickListener(this);
            initSetting(emergencyContainer, R.string.settings_account_emergency_contacts, R.drawable.ic_emergency_contacts, iconColor);
        } else {
            emergencyContainer.setVisibility(View.GONE);
        }

        View logoutContainer = root.findViewById(R.id.container_logout);
        logoutContainer.setOnClickListener(this);
        initSetting(logoutContainer, R.string.settings_account_logout, R.drawable.ic_person_outline_black_24px, iconColor);

        View deleteAccountDivider = root.findViewById(R.id.view_divider_delete_account);
        View deleteAccountContainer = root.findViewById(R.id.container_delete_account);

        // The delete row and its divider are toggled together, so no divider is left behind when
        // the row is hidden; this row's icon is tinted severity red instead of the accent colour.
        if (App.getFlavourManager().isDeleteAccountEnabled()) {
            initSetting(deleteAccountContainer, R.string.settings_account_delete_account, R.drawable.ic_delete_forever_black_24dp, ContextCompat.getColor(getContext(), R.color.severityRed));
            deleteAccountContainer.setVisibility(View.VISIBLE);
            deleteAccountDivider.setVisibility(View.VISIBLE);
            deleteAccountContainer.setOnClickListener(this);
        } else {
            deleteAccountContainer.setVisibility(View.GONE);
            deleteAccountDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Updates only the unit subtitle text; the stored measurement preference is not written here.
     */
    void setMeasurementUnit(MeasurementUnit unit) {
        unitTextView.setText(unit.getResId());
    }

    @Override
    public void onClick(View v) {
        // The switch keys on the tapped container's id, which matches the containers registered in
        // the constructor; an id with no case does nothing.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.container_name:
                    listener.onNameClicked(user);
                    break;

                case R.id.container_email:
                    listener.onEmailClicked(user);
                    break;

                case R.id.container_phone:
                    listener.onPhoneClicked(user);
                    break;

                case R.id.container_unit:
                    listener.onMetricsClicked();
                    break;

                case R.id.container_payment:
                    listener.onPaymentClicked();
                    break;

                case R.id.container_trip_export:
                    listener.onExportTripsClicked(user);
                    break;

                case R.id.container_emergency_contacts:
                    listener.onEmergencyContactsClicked();
                    break;

                case R.id.container_logout:
                    listener.onLogout(user);
                    break;

                case R.id.container_delete_account:
                    listener.onDeleteAccountClicked();
                    break;
            }
        }
    }

    /**
     * Stores the user for later clicks and, if it is non-null, refreshes the name, email and phone
     * subtitles; a null user is stored but the text already shown stays as it was.
     */
    public void setUser(final User user) {
        this.user = user;
        if (user != null) {
            @ColorInt int placeholderTextColor = ContextCompat.getColor(getContext(), R.color.text_light);
            @ColorInt int enteredTextColor = ContextCompat.getColor(getContext(), R.color.text_medium);

            String name = UserUtils.getName(user);
            // A null or empty name falls back to the placeholder string in the lighter colour, so
            // a missing name looks different from an entered one.
            if (TextUtils.isEmpty(name)) {
                nameTextView.setText(R.string.settings_account_name_empty);
                nameTextView.setTextColor(placeholderTextColor);
            } else {
                nameTextView.setText(name);
                nameTextView.setTextColor(enteredTextColor);
            }

            emailTextView.setText(UserUtils.getDefaultEmail(user));

            // The phone number is formatted for the device locale; if parsing throws, the error is
            // logged and the phone subtitle keeps its previous text.
            final String phoneNumber = UserUtils.getFirstVerifiedPhoneNumber(user);
            Locale locale = getContext().getResources().getConfiguration().locale;
            try {
                phoneTextView.setText(PhoneUtils.formatFriendly(phoneNumber, locale));
            } catch (NumberParseException e) {
                Log.e(TAG, "Error formatting user phone number '" + phoneNumber + "'", e);
            }
        }
    }

    public void setOnSettingsChangedListener(final OnSettingsChangedListener listener) {
        this.listener = listener;
    }

    private Context getContext() {
        return root.getContext();
    }

    /**
     * Sets a row's title and returns its subtitle view so the caller can fill it in later; a
     * subtitle id of 0 skips the subtitle, leaving whatever text it already had.
     */
    private TextView initSetting(View container, @StringRes int titleResId, @StringRes int subtitleResId) {
        TextView titleTextView = (TextView) container.findViewById(R.id.txt_title);
        titleTextView.setText(titleResId);

        TextView subtitleTextView = (TextView) container.findViewById(R.id.txt_subtitle);
        if (subtitleResId != 0) {
            subtitleTextView.setText(subtitleResId);
        }
        return subtitleTextView;
    }

    /**
     * Sets and tints the row icon, then delegates to the title and subtitle setup and returns the
     * subtitle view.
     */
    private TextView initSetting(View container, @StringRes int titleResId, @StringRes int subtitleResId, @DrawableRes int iconResId, @ColorInt int iconColor) {
        ImageView iconImageView = (ImageView) container.findViewById(R.id.img_setting_item_icon);
        iconImageView.setImageResource(iconResId);
        iconImageView.setColorFilter(iconColor);
        return initSetting(container, titleResId, subtitleResId);
    }

    /**
     * For rows without a managed subtitle: it sets the icon and title, passes 0 so the subtitle is
     * left alone, and returns nothing.
     */
    private void initSetting(View container, @StringRes int titleResId, @DrawableRes int iconResId, @ColorInt int iconColor) {
        ImageView iconImageView = (ImageView) container.findViewById(R.id.img_setting_item_icon);
        iconImageView.setImageResource(iconResId);
        iconImageView.setColorFilter(iconColor);
        initSetting(container, titleResId, 0);
    }
}
