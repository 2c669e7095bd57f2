package io.moj.mobile.android.motion.ui.shared;

import io.moj.mobile.android.motion.ui.BaseFragment;

/**
 * A screen hosted under its activity's toolbar, whose title it sets each time it resumes.
 */
public abstract class BaseToolbarFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getTitle());
    }

    public abstract String getTitle();
}
