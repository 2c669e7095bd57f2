package io.moj.mobile.android.motion.helper;

/**
 * Controls the phone's torch. Implementations are picked by FlashHelperFactory.
 */
public interface FlashHelper {

    boolean isFlashEnabled();

    void setFlashEnabled(boolean enabled);

    void toggleFlashEnabled();

    /**
     * Turns the torch off and frees whatever the helper holds.
     */
    void release();
}
