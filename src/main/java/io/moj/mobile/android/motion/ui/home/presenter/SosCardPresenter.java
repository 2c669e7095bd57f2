/*
 * Presents the SOS card, where a tap either sends an SOS or asks to add emergency contacts,
 * depending on a mode flag. setSendSos sets the flag and switches the icon, tint and label to
 * match, and setEnabled shows or hides the whole card.
 */
package io.moj.mobile.android.motion.ui.home.presenter;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;

public class SosCardPresenter implements View.OnClickListener {
    private final TextView sosText;
    private final ImageView imgIcon;
    private OnClickListener listener;
    private View root;

    /**
     * Defaults to false, so until setSendSos(true) taps go to onAddContactsClicked and the
     * layout's own icon and text stay in place.
     */
    private boolean sendSos;

    public SosCardPresenter(View item) {
        this.root = item;
        imgIcon = (ImageView) item.findViewById(R.id.img_sos);
        sosText = (TextView) item.findViewById(R.id.txt_sos);

        // The whole card root is the tap target, not just the icon or the text.
        this.root.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (sendSos) {
                listener.onSendSosClicked();
            } else {
                listener.onAddContactsClicked();
            }
        }
    }

    public void setSendSos(boolean sendSos) {
        this.sendSos = sendSos;

        if (sendSos) {
            imgIcon.setImageResource(R.drawable.ic_emergency_contacts);
            // The icon is tinted with the resolved color: severityRed in send mode, squash in
            // add-contacts mode.
            imgIcon.setColorFilter(ContextCompat.getColor(root.getContext(), R.color.severityRed));
            sosText.setText(R.string.sos_send);
        } else {
            imgIcon.setImageResource(R.drawable.ic_emergency_black_14dp);
            imgIcon.setColorFilter(ContextCompat.getColor(root.getContext(), R.color.squash));
            sosText.setText(R.string.sos_add_emergency_contacts);
        }
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            root.setVisibility(View.VISIBLE);
        } else {
            root.setVisibility(View.GONE);
        }
    }

    public void setOnClickListener(OnClickListener clickListener) {
        this.listener = clickListener;
    }

    public interface OnClickListener {
        void onAddContactsClicked();

        void onSendSosClicked();
    }
}
