/*
 * Sets a SwitchCompat's checked state without notifying any listener, then installs the given
 * listener; a null switch is ignored.
 */
package io.moj.mobile.android.motion.util;

import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

public class SwitchUtils {
    public static void setState(SwitchCompat switchCompat, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        if (switchCompat != null) {
            switchCompat.setOnCheckedChangeListener(null); // Prevents loop-back and other weirdness
            switchCompat.setChecked(checked);
            switchCompat.jumpDrawablesToCurrentState(); // Prevents animating state change
            // The passed listener replaces any earlier one; passing null leaves the switch with
            // none.
            switchCompat.setOnCheckedChangeListener(listener);
        }
    }
}
