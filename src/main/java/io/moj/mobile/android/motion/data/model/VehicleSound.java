/*
 * Holds a per-vehicle notification sound for each alert category, plus a boolean flag, in the
 * shape Gson reads and writes through the SerializedName keys. newDefault builds a fully filled
 * instance: the flag is false, and each category gets its own SoundSetting with a fixed sound and
 * useDefault set to false. equals and hashCode cover all eleven fields with null-aware checks, so
 * two instances match only when every SoundSetting matches by its own equals.
 */
package io.moj.mobile.android.motion.data.model;

import com.google.gson.annotations.SerializedName;

import io.moj.mobile.android.motion.ui.shared.NotificationSound;

/**
 * Any field missing from the JSON stays null after Gson reads it, unlike the filled values from
 * newDefault, so callers must handle null categories.
 */
public class VehicleSound {
    @SerializedName("TripCompleted")
    private SoundSetting tripComplete;

    @SerializedName("LowFuel")
    private SoundSetting lowFuel;

    @SerializedName("Speed")
    private SoundSetting speed;

    @SerializedName("Disturbance")
    private SoundSetting disturbance;

    @SerializedName("Towing")
    private SoundSetting towing;

    @SerializedName("CheckEngine")
    private SoundSetting checkEngine;

    @SerializedName("LowBattery")
    private SoundSetting lowBattery;

    @SerializedName("Dtc")
    private SoundSetting dtc;

    @SerializedName("Recalls")
    private SoundSetting recalls;

    @SerializedName("ServiceBulletins")
    private SoundSetting serviceBulletins;

    /**
     * Read and written under the JSON key UseDefault, while the Java accessors call it isDisabled.
     * It is a Boolean, so it is null when the key is absent.
     */
    @SerializedName("UseDefault")
    private Boolean isDisabled;

    /**
     * Each call builds new SoundSetting objects, so changing one default instance never affects
     * another. Several categories share a sound: check engine, low battery, DTC and recalls use
     * WARNING_BELL, and low fuel, disturbance and service bulletins use CHIME.
     */
    public static VehicleSound newDefault() {
        VehicleSound defaultSound = new VehicleSound();
        // Set to false rather than left null, because equals treats null and false as different.
        defaultSound.setIsDisabled(false);
        defaultSound.setTripComplete(getDefault(NotificationSound.ALL_DONE));
        defaultSound.setLowFuel(getDefault(NotificationSound.CHIME));
        defaultSound.setSpeed(getDefault(NotificationSound.NOTIFY));
        defaultSound.setDisturbance(getDefault(NotificationSound.CHIME));
        defaultSound.setTowing(getDefault(NotificationSound.ALARM_PULSE));
        defaultSound.setCheckEngine(getDefault(NotificationSound.WARNING_BELL));
        defaultSound.setLowBattery(getDefault(NotificationSound.WARNING_BELL));
        defaultSound.setDtc(getDefault(NotificationSound.WARNING_BELL));
        defaultSound.setRecalls(getDefault(NotificationSound.WARNING_BELL));
        defaultSound.setServiceBulletins(getDefault(NotificationSound.CHIME));
        return defaultSound;
    }

    /**
     * Returns the stored reference itself, which may be null after parsing.
     */
    public SoundSetting getTripComplete() {
        return tripComplete;
    }

    /**
     * Stores the given reference, so later changes to that SoundSetting show through this object,
     * its equals result and its hash.
     */
    public void setTripComplete(SoundSetting tripComplete) {
        this.tripComplete = tripComplete;
    }

    public SoundSetting getLowFuel() {
        return lowFuel;
    }

    public void setLowFuel(SoundSetting lowFuel) {
        this.lowFuel = lowFuel;
    }

    public SoundSetting getSpeed() {
        return speed;
    }

    public void setSpeed(SoundSetting speed) {
        this.speed = speed;
    }

    public SoundSetting getDisturbance() {
        return disturbance;
    }

    public void setDisturbance(SoundSetting disturbance) {
        this.disturbance = disturbance;
    }

    public SoundSetting getTowing() {
        return towing;
    }

    public void setTowing(SoundSetting towing) {
        this.towing = towing;
    }

    public SoundSetting getCheckEngine() {
        return checkEngine;
    }

    public void setCheckEngine(SoundSetting checkEngine) {
        this.checkEngine = checkEngine;
    }

    public SoundSetting getLowBattery() {
        return lowBattery;
    }

    public void setLowBattery(SoundSetting lowBattery) {
        this.lowBattery = lowBattery;
    }

    public SoundSetting getDtc() {
        return dtc;
    }

    public void setDtc(SoundSetting dtc) {
        this.dtc = dtc;
    }

    public SoundSetting getRecalls() {
        return recalls;
    }

    public void setRecalls(SoundSetting recalls) {
        this.recalls = recalls;
    }

    public SoundSetting getServiceBulletins() {
        return serviceBulletins;
    }

    public void setServiceBulletins(SoundSetting serviceBulletins) {
        this.serviceBulletins = serviceBulletins;
    }

    /**
     * Returns the boxed value, which is null if it was never set; unboxing it straight into a
     * boolean would throw.
     */
    public Boolean isDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(Boolean disabled) {
        isDisabled = disabled;
    }

    /**
     * Builds a fresh SoundSetting that holds the given sound, with useDefault set to false.
     */
    private static SoundSetting getDefault(NotificationSound sound) {
        SoundSetting soundSetting = new SoundSetting();
        soundSetting.setSound(sound);
        soundSetting.setUseDefault(false);
        return soundSetting;
    }

    private static SoundSetting getDefault() {
        SoundSetting soundSetting = new SoundSetting();
        soundSetting.setSound(NotificationSound.DEFAULT);
        soundSetting.setUseDefault(false);
        return soundSetting;
    }

    /**
     * Uses instanceof, so an instance of a subclass can compare equal. Each field check returns
     * false at the first mismatch, and two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VehicleSound)) return false;

        VehicleSound vehicleSound = (VehicleSound) o;

        if (tripComplete != null ? !tripComplete.equals(vehicleSound.tripComplete) : vehicleSound.tripComplete != null)
            return false;
        if (lowFuel != null ? !lowFuel.equals(vehicleSound.lowFuel) : vehicleSound.lowFuel != null)
            return false;
        if (speed != null ? !speed.equals(vehicleSound.speed) : vehicleSound.speed != null)
            return false;
        if (disturbance != null ? !disturbance.equals(vehicleSound.disturbance) : vehicleSound.disturbance != null)
            return false;
        if (towing != null ? !towing.equals(vehicleSound.towing) : vehicleSound.towing != null)
            return false;
        if (checkEngine != null ? !checkEngine.equals(vehicleSound.checkEngine) : vehicleSound.checkEngine != null)
            return false;
        if (lowBattery != null ? !lowBattery.equals(vehicleSound.lowBattery) : vehicleSound.lowBattery != null)
            return false;
        if (dtc != null ? !dtc.equals(vehicleSound.dtc) : vehicleSound.dtc != null)
            return false;
        if (recalls != null ? !recalls.equals(vehicleSound.recalls) : vehicleSound.recalls != null)
            return false;
        if (serviceBulletins != null ? !serviceBulletins.equals(vehicleSound.serviceBulletins) : vehicleSound.serviceBulletins != null)
            return false;
        // The last check returns directly; Boolean.equals matches only another Boolean with the
        // same value.
        return isDisabled != null ? isDisabled.equals(vehicleSound.isDisabled) : vehicleSound.isDisabled == null;

    }

    /**
     * Folds the same fields that equals compares, in the same order, using the 31 multiplier and 0
     * for null, so equal objects give equal hashes as long as SoundSetting keeps its own equals
     * and hashCode consistent. With every field null, the result is 0.
     */
    @Override
    public int hashCode() {
        int result = tripComplete != null ? tripComplete.hashCode() : 0;
        result = 31 * result + (lowFuel != null ? lowFuel.hashCode() : 0);
        result = 31 * result + (speed != null ? speed.hashCode() : 0);
        result = 31 * result + (disturbance != null ? disturbance.hashCode() : 0);
        result = 31 * result + (towing != null ? towing.hashCode() : 0);
        result = 31 * result + (checkEngine != null ? checkEngine.hashCode() : 0);
        result = 31 * result + (lowBattery != null ? lowBattery.hashCode() : 0);
        result = 31 * result + (dtc != null ? dtc.hashCode() : 0);
        result = 31 * result + (recalls != null ? recalls.hashCode() : 0);
        result = 31 * result + (serviceBulletins != null ? serviceBulletins.hashCode() : 0);
        result = 31 * result + (isDisabled != null ? isDisabled.hashCode() : 0);
        return result;
    }
}
