package io.moj.mobile.android.motion.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentUtils {
    /**
     * Returns true if the fragment is already being displayed (in the back stack) otherwise return false.
     */
    public static boolean isFragmentInBackStack(FragmentManager fragmentManager, Fragment new_fragment) {
        if (fragmentManager != null && new_fragment != null) {
            int ct = fragmentManager.getBackStackEntryCount();
            for (int i = 0; i < ct; i++) {
                FragmentManager.BackStackEntry fragmentTag = fragmentManager.getBackStackEntryAt(i);
                String fragName = fragmentTag.getName();
                if (new_fragment.getClass().getSimpleName().equals(fragName)) {
                    return true;
                }
            }
        }

        return false;
    }
}
