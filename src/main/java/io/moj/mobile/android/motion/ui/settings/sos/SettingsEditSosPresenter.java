/*
 * Binds the SOS contact section of a settings screen. It fills in each row's title and placeholder
 * subtitle, and shows the current name and phone in those subtitles. Taps on the name row, phone
 * row and save button are forwarded to one listener, which must be set before any tap reaches
 * onClick. The name is kept so it can be passed back on edit and tested by hasContactName, while
 * the phone is only displayed.
 */
package io.moj.mobile.android.motion.ui.settings.sos;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;

public class SettingsEditSosPresenter implements View.OnClickListener {

    private TextView contactNameView;
    private TextView contactPhoneView;

    private String contactNameStr;

    private OnSettingsChangedListener listener;

    /**
     * Expects root to hold the header, name and phone containers and the save button, each
     * container with txt_title and txt_subtitle children.
     */
    SettingsEditSosPresenter(View root) {
        final TextView headerTitle = root.findViewById(R.id.container_header_contact_details).findViewById(R.id.txt_title);
        headerTitle.setText(R.string.settings_sos_contact_information);

        final View nameContainer =  root.findViewById(R.id.container_contact_name);
        contactNameView = initText(nameContainer, R.string.settings_sos_contact_name, R.string.settings_sos_enter_contact_name);
        nameContainer.setOnClickListener(this);

        final View phoneContainer =  root.findViewById(R.id.container_contact_phone);
        contactPhoneView = initText(phoneContainer, R.string.settings_sos_contact_phone, R.string.settings_sos_enter_contact_phone);
        phoneContainer.setOnClickListener(this);

        root.findViewById(R.id.btn_save_contact).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One instance listens to all three views, so the clicked view's id picks the callback and
        // any other id is ignored.
        switch (v.getId()) {
            case R.id.container_contact_name:
                listener.onNameChanged(contactNameStr);
                break;
            case R.id.container_contact_phone:
                listener.onPhoneChanged();
                break;
            case R.id.btn_save_contact:
                listener.onSaveClicked();
                break;
            default:
                break;
        }
    }

    void setContactName(String name) {
        this.contactNameStr = name;
        // A null or empty name shows the enter-name prompt instead; for example,
        // setContactName("") shows the prompt and makes hasContactName return false.
        if (TextUtils.isEmpty(contactNameStr)) {
            contactNameView.setText(R.string.settings_sos_enter_contact_name);
        } else {
            contactNameView.setText(contactNameStr);
        }
    }

    void setContactPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            contactPhoneView.setText(R.string.settings_sos_enter_contact_phone);
        } else {
            contactPhoneView.setText(phone);
        }
    }

    boolean hasContactName() {
        return !TextUtils.isEmpty(contactNameStr);
    }

    public void setOnSettingsChangedListener(OnSettingsChangedListener listener) {
        this.listener = listener;
    }

    private TextView initText(View container, int titleResId, int subTitleResId) {
        ((TextView) container.findViewById(R.id.txt_title)).setText(titleResId);
        TextView subTitle = container.findViewById(R.id.txt_subtitle);
        // A zero id hides the subtitle; both callers pass real ids, so it stays visible and is
        // returned for later text updates.
        if (subTitleResId != 0) {
            subTitle.setText(subTitleResId);
            subTitle.setVisibility(View.VISIBLE);
        } else {
            subTitle.setVisibility(View.GONE);
        }
        return subTitle;
    }

    public interface OnSettingsChangedListener {
        void onNameChanged(String contactName);
        void onPhoneChanged();
        void onSaveClicked();

    }
}
