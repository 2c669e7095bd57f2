package io.moj.mobile.android.motion.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentUtils {
    /**
     * Returns true if the fragment is already being displayed (in the back stack) otherwise return false.
     */
    public static boolean isFragmentInBackStack(FragmentManager fragmentManager, Fragment fragment) {
        if (fragmentManager != null && fragment != null) {
            int ct = fragmentManager.getBackStackEntryCount();
            for (int i = 0; i < ct; i++) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
                String fragName = entry.getName();
                if (fragment.getClass().getSimpleName().equals(fragName)) {
                    return true;
                }
            }
        }

        return false;
    }
}
