package io.moj.mobile.android.motion.ui.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.widget.ObservableWebView;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;
import io.moj.mobile.android.motion.util.ToolbarUtils;

import java.lang.ref.WeakReference;

/**
 * <p>An abstract fragment that shows a ToS/PP in a {@link WebView}.</p>
 *
 * <ul>
 *     <li>Accept button is disabled until the user scrolls to the bottom of the document,
 *     unless the terms have already been accepted</li>
 *     <li>Back button accepts the terms if they have already been accepted, declines them otherwise</li>
 *     <li>Accept button gets the theme's link color once enabled</li>
 * </ul>
 */
public abstract class TermsFragment extends BaseFragment
        implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Used only as the log tag for WebView load errors.
     */
    private static final String TAG = TermsFragment.class.getSimpleName();

    private static final String ARG_URL = "ARG_URL";
    private static final String ARG_SUBTITLE = "ARG_SUBTITLE";
    private static final String ARG_TOS_ACCEPTED = "ARG_TOS_ACCEPTED";

    private SwipeRefreshLayout refreshLayout;
    private ObservableWebView termsWebView;
    private TextView acceptTextView;

    private String url;
    private boolean tosAccepted;

    /**
     * Generates an arguments {@link Bundle} for this fragment.
     *
     * @param url The URL to load in the {@link WebView}.
     * @param subtitle A subtitle to be displayed in the toolbar.
     * @param tosAccepted Whether the ToS have already been accepted.
     * @return A populated {@link Bundle} to be passed to {@link #setArguments(Bundle)}.
     */
    public static Bundle newArguments(String url, String subtitle, boolean tosAccepted) {
        // The subtitle is shown in the toolbar in every case. It also becomes the title once the
        // terms are already accepted.
        Bundle arguments = new Bundle();
        arguments.putString(ARG_URL, url);
        arguments.putString(ARG_SUBTITLE, subtitle);
        arguments.putBoolean(ARG_TOS_ACCEPTED, tosAccepted);
        return arguments;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sign_up_tos, container, false);

        refreshLayout = ((SwipeRefreshLayout)view.findViewById(R.id.refresh_layout));
        final TextView declineTextView = ((TextView)view.findViewById(R.id.btn_decline));
        acceptTextView = ((TextView)view.findViewById(R.id.btn_accept));

        // This flag controls the toolbar title, whether accept starts enabled, and what back does.
        tosAccepted = getArguments().getBoolean(ARG_TOS_ACCEPTED);
        String subtitle = getArguments().getString(ARG_SUBTITLE);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        // When the terms are not yet accepted, the generic terms title is used. The subtitle is
        // then set separately below.
        ToolbarUtils.setupActionBar((AppCompatActivity)getActivity(), toolbar, false,
                tosAccepted ? subtitle : getString(R.string.tos_title));
        toolbar.setSubtitle(subtitle);
        if (tosAccepted) {
            // If we already know the TOS are already accepted, be nice and enable this right away
            enableAcceptButton();
        }

        url = getArguments().getString(ARG_URL);
        termsWebView = ((ObservableWebView)view.findViewById(R.id.webview));
        // The client holds the fragment only through a weak reference, so the WebView does not
        // keep a detached fragment alive.
        termsWebView.setWebViewClient(new LocalWebViewClient(this, url));
        termsWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        termsWebView.loadUrl(url);
        // This fires on every scroll. enableAcceptButton only re-sets the same listener and color,
        // so calling it many times is harmless.
        termsWebView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override public void onScroll(int l, int t) {
                if (isScrolledToBottom(t)) {
                    enableAcceptButton();
                }
            }
        });
        final WebSettings webSettings = termsWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Caching is disabled, so the first load and every retry fetch the document fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        declineTextView.setOnClickListener(this);

        // The spinner keeps running until onPageFinished reaches onPageLoaded. Load errors are
        // only logged and do not stop it.
        SwipeRefreshLayoutUtils.startRefreshing(refreshLayout);

        declineTextView.setText(getDeclineStringId());

        return view;
    }

    /**
     * Back is always consumed, returning true. It accepts when the terms were accepted on entry
     * and declines otherwise, whether or not the user scrolled.
     */
    @Override public boolean onBackPressed() {
        if (tosAccepted) {
            getTermsActivity().onTermsAccepted();
        } else {
            getTermsActivity().onTermsDeclined();
        }
        return true;
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_decline:
                boolean showAlert = showAlertOnDecline();
                if (!showAlert) {
                    // If no alert is to be shown, then decline the terms straight away
                    getTermsActivity().onTermsDeclined();
                }
                break;
            // This case is reachable only after enableAcceptButton has attached the listener.
            // Before that, taps on accept do nothing.
            case R.id.btn_accept:
                showAlert = showAlertOnAccept();
                if (!showAlert) {
                    // If no alert is to be shown, then accept the terms straight away
                    getTermsActivity().onTermsAccepted();
                }
                break;
        }
    }

    /**
     * Any button of a dialog using this listener declines the terms, because which is not checked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        getTermsActivity().onTermsDeclined();
    }

    /**
     * Cancelling from the error dialog closes the whole host activity, not just this fragment.
     */
    @Override public void onCancelRequest() {
        super.onCancelRequest();
        getActivity().finish();
    }

    /**
     * Retry restarts the spinner and reloads the URL from the arguments.
     */
    @Override public void onRetryRequest() {
        refreshLayout.setRefreshing(true);
        termsWebView.loadUrl(url);
    }

    /**
     * Lets subclasses handle the acceptance themselves, e.g. with a confirmation alert. When this
     * returns true, the subclass is responsible for calling {@link TermsActivity#onTermsAccepted()}
     * or {@link TermsActivity#onTermsDeclined()}.
     *
     * @return true if the acceptance is handled by the subclass, false to accept straight away.
     */
    public boolean showAlertOnAccept() {
        return false;
    }

    /**
     * Lets subclasses handle the rejection themselves, e.g. with a confirmation alert. When this
     * returns true, the subclass is responsible for calling {@link TermsActivity#onTermsAccepted()}
     * or {@link TermsActivity#onTermsDeclined()}.
     *
     * @return true if the rejection is handled by the subclass, false to decline straight away.
     */
    public boolean showAlertOnDecline() {
        return false;
    }

    /** @return The screen to be tracked. */
    @Override
    public abstract Screen getScreen();

    /**
     * @return The string resource id for the decline button's text.
     */
    protected abstract int getDeclineStringId();

    /**
     * The host activity must be a TermsActivity, otherwise the cast fails. When detached, this
     * returns null.
     */
    private TermsActivity getTermsActivity() {
        return ((TermsActivity)getActivity());
    }

    private void onPageLoaded() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * getContentHeight is in CSS pixels, so it is multiplied by the zoom scale to compare with
     * view pixels. The bottom counts as reached once 90% of the content has been shown. Example:
     * content 2000 at scale 1.5 gives 3000. With a view height of 800, accept enables once top
     * reaches 1900 (1900 + 800 >= 2700).
     */
    private boolean isScrolledToBottom(int top) {
        float webViewContentHeight = this.termsWebView.getContentHeight();
        float webViewScale = this.termsWebView.getScale();
        int computedHeight = (int) Math.floor(webViewContentHeight * webViewScale);
        int webViewHeight = this.termsWebView.getHeight();

        final float factor = 0.9f;

        return top + webViewHeight >= computedHeight * factor;
    }

    private void enableAcceptButton() {
        // The listener is attached even when the context is gone, so the button works without the
        // link color.
        acceptTextView.setOnClickListener(this);

        TypedValue tv = new TypedValue();
        Context ctx = getTermsActivity();
        if (ctx != null) {
            // The attribute must reference a color resource, because its resourceId is what gets
            // passed to getColor.
            ctx.getTheme().resolveAttribute(R.attr.textLinkColor, tv, true);
            acceptTextView.setTextColor(ContextCompat.getColor(ctx, tv.resourceId));
        }
    }

    /**
     * The class is static so it carries no implicit reference to the fragment. The fragment is
     * reached only through the weak reference.
     */
    private static class LocalWebViewClient extends WebViewClient {
        private String page;
        private WeakReference<TermsFragment> parentRef;

        LocalWebViewClient(TermsFragment parent, String url) {
            parentRef = new WeakReference<>(parent);
            this.page = url;
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            TermsFragment parent = parentRef.get();
            if (parent != null) {
                parent.onPageLoaded();
            }
        }

        /**
         * This is the older error callback signature. Both error paths only log and leave the
         * spinner and UI unchanged.
         */
        @SuppressWarnings("deprecation")
        @Override public void onReceivedError(WebView view, int errorCode,
                                              String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            onError(Uri.parse(failingUrl), errorCode, description);
        }

        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                  WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            onError(request.getUrl(), errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
        }

        private void onError(Uri url, int statusCode,
                             String description) {
            Log.e(TAG, "onError(" + url + ", " + statusCode + " - " + description + ")");
        }
    }
}
