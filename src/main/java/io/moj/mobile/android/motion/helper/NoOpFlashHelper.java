/*
 * Implements FlashHelper with no effect: the flash always reports as off, and setting, toggling or
 * releasing it does nothing.
 */
package io.moj.mobile.android.motion.helper;

public class NoOpFlashHelper implements FlashHelper {

    @Override
    public boolean isFlashEnabled() {
        return false;
    }

    @Override
    public void setFlashEnabled(boolean enabled) {

    }

    @Override
    public void toggleFlashEnabled() {

    }

    @Override
    public void release() {

    }
}
