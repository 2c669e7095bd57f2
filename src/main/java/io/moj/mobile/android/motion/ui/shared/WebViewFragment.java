/*
 * Loads the URL from its arguments into a JavaScript-enabled WebView that never uses the cache. A
 * tinted progress bar is shown until the first page finishes loading. Errors are logged, and only
 * those whose path matches the fragment's URL open the error dialog. Retry shows the progress bar
 * and reloads the URL, while cancel finishes the host activity.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.ProgressBar;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.util.ProgressBarUtils;

public class WebViewFragment extends BaseFragment {
    private static final String TAG = WebViewFragment.class.getSimpleName();

    private static final String ARG_URL = "ARG_URL";
    private static final String ARG_SCREEN = "ARG_SCREEN";

    private WebView webView;
    private ProgressBar progressBar;

    public static WebViewFragment newInstance(String url, Screen tracker) {
        WebViewFragment f = new WebViewFragment();
        f.setArguments(newArguments(url, tracker));
        return f;
    }

    /**
     * Only the Screen's key is stored, or null when no tracker is given; getScreen rebuilds it
     * with Screen.fromKey.
     */
    public static Bundle newArguments(String url, Screen tracker) {
        final Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_SCREEN, tracker == null ? null : tracker.getKey());
        return args;
    }

    @SuppressLint("SetJavaScriptEnabled") @Nullable @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_web_view, container, false);

        this.progressBar = (ProgressBar)root.findViewById(R.id.progress);
        TypedValue tv = new TypedValue();
        root.getContext().getTheme().resolveAttribute(R.attr.accentOneColor, tv, true);
        // tv.data is used directly here, not a resource id, so the attribute must resolve to a
        // colour value.
        ProgressBarUtils.applyTint(progressBar, tv.data);

        webView = (WebView)root.findViewById(R.id.web_view);

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.v(TAG, "onPageFinished(" + url + ")");
                // Hides the bar on every finished page; onRetryRequest is what shows it again.
                progressBar.setVisibility(View.GONE);
            }

            @SuppressWarnings("deprecation")
            @Override public void onReceivedError(WebView view, int errorCode,
                                                  String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                onError(Uri.parse(failingUrl), errorCode, description);
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                      WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // WebResourceRequest.getUrl and the response status and reason need API 21, so
                // older devices skip reporting these errors.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    onError(request.getUrl(), errorResponse.getStatusCode(),
                            errorResponse.getReasonPhrase());
                }
            }

            private void onError(Uri url, int statusCode, String description) {
                Log.e(TAG, "onError(" + url + ", " + statusCode + " - " + description + ")");
                Uri uri = Uri.parse(getUrl());
                // Compares paths only, so a failing sub-resource such as an image on another path
                // is just logged. A failure of the page itself opens the error dialog.
                if (uri.getPath().equals(url.getPath())) {
                    getDialogHelper().showError(true, false);
                }
            }
        });

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load, including retries, go to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.loadUrl(getUrl());

        return root;
    }

    @Override public Screen getScreen() {
        return Screen.fromKey(getArguments().getString(ARG_SCREEN));
    }

    @Override public void onRetryRequest() {
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(getUrl());
    }

    @Override public void onCancelRequest() {
        super.onCancelRequest();
        getActivity().finish();
    }

    /**
     * Read from the arguments on each call, so retries and error checks always use the URL the
     * fragment was created with.
     */
    private String getUrl() {
        return getArguments().getString(ARG_URL);
    }
}
