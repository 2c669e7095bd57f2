/*
 * Base class for connection-flow fragments that gives them their host as a ConnectionActivity.
 */
package io.moj.mobile.android.motion.ui.connection;

import io.moj.mobile.android.motion.ui.BaseFragment;

public abstract class ConnectionFragment extends BaseFragment {

    public ConnectionActivity getConnectionActivity() {
        return (ConnectionActivity) getActivity();
    }
}
