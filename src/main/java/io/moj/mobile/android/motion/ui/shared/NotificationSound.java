/*
 * Maps stored sound-preference keys to sound choices, each carrying a raw audio resource id and a
 * display-name string resource. A lookup first scans the constants in declaration order for an
 * exact key match. It then accepts the older "SoundN" keys, and otherwise returns a default the
 * caller supplies.
 */
package io.moj.mobile.android.motion.ui.shared;

import io.moj.mobile.android.motion.R;

public enum NotificationSound {
    /**
     * NO_SOUND and DEFAULT both carry 0 as their sound resource, the Android value for no
     * resource, so they differ only by key and display name.
     */
    NO_SOUND("NoSound", 0, R.string.settings_notifications_sound_no_sound),
    MOJIO("Mojio", R.raw.push_notification_alarm, R.string.settings_notifications_sound_mojio),
    ALL_DONE("AllDone", R.raw.normal1, R.string.settings_notifications_sound_num1b),
    NOTIFY("Notify", R.raw.normal2, R.string.settings_notifications_sound_num2b),
    CHIME("Chime", R.raw.normal3, R.string.settings_notifications_sound_num3b),
    WARNING_BELL("WarningBell", R.raw.medium, R.string.settings_notifications_sound_num4b),
    ALARM_PULSE("AlarmPulse", R.raw.high, R.string.settings_notifications_sound_num5b),
    DEFAULT("DEFAULT", 0, R.string.settings_notifications_sound_default);

    private String key;

    private int soundResId;

    private int nameResId;

    NotificationSound(String key, int soundResId, int nameResId) {
        this.key = key;
        this.soundResId = soundResId;
        this.nameResId = nameResId;
    }

    public String getKey() {
        return key;
    }

    public int getSoundResId () {
        return soundResId;
    }

    public int getNameResId() {
        return nameResId;
    }

    /**
     * Falls back to ALL_DONE, so a null, unknown or unmatched key yields ALL_DONE rather than
     * null.
     */
    public static NotificationSound fromKey(String key) {
        return fromKey(key, ALL_DONE);
    }

    public static NotificationSound fromKey(String key, NotificationSound defaultSound) {
        NotificationSound notificationSound = null;

        for (NotificationSound sound : NotificationSound.values()) {
            // equals is called on the constant's key, never on the argument, so a null key matches
            // nothing here instead of throwing; matching is case-sensitive, so "default" does not
            // find DEFAULT.
            if (sound.key.equals(key)) {
                notificationSound = sound;
                break;
            }
        }

        // legacy keys "SoundN" map to the Nth selectable sound
        if (notificationSound == null && key != null) {
            // Example: "Sound3" matches no constant key, so the switch maps it to CHIME; "Sound5"
            // reaches the default branch and the method returns defaultSound.
            switch (key) {
                case "Sound1":
                    notificationSound = ALL_DONE;
                    break;
                case "Sound2":
                    notificationSound = NOTIFY;
                    break;
                case "Sound3":
                    notificationSound = CHIME;
                    break;
                case "Sound4":
                    notificationSound = WARNING_BELL;
                    break;
                default:
                    break;
            }
        }

        // The result is null only when nothing matched and the caller passed a null defaultSound.
        return notificationSound != null ? notificationSound : defaultSound;
    }
}
