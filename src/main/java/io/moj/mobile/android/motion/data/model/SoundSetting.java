/*
 * Notification sound preference serialized with Gson under the keys "Sound" and "UseDefault". The
 * sound is stored as the NotificationSound key string and converted back to the enum on read.
 */
package io.moj.mobile.android.motion.data.model;

import com.google.gson.annotations.SerializedName;

import io.moj.mobile.android.motion.ui.shared.NotificationSound;

public class SoundSetting {
    /**
     * Holds the key string, not the enum, so Gson reads and writes the plain key.
     */
    @SerializedName("Sound") private String sound;
    @SerializedName("UseDefault") private Boolean useDefault;

    public SoundSetting() {}

    /**
     * Factory for the fallback setting: ALL_DONE with useDefault explicitly false rather than
     * null.
     */
    public static SoundSetting newDefault() {
        SoundSetting sound = new SoundSetting();
        sound.setSound(NotificationSound.ALL_DONE);
        sound.setUseDefault(false);
        return sound;
    }

    public NotificationSound getSound() {
        return NotificationSound.fromKey(sound);
    }

    public void setSound(NotificationSound sound) {
        // A null argument throws NullPointerException, because getKey is called on it.
        this.sound = sound.getKey();
    }

    public Boolean getUseDefault() {
        return useDefault;
    }

    public void setUseDefault(Boolean useDefault) {
        this.useDefault = useDefault;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SoundSetting)) return false;

        SoundSetting that = (SoundSetting) o;

        // Compares the stored key strings, not the enums, and treats two nulls as equal. hashCode
        // uses the same two fields, so the two methods stay consistent.
        if (sound != null ? !sound.equals(that.sound) : that.sound != null) return false;
        return useDefault != null ? useDefault.equals(that.useDefault) : that.useDefault == null;

    }

    @Override
    public int hashCode() {
        int result = sound != null ? sound.hashCode() : 0;
        result = 31 * result + (useDefault != null ? useDefault.hashCode() : 0);
        return result;
    }
}
