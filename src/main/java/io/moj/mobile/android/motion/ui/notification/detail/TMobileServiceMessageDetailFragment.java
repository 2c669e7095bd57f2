/*
 * Shows a service message notification as a detail card. newInstance packs a timestamp and a
 * summary into the fragment arguments, onCreate reads them back, and onCreateView fills in the
 * date and title, makes body links clickable and hides the action button. BuildImageAsyncTask then
 * decodes the summary off the main thread and sets the card body to an image when the summary is
 * Base64 image data, or to the raw text otherwise.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;

public class TMobileServiceMessageDetailFragment extends BasicNotificationDetailFragment{
    private final static String BUNDLE_KEY_SUMMARY = "BUNDLE_KEY_SUMMARY";

    private String summary;

    /**
     * The timestamp key must stay the same as the one getTimestampFromBundle reads in onCreate,
     * and the summary key the same as the one getSummaryFromBundle reads.
     */
    public static Bundle newArguments(long timestamp, String summary) {
        final Bundle bundle = new Bundle();
        bundle.putLong("BUNDLE_KEY_TIMESTAMP", timestamp);
        bundle.putString(BUNDLE_KEY_SUMMARY, summary);
        return bundle;
    }

    /**
     * Returns null for a null bundle as well as for a missing summary; BuildImageAsyncTask passes
     * such a null through as the text body.
     */
    public static String getSummaryFromBundle(final Bundle bundle) {
        return bundle != null ? bundle.getString(BUNDLE_KEY_SUMMARY) : null;
    }

    public static TMobileServiceMessageDetailFragment newInstance(long timestamp, String summary) {
        final TMobileServiceMessageDetailFragment frag = new TMobileServiceMessageDetailFragment();
        final Bundle data = newArguments(timestamp, summary);
        frag.setArguments(data);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        timestamp = getTimestampFromBundle(bundle);
        // A zero timestamp is replaced by the current time, so the card shows when it was opened
        // rather than the epoch.
        timestamp = timestamp == 0 ? DateTime.now().getMillis() : timestamp;

        summary = getSummaryFromBundle(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null) {
            final TextView tv = (TextView) view.findViewById(R.id.txt_view_detail_body);
            if(tv != null) {
                // Linkify.ALL turns web addresses, email addresses, phone numbers and map
                // addresses in the body into clickable links, which matters on the text path where
                // the summary is shown as is.
                tv.setAutoLinkMask(Linkify.ALL);
            }
        }
        final String date = TimeUtils.formatServerTimestampLong(getContext(), timestamp);
        setDateString(date);
        setCardTitle(getString(R.string.detail_service_message_title));
        // Started only after the view exists, because onPostExecute writes into the card body; the
        // task holds just a weak reference, so a fragment that is gone by then is skipped.
        new BuildImageAsyncTask(this, summary).execute();

        final View actionView = view != null ? view.findViewById(R.id.btn_action) : null;
        if(actionView != null) {
            actionView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.detail_notifications_screen_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.NOTIFICATION_TMOBILE_SERVICE_MESSAGE;
    }

    // AsyncTask

    private static class BuildImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private WeakReference<TMobileServiceMessageDetailFragment> parentRef;
        private String inputString;

        BuildImageAsyncTask(TMobileServiceMessageDetailFragment parent, String base64Str) {
            this.parentRef = new WeakReference<>(parent);
            this.inputString = base64Str;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Base64.decode throws IllegalArgumentException on malformed input, and
            // decodeByteArray returns null when the bytes are not an image, so both cases leave
            // bitmap null.
            Bitmap bitmap = null;
            if (this.inputString == null) {
                return null;
            }
            try {
                byte[] data = Base64.decode(this.inputString, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            catch (IllegalArgumentException ex) {
                // not Base64 image data; shown as plain text instead
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread; a null bitmap, including the null-summary case, falls back
            // to showing the original string as text.
            final TMobileServiceMessageDetailFragment parent = this.parentRef.get();
            if (parent != null) {
                if (bitmap != null) {
                    parent.setCardBody(bitmap);
                } else {
                    parent.setCardBody(this.inputString);
                }
            }
        }
    }
}
