/*
 * Shows the information screen's two body texts, each parsed from an HTML string resource, and
 * turns one phrase in each into a tappable link that opens a URL taken from string resources. The
 * fragment is created through newInstance and builds everything once in onCreateView. If a link
 * phrase cannot be found, the error is logged and the view is still returned.
 */
package io.moj.mobile.android.motion.ui.home.misc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.shared.NoUnderlineURLSpan;
import io.moj.mobile.android.motion.util.UrlUtils;

public class InfoFragment extends BaseFragment {
    private static final String TAG = InfoFragment.class.getSimpleName();

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_info, container, false);

        TextView textView1 = (TextView) view.findViewById(R.id.txt_info1);
        // Html.fromHtml gives a Spanned; copying it into a new Spannable makes it mutable so that
        // a click span can be attached to it.
        Spannable spannable1 = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(getString(R.string.settings_information_body1)));
        TextView textView2 = (TextView) view.findViewById(R.id.txt_info2);
        Spannable spannable2 = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(getString(R.string.settings_information_body2)));
        try {
            String linkText1 = getString(R.string.settings_information_link1);
            // link looks for linkText inside spannable1 and attaches a span that runs this
            // listener; a null result is treated below as the phrase not being found.
            NoUnderlineURLSpan urlSpan1 = NoUnderlineURLSpan.link(spannable1, linkText1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context and the URL string are read when the link is tapped, not when
                    // the span is built.
                    UrlUtils.launch(getContext(), getString(R.string.info_url1));
                }
            });
            String linkText2 = getString(R.string.settings_information_link2);
            NoUnderlineURLSpan urlSpan2 = NoUnderlineURLSpan.link(spannable2, linkText2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UrlUtils.launch(getContext(), getString(R.string.info_url2));
                }
            });

            // Text and LinkMovementMethod are set before the null checks, so both bodies still
            // appear when a phrase is missing, only without a working link. The movement method is
            // what lets taps reach the spans.
            textView1.setText(spannable1);
            textView1.setMovementMethod(LinkMovementMethod.getInstance());
            textView2.setText(spannable2);
            textView2.setMovementMethod(LinkMovementMethod.getInstance());

            // Throwing here only sends a missing phrase to the catch below. If the first link
            // fails, the second is neither checked nor logged.
            if (urlSpan1 == null) {
                throw new IllegalStateException("Could not link '" + linkText1 + "'");
            }
            if (urlSpan2 == null) {
                throw new IllegalStateException("Could not link '" + linkText2 + "'");
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Could not link legal footer - this is likely due to a missing translation", e);
        }

        return view;
    }

    @Override
    public Screen getScreen() {
        // No Screen value is supplied for this fragment.
        return null;
    }
}
