/*
 * Fragment lifecycle ties the helpers together. onCreate builds the RequestHelper with this
 * fragment as its listener. onViewCreated creates the DialogHelper or points the existing one at
 * the new view. onResume resumes that helper, tracks the screen and, if a subclass opts in,
 * registers a network receiver against it. onPause undoes the receiver and the helper in reverse
 * order before calling super. getDialogHelper and onViewCreated share one dialogHelper field, so
 * whichever runs first creates it and the other reuses it.
 */
package io.moj.mobile.android.motion.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.segment.analytics.Properties;

import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.helper.RequestHelper;
import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.ui.shared.DialogHelper;
import io.moj.mobile.android.motion.ui.shared.NetworkStateBroadcastReceiver;
import io.moj.mobile.android.motion.util.DeviceUtils;

/**
 * Base of the app's screens. It owns a DialogHelper (progress, errors, retry/cancel) and a
 * RequestHelper whose requests show their message as progress and can be retried, tracks its
 * Screen on resume and may consume the back press.
 */
public abstract class BaseFragment extends Fragment implements DialogHelper.Listener, RequestHelper.Listener {

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so work posted
     * here runs on that thread.
     */
    protected final Handler handler = new Handler();

    /**
     * This can be created by getDialogHelper before any view exists, which is why onViewCreated
     * checks for it.
     */
    private DialogHelper dialogHelper;
    private RequestHelper requestHelper;
    private NetworkStateBroadcastReceiver networkStateBroadcastReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created only in onCreate, so getRequestHelper returns null before that.
        requestHelper = new RequestHelper();
        requestHelper.setListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps one helper across view recreations and only rebinds it to the newest view.
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(this, view);
        } else {
            dialogHelper.setView(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialogHelper().onResume();

        Screen screen = getScreen();
        if (screen != null) {
            screen.track(getContext());
        }

        // A new receiver is registered on each resume and dropped on pause, so at most one exists
        // at a time.
        if (checkInternetOnResume()) {
            networkStateBroadcastReceiver = new NetworkStateBroadcastReceiver();
            networkStateBroadcastReceiver.register(getDialogHelper(), getContext(),
                    LocalEvent.INTERNET_AVAILABLE, LocalEvent.INTERNET_UNAVAILABLE,
                    LocalEvent.NETWORK_SUCCESS, LocalEvent.NETWORK_FAILURE);
            // An offline device shows the no-internet error at once on resume.
            if (!DeviceUtils.hasInternetConnection(getContext())) {
                getDialogHelper().showError(false, DialogHelper.STATUS_CODE_NO_INTERNET);
            }
        }
    }

    @Override
    public void onPause() {
        // The receiver exists only if checkInternetOnResume was true at resume, and nulling it
        // prevents a second unregister on a later pause.
        if (networkStateBroadcastReceiver != null) {
            networkStateBroadcastReceiver.unregister(getContext());
            networkStateBroadcastReceiver = null;
        }
        getDialogHelper().onPause();
        super.onPause();
    }

    /**
     * The screen tracked on resume, or null for none.
     */
    public abstract Screen getScreen();

    /**
     * Whether to show network and internet errors while resumed.
     */
    protected boolean checkInternetOnResume() {
        // Subclasses override this with true to opt in.
        return false;
    }

    /**
     * @return true if the back press was consumed.
     */
    public boolean onBackPressed() {
        // ToolbarActivity asks this before sending a notification-launched task root home, so
        // returning true keeps the user on this screen.
        return false;
    }

    @Override
    public void onRequestEnqueued(Request request) {
        // TextUtils.isEmpty covers both null and "", so requests without a message enqueue with no
        // progress shown.
        if (!TextUtils.isEmpty(request.getMessage())) {
            getDialogHelper().showProgress(request.getMessage());
        }
    }

    @Override
    public void onRetryRequest() {
        // The dialog's retry action re-runs the request through the same helper that enqueued it.
        requestHelper.retry();
    }

    @Override
    public void onCancelRequest() {
    }

    /**
     * When no view exists yet, getActivity() must be non-null or the fallback throws.
     */
    public DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            // Before the view exists, the activity's content stands in as the root.
            View root = getView() != null ? getView() : getActivity().findViewById(android.R.id.content);
            dialogHelper = new DialogHelper(this, root);
        }
        return dialogHelper;
    }

    public RequestHelper getRequestHelper() {
        return requestHelper;
    }

    /**
     * Throws ClassCastException if the host activity is not a BaseActivity.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void trackEvent(Event event) {
        event.track(getContext());
    }

    public void trackEvent(Event event, Properties properties) {
        event.track(getContext(), properties);
    }
}
