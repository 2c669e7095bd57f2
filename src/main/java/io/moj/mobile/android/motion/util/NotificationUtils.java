/*
 * Builds app notifications and works out which alert sound to play for each vehicle alert type and
 * each geofence. Sound choices are stored as JSON maps in two preferences. Each public getter that
 * takes a Context reads that JSON and parses it with getVehicleSoundMap or getGeofenceSoundMap. It
 * then looks up one entry with getVehicleSound or getGeofenceSound and passes it to a resolver,
 * which falls back to a fixed sound for that alert when the stored setting is incomplete.
 * buildNotification is separate: it builds a notification for a given channel id, and
 * createNotificationChannels sets up the one channel this code defines on Android 8.0 and later.
 */
package io.moj.mobile.android.motion.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.model.SoundSetting;
import io.moj.mobile.android.motion.data.model.VehicleSound;
import io.moj.mobile.android.motion.ui.shared.NotificationSound;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class NotificationUtils {
    /**
     * Prefix for custom sound URIs: buildNotification appends the raw resource id as a decimal
     * integer, so a soundId of 7 would give this prefix followed by "7".
     */
    public static final String SOUND_PATH = "android.resource://io.moj.mobile.android.motion.bell/";
    public static final int MOJIO_NOTIFICATION_SOUND_ID = R.raw.push_notification_alarm;
    public static final int REGULAR_NOTIFICATION_NORMAL_3_SOUND_ID = R.raw.normal3;

    // set up our notification channels
    public static void createNotificationChannels(Context context) {
        // Notification channels exist only from Android 8.0 (API 26), so on older versions this
        // method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id is the decimal string of an id resource integer, so any code posting
            // to this channel must build the id the same way, with String.valueOf on that resource
            // id.
            String channelId = String.valueOf(R.id.notification_activity);
            CharSequence name = context.getString(R.string.settings_general_title);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.pushNotificationIconColor));
            notificationChannel.enableVibration(true);
            // The channel is created with no sound of its own, while lights, light color and
            // vibration are turned on.
            notificationChannel.setSound(null, null);
            // Deletes any existing channel with this id and then creates it again with the
            // settings above. It then removes three other channel ids, whether or not they exist.
            if (notificationManager != null) {
                // remove our current channel if it exists
                notificationManager.deleteNotificationChannel(channelId);
                // create our updated channel
                notificationManager.createNotificationChannel(notificationChannel);
                // remove intercom channels
                notificationManager.deleteNotificationChannel("intercom_actions_channel");
                notificationManager.deleteNotificationChannel("intercom_new_chats_channel");
                notificationManager.deleteNotificationChannel("intercom_chat_replies_channel");
            }
        }
    }

    /**
     * Defaults are picked from soundId first, then from sound. A non-zero soundId gives only
     * vibrate and lights, because its sound is set as a URI after the build. A soundId of 0 with
     * sound true gives DEFAULT_ALL, meaning the default sound, vibration and lights. A soundId of
     * 0 with sound false gives 0, so there is no default sound, vibration or lights. BigTextStyle
     * repeats the message so long text can expand in the expanded view.
     */
    public static Notification buildNotification(Context context, String title,
                                                 String message, String channelId, boolean sound,
                                                 int soundId, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder;
        Notification notification;
        int defaults = 0;
        if (soundId != 0) {
            defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        } else if (sound) {
            defaults = Notification.DEFAULT_ALL;
        }
        int notificationColor = ContextCompat.getColor(context, R.color.pushNotificationIconColor);
        builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_mojio_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setDefaults(defaults)
                .setColor(notificationColor)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));

        notification = null;
        // Notification.sound is a field of the built object, so the build happens inside this
        // branch and the URI is assigned right after it.
        if (soundId != 0) {
            Uri soundUri = Uri.parse(SOUND_PATH + soundId);
            notification = builder.build();
            notification.sound = soundUri;
        }
        // The notification is still null here only when soundId was 0, so this is the plain build
        // path.
        if (notification == null) {
            notification = builder.build();
        }
        // FLAG_AUTO_CANCEL is added on both paths, so the notification is dismissed when the user
        // taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    /**
     * Parses the vehicleId->VehicleSound map from the given JSON
     */
    public static Map<String, VehicleSound> getVehicleSoundMap(String vehicleSettingsJson) {
        Map<String, VehicleSound> retValue;
        try {
            Type type = new TypeToken<Map<String, VehicleSound>>() {
            }.getType();
            // Gson returns null for null or empty input, and the next check turns that into an
            // empty map. Malformed JSON throws JsonSyntaxException, which also gives an empty map,
            // so this method never returns null.
            retValue = App.getGson().fromJson(vehicleSettingsJson, type);
            if (retValue == null) {
                retValue = new HashMap<>();
            }
        } catch (JsonSyntaxException exc) {
            retValue = new HashMap<>();
        }
        return retValue;
    }

    /**
     * If the id or the map is null, a fresh default is returned. If the id has no entry, a fresh
     * default is returned and also put into the map, so later lookups on the same map return that
     * same object. The insertion changes only the map passed in; nothing here writes it back to
     * the preference.
     */
    public static VehicleSound getVehicleSound(Map<String, VehicleSound> vehicleSoundMap, String vehicleId) {
        VehicleSound retValue;
        if (vehicleId == null || vehicleSoundMap == null) {
            retValue = VehicleSound.newDefault();
        } else {
            retValue = vehicleSoundMap.get(vehicleId);
            if (retValue == null) {
                retValue = VehicleSound.newDefault();
                vehicleSoundMap.put(vehicleId, retValue);
            }
        }
        return retValue;
    }

    /**
     * Rule shared by all the per-alert resolvers: the alert's setting, its sound and its
     * useDefault flag must all be non-null, otherwise the alert's fallback sound is returned. When
     * all three are set, useDefault true gives DEFAULT and false gives the stored sound. Example:
     * a trip-complete setting with sound CHIME and useDefault false gives CHIME, but the same
     * sound with useDefault null gives ALL_DONE.
     */
    private static NotificationSound getTripEndedSoundNotification(VehicleSound settings) {
        NotificationSound ret;
        if (settings != null
                && settings.getTripComplete() != null
                && settings.getTripComplete().getSound() != null
                && settings.getTripComplete().getUseDefault() != null) {
            if (settings.getTripComplete().getUseDefault()) {
                ret = NotificationSound.DEFAULT;
            } else {
                ret = settings.getTripComplete().getSound();
            }
        } else {
            ret = NotificationSound.ALL_DONE;
        }
        return ret;
    }

    /**
     * Same rule as the trip resolver, reading getLowFuel; disturbance shares this CHIME fallback.
     */
    private static NotificationSound getLowFuelSoundNotification(VehicleSound settings) {
        NotificationSound ret;
        if (settings != null
                && settings.getLowFuel() != null
                && settings.getLowFuel().getSound() != null
                && settings.getLowFuel().getUseDefault() != null) {
            if (settings.getLowFuel().getUseDefault()) {
                ret = NotificationSound.DEFAULT;
            } else {
                ret = settings.getLowFuel().getSound();
            }
        } else {
            ret = NotificationSound.CHIME;
        }
        return ret;
    }

    /**
     * Same rule, reading getSpeed; NOTIFY is also the fallback used for geofences.
     */
    private static NotificationSound getSpeedSoundNotification(VehicleSound settings) {
        NotificationSound ret;
        if (settings != null
                && settings.getSpeed() != null
                && settings.getSpeed().getSound() != null
                && settings.getSpeed().getUseDefault() != null) {
            if (settings.getSpeed().getUseDefault()) {
                ret = NotificationSound.DEFAULT;
            } else {
                ret = settings.getSpeed().getSound();
            }
        } else {
            ret = NotificationSound.NOTIFY;
        }
        return ret;
    }

    /**
     * Same rule, reading getTowing; this is the one resolver here that falls back to ALARM_PULSE.
     */
    private static NotificationSound getTowAlertSoundNotification(VehicleSound settings) {
        NotificationSound ret;
        if (settings != null
                && settings.getTowing() != null
                && settings.getTowing().getSound() != null
                && settings.getTowing().getUseDefault() != null) {
            if (settings.getTowing().getUseDefault()) {
                ret = NotificationSound.DEFAULT;
            } else {
                ret = settings.getTowing().getSound();
            }
        } else {
            ret = NotificationSound.ALARM_PULSE;
        }
        return ret;
    }

    private static NotificationSound getDisturbanceSoundNotification(VehicleSound settings) {
        NotificationSound ret;
        if (settings != null
                && settings.getDisturbance() != null
                && settings.getDisturbance().getSound() != null
                && settings.getDisturbance().getUseDefault() != null) {
            if (settings.getDisturbance().getUseDefault()) {
                ret = NotificationSound.DEFAULT;
            } else {
                ret = settings.getDisturbance().getSound();
            }
        } else {
            ret = NotificationSound.CHIME;
        }
        return ret;
    }

    /**
     * Same rule, reading getCheckEngine; low battery, DTC and recall resolvers use the same
     * WARNING_BELL fallback.
     */
    private static NotificationSound getEngineLightSoundNotification(VehicleSound settings) {
        NotificationSound ret;
        if (settings != null
                && settings.getCheckEngine() != null
                && settings.getCheckEngine().getSound() != null
                && settings.getCheckEngine().getUseDefault() != null) {
            if (settings.getCheckEngine().getUseDefault()) {
                ret = NotificationSound.DEFAULT;
            } else {
                ret = settings.getCheckEngine().getSound();
            }
        } else {
            ret = NotificationSound.WARNING_BELL;
        }
        return ret;
    }

    private static NotificationSound getLowBatterySoundNotification(VehicleSound settings) {
        NotificationSound ret;
        if (settings != null
                && settings.getLowBattery() != null
                && settings.getLowBattery().getSound() != null
                && settings.getLowBattery().getUseDefault() != null) {
            if (settings.getLowBattery().getUseDefault()) {
                ret = NotificationSound.DEFAULT;
            } else {
                ret = settings.getLowBattery().getSound();
            }
        } else {
            ret = NotificationSound.WARNING_BELL;
        }
        return ret;
    }

    private static NotificationSound getDtcSoundNotification(VehicleSound settings) {
        NotificationSound ret;
        if (settings != null
                && settings.getDtc() != null
                && settings.getDtc().getSound() != null
                && settings.getDtc().getUseDefault() != null) {
            if (settings.getDtc().getUseDefault()) {
                ret = NotificationSound.DEFAULT;
            } else {
                ret = settings.getDtc().getSound();
            }
        } else {
            ret = NotificationSound.WARNING_BELL;
        }
        return ret;
    }

    private static NotificationSound getRecallSoundNotification(VehicleSound settings) {
        NotificationSound ret;
        if (settings != null
                && settings.getRecalls() != null
                && settings.getRecalls().getSound() != null
                && settings.getRecalls().getUseDefault() != null) {
            if (settings.getRecalls().getUseDefault()) {
                ret = NotificationSound.DEFAULT;
            } else {
                ret = settings.getRecalls().getSound();
            }
        } else {
            ret = NotificationSound.WARNING_BELL;
        }
        return ret;
    }

    /**
     * Follows the same parsing rules as getVehicleSoundMap, but for the geofenceId to SoundSetting
     * map: null, empty or malformed JSON all give an empty map.
     */
    public static Map<String, SoundSetting> getGeofenceSoundMap(String json) {
        Map<String, SoundSetting> retValue;
        try {
            Type type = new TypeToken<Map<String, SoundSetting>>() {
            }.getType();
            retValue = App.getGson().fromJson(json, type);
            if (retValue == null) {
                retValue = new HashMap<>();
            }
        } catch (JsonSyntaxException exc) {
            retValue = new HashMap<>();
        }
        return retValue;
    }

    /**
     * A geofence id with no entry gets a default whose sound is set to NOTIFY, and that default is
     * stored in the map. A null id or map instead returns a plain default, without the NOTIFY
     * sound, and stores nothing.
     */
    public static SoundSetting getGeofenceSound(Map<String, SoundSetting> geofenceMap, String geofenceId) {
        SoundSetting retValue;
        if (geofenceId == null || geofenceMap == null) {
            retValue = SoundSetting.newDefault();
        } else {
            retValue = geofenceMap.get(geofenceId);
            if (retValue == null) {
                retValue = SoundSetting.newDefault();
                retValue.setSound(NotificationSound.NOTIFY);
                geofenceMap.put(geofenceId, retValue);
            }
        }
        return retValue;
    }

    /**
     * A null settings object gives NOTIFY. Otherwise useDefault chooses between DEFAULT and the
     * stored sound, without the completeness checks that the vehicle resolvers make.
     */
    public static NotificationSound getGeofenceSoundNotification(SoundSetting settings) {
        NotificationSound ret;
        if (settings == null) {
            ret = NotificationSound.NOTIFY;
        } else {
            if (settings.getUseDefault()) {
                ret = NotificationSound.DEFAULT;
            } else {
                ret = settings.getSound();
            }
        }
        return ret;
    }


    /**
     * Returns true only when the vehicle's disabled flag is explicitly false; a null flag counts
     * as not enabled. A vehicle with no stored entry is judged by the flag of
     * VehicleSound.newDefault().
     */
    public static boolean areNotificationsEnabled(Context context, String vehicleId) {
        String json = Preference.SOUND_VEHICLE_SETTINGS.getValue(context);
        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(json);
        VehicleSound soundSettings = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
        boolean ret = soundSettings != null && soundSettings.isDisabled() != null && !soundSettings.isDisabled();
        return ret;
    }

    /**
     * Each of these getters that takes a Context reads and parses the whole preference JSON on
     * every call. Any default that getVehicleSound inserts is lost when the local map goes out of
     * scope.
     */
    public static NotificationSound getTripEndedSoundNotification(Context context, String vehicleId) {
        String json = Preference.SOUND_VEHICLE_SETTINGS.getValue(context);
        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(json);
        VehicleSound soundSettings = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
        NotificationSound ret = NotificationUtils.getTripEndedSoundNotification(soundSettings);
        return ret;
    }

    public static NotificationSound getLowFuelSoundNotification(Context context, String vehicleId) {
        String json = Preference.SOUND_VEHICLE_SETTINGS.getValue(context);
        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(json);
        VehicleSound soundSettings = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
        NotificationSound ret = NotificationUtils.getLowFuelSoundNotification(soundSettings);
        return ret;
    }

    public static NotificationSound getSpeedSoundNotification(Context context, String vehicleId) {
        String json = Preference.SOUND_VEHICLE_SETTINGS.getValue(context);
        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(json);
        VehicleSound soundSettings = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
        NotificationSound ret = NotificationUtils.getSpeedSoundNotification(soundSettings);
        return ret;
    }

    public static NotificationSound getTowAlertSoundNotification(Context context, String vehicleId) {
        String json = Preference.SOUND_VEHICLE_SETTINGS.getValue(context);
        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(json);
        VehicleSound soundSettings = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
        NotificationSound ret = NotificationUtils.getTowAlertSoundNotification(soundSettings);
        return ret;
    }

    public static NotificationSound getDisturbanceSoundNotification(Context context, String vehicleId) {
        String json = Preference.SOUND_VEHICLE_SETTINGS.getValue(context);
        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(json);
        VehicleSound soundSettings = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
        NotificationSound ret = NotificationUtils.getDisturbanceSoundNotification(soundSettings);
        return ret;
    }

    public static NotificationSound getEngineLightSoundNotification(Context context, String vehicleId) {
        String json = Preference.SOUND_VEHICLE_SETTINGS.getValue(context);
        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(json);
        VehicleSound soundSettings = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
        NotificationSound ret = NotificationUtils.getEngineLightSoundNotification(soundSettings);
        return ret;
    }

    public static NotificationSound getLowBatterySoundNotification(Context context, String vehicleId) {
        String json = Preference.SOUND_VEHICLE_SETTINGS.getValue(context);
        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(json);
        VehicleSound soundSettings = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
        NotificationSound ret = NotificationUtils.getLowBatterySoundNotification(soundSettings);
        return ret;
    }

    public static NotificationSound getDtcSoundNotification(Context context, String vehicleId) {
        String json = Preference.SOUND_VEHICLE_SETTINGS.getValue(context);
        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(json);
        VehicleSound soundSettings = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
        NotificationSound ret = NotificationUtils.getDtcSoundNotification(soundSettings);
        return ret;
    }

    public static NotificationSound getRecallSoundNotification(Context context, String vehicleId) {
        String json = Preference.SOUND_VEHICLE_SETTINGS.getValue(context);
        Map<String, VehicleSound> vehicleSoundMap = NotificationUtils.getVehicleSoundMap(json);
        VehicleSound soundSettings = NotificationUtils.getVehicleSound(vehicleSoundMap, vehicleId);
        NotificationSound ret = NotificationUtils.getRecallSoundNotification(soundSettings);
        return ret;
    }

    /**
     * Reads the geofence preference, so an unknown geofenceId gets the default with the NOTIFY
     * sound from getGeofenceSound, and that default's useDefault flag then decides between DEFAULT
     * and NOTIFY.
     */
    public static NotificationSound getGeofenceSoundNotification(Context context, String geofenceId) {
        String json = Preference.SOUND_GEOFENCE_SETTINGS.getValue(context);
        Map<String, SoundSetting> geofenceSoundMap = NotificationUtils.getGeofenceSoundMap(json);
        SoundSetting soundSettings = NotificationUtils.getGeofenceSound(geofenceSoundMap, geofenceId);
        NotificationSound ret = NotificationUtils.getGeofenceSoundNotification(soundSettings);
        return ret;
    }
}
