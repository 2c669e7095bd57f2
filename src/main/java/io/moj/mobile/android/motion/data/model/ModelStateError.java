/*
 * Maps raw server validation ("ModelState") error messages to enum constants that each carry an
 * Android string resource id for the message shown to the user. Each constant holds either an
 * exact message or a regular expression, chosen by its boolean flag. fromModelState walks every
 * message in a model-state map and hands each one to fromError. fromError tests the constants in
 * declaration order and returns the first match, so a message that fits two patterns resolves to
 * the one declared earlier. Unmatched input is logged and yields null.
 */
package io.moj.mobile.android.motion.data.model;

import android.support.annotation.NonNull;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;

import java.util.Map;

public enum ModelStateError {
    MAX_LENGTH("The field .* must be a string with a maximum length of 50.", R.string.error_max_length, true),
    EXACT_LENGTH("The field .* must be a string with \\d+ characters.", R.string.error_unknown, true),
    ALPHANUMERIC("The .* may only be alphanumeric characters", R.string.error_alphanumeric, true),
    INVALID_SSID("The SSID may only contain 0-9 a-z A-Z ! # ( ) + - . / % = ? @ ^ _ { } |  ~ and spaces. It can't start or end with a space", R.string.error_invalid_ssid, false),
    INVALID_PASSWORD_LENGTH("The field Password must be a string with a minimum length of 8 and a maximum length of 64.", R.string.error_invalid_password_length, false),
    INVALID_PASSWORD_UNACCEPTED_CHAR("The Password may only contain 0-9 a-z A-Z ! # ( ) + - . / % = ? @ ^ _ { } |  ~", R.string.error_invalid_password_unaccepted_char, false),
    EMAIL_EXISTS("An account already exists with this email.", R.string.reg_error_email_exists, false),
    PHONE_EXISTS("An account already exists with this phone number.", R.string.reg_error_phone_registered_to_another_account, false),
    INVALID_PASSWORD_ACCOUNT_LOCKED("Invalid credentials. This account has been locked for \\d+ minute\\(s\\)", R.string.reg_error_invalid_password_account_locked, true),
    INVALID_PASSWORD_ACCOUNT_STILL_LOCKED("This account is temporarily locked. Please try again in \\d+ minute\\(s\\)", R.string.reg_error_invalid_password_account_still_locked, true),
    REPEATED_INVALID_PIN_REQUEST_ACCOUNT_LOCKED("PIN was sent within the last 30 seconds. Please try again later.", R.string.reg_error_pin_rate_limiting_reached, false),
    REPEATED_INVALID_PIN_ENTRY_ACCOUNT_LOCKED("Your account is temporarily locked due to repeatedly using incorrect PINs. Please request for a new PIN once you are able to access your account.", R.string.reg_error_pin_entry_rate_limiting_reached, false),
    REPEATED_INVALID_PIN_ENTRY_ACCOUNT_STILL_LOCKED("This account is temporarily locked due to repeatedly using incorrect PINs. Please try again in \\d+ minute\\(s\\)", R.string.reg_error_pin_entry_rate_limiting_still_reached, true),
    VEHICLE_MERGE_FAILURE_DIFFERENT_LICENSE_PLATES("LicensePlate does not match", R.string.settings_merge_car_failure_license_plate_not_match, false),
    VEHICLE_MERGE_FAILURE_DIFFERENT_VIN("VIN does not match", R.string.settings_merge_car_failure_vin_not_match, false),
    VEHICLE_MERGE_FAILURE_OVERLAPPING_TRIPS("Overlapping trips detected", R.string.settings_merge_car_failure_overlapping_trips, false),
    EXPORT_TRIP_NO_TRIPS_FOUND("You don't have any trips to export! Get out there and do some driving.", R.string.settings_account_dialog_message_export_trip_error_no_trips_found, false),
    EXPORT_TRIP_NO_VEHICLES_FOUND("You don't have any vehicles yet! Get out there and do some driving.", R.string.settings_account_dialog_message_export_trip_error_no_trips_found, false),
    CANT_WRITE_USER("You don't have access to Write user's .*", R.string.error_cant_write, true),
    CANT_WRITE_TRIP("You don't have access to Write trip's tags.", R.string.error_cant_write, true),
    CANT_WRITE_VEHICLE("You don't have access to Write vehicle's .*", R.string.error_cant_write, true),
    CANT_WRITE_MOJIO("This user is not allowed to claim Mojios.", R.string.error_cant_write, true),
    UNAUTHORIZED("Cannot modify .* Unauthorized.", R.string.error_unauthorized, true),
    UNKNOWN("An error has occurred.", R.string.error_unknown, false),
    SOS_INVALID_PHONE_LENGTH("Provided phonenumber length is invalid", R.string.sign_up_error_invalid_phone, false),
    SOS_INVALID_PHONE_FORMAT("Provided phonenumber format is invalid", R.string.sign_up_error_invalid_phone, false),
    SOS_INVALID_PHONE_NUMBER("Invalid PhoneNumber", R.string.sign_up_error_invalid_phone, false),
    SOS_EMPTY_CONTACT_INFO("Error: Name or PhoneNumber is empty", R.string.sos_error_fields_blank, false),
    SOS_UNSUPPORTED_JURISDICTION("Wrong Jurisidiction!", R.string.sos_error_invalid_jurisdiction, false),
    SOS_VEHICLE_LOCATION_UNKNOWN("Unable to get vehicle location", R.string.sos_error_vehicle_location_unknown, false);


    private static final String TAG = ModelStateError.class.getSimpleName();

    /**
     * Either the literal message or a regex, depending on regexMatch; in regex mode a '.' matches
     * any character, not only a period.
     */
    private final String error;
    private final int resId;
    /**
     * True means the message is compared with String.matches, which must match the whole string,
     * so a pattern is not a substring search.
     */
    private final boolean regexMatch;

    ModelStateError(String error, int resId, boolean regexMatch) {
        this.error = error;
        this.resId = resId;
        this.regexMatch = regexMatch;
    }

    public String getError() {
        return error;
    }

    public int getResId() {
        return resId;
    }

    /**
     * The message must not be null, since it is the receiver of matches/equals and a null would
     * throw NullPointerException.
     */
    public static ModelStateError fromError(@NonNull String error) {
        for (ModelStateError e : values()) {
            // && binds tighter than ||, so this reads as (regex and matches) or (literal and
            // equals). For example, "The field Name must be a string with 6 characters." fails
            // MAX_LENGTH and then matches EXACT_LENGTH's \d+.
            if (e.regexMatch && error.matches(e.error)
                    || !e.regexMatch && error.equals(e.error)) {
                return e;
            }
        }
        // Each message that matches no constant is logged here, so one call to fromModelState can
        // log several lines.
        Log.e(TAG, "Unmapped ModelState error: " + error);
        return null;
    }

    /**
     * Returns the first mappable message found, visiting the map's values in the map's own
     * iteration order. It returns null for a null map, an empty map, or when no message matches.
     * Each value array must be non-null, or the inner loop throws.
     */
    public static ModelStateError fromModelState(Map<String, String[]> modelState) {
        if (modelState != null) {
            for (String[] errors : modelState.values()) {
                for (String error : errors) {
                    ModelStateError e = fromError(error);
                    // Unmapped messages are skipped rather than ending the search, so a later
                    // known message can still be returned.
                    if (e != null) return e;
                }
            }
        }
        return null;
    }
}
