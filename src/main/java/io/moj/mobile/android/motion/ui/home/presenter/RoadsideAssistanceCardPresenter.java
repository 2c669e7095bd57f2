/*
 * Binds the roadside assistance card: taps on the close icon, the title and the subtitle all go to
 * one listener, and a learn-more phrase in the subtitle's HTML description becomes a link without
 * an underline. onClick tells the listener whether the tap came from anywhere other than the close
 * icon.
 */
package io.moj.mobile.android.motion.ui.home.presenter;

import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.shared.NoUnderlineURLSpan;

public class RoadsideAssistanceCardPresenter implements View.OnClickListener {
    private static final String TAG = RoadsideAssistanceCardPresenter.class.getSimpleName();

    private TextView titleTextView;
    private TextView subtitleTextView;
    private ImageView imageView;

    private OnClickListener listener;

    private View root;

    public RoadsideAssistanceCardPresenter(View itemView) {
        this.root = itemView;
        imageView = (ImageView) root.findViewById(R.id.img_close);
        titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
        subtitleTextView = (TextView) itemView.findViewById(R.id.txt_subtitle);

        imageView.setOnClickListener(this);
        subtitleTextView.setOnClickListener(this);
        titleTextView.setOnClickListener(this);

        //legal text
        Spannable checkboxText = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(root.getContext().getString(R.string.home_roadside_assistance_description)));
        // The HTML was copied into a mutable Spannable above so that link can attach a span whose
        // taps come back to this presenter's onClick.
        try {
            String linkText = root.getContext().getString(R.string.home_roadside_assistance_description_tap_to_learn_more);
            NoUnderlineURLSpan urlSpan = NoUnderlineURLSpan.link(checkboxText, linkText, this);
            // Text is set before the null check, so the description still shows without a link
            // when the phrase is missing; the exception only sends that case to the log.
            subtitleTextView.setText(checkboxText);
            subtitleTextView.setMovementMethod(LinkMovementMethod.getInstance());

            if (urlSpan == null) {
                throw new IllegalStateException("Could not link '" + linkText + "'");
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Could not link legal text in checkbox - this is likely due to a missing translation", e);
        }
    }

    @Override
    public void onClick(View v) {
        // Passes false only for the close icon and true for the title, the subtitle or the link.
        // setOnClickListener must be called before the first tap reaches here.
        listener.onRoadsideAssistanceCardClicked(v != imageView);
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a View visibility constant such as View.GONE and applies it to the whole card.
     */
    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    public interface OnClickListener {
        void onRoadsideAssistanceCardClicked(boolean tosClicked);
    }
}
