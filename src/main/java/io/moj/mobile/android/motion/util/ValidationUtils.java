package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import io.moj.mobile.android.motion.R;

import java.util.regex.Pattern;

/**
 * Utility methods to validate user input
 */
public final class ValidationUtils {
    /**
     * Lookaheads require at least one lowercase letter, one uppercase letter, one digit, and one
     * underscore or non-word character. The underscore is listed separately because \w already
     * includes it. e.g. "Abcdefgh1!" passes and "abcdefgh1!" fails.
     */
    private static final Pattern STRICT_PASSWORD_PATTERN =
            Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*(_|[^\\w])).+$");

    private ValidationUtils() {
    }

    /**
     * Validates a phone number by pattern and by the length of its server-formatted form
     *
     * @param context     required to access string resources from passed in context
     * @param phoneNumber The phone number characters to validate
     * @return The error String if the phone number is invalid, or null if it is valid
     */
    public static String validatePhoneNumber(Context context, CharSequence phoneNumber) {
        String validationError = null;

        // Null input and input that does not match the pattern share the same error text.
        if (phoneNumber == null) {
            validationError = context.getString(R.string.sign_up_error_invalid_phone);
        } else if (TextUtils.isEmpty(phoneNumber) || !Patterns.PHONE.matcher(phoneNumber).matches()) {
            validationError = context.getString(R.string.sign_up_error_invalid_phone);
        } else {
            String cleanNumber = PhoneUtils.formatServer(phoneNumber.toString());
            // The limits of 8 to 15 inclusive apply to the server-formatted number, not to the
            // typed characters.
            if (cleanNumber.length() < 8) {
                validationError = context.getString(R.string.sign_up_error_short_phone);
            } else if (cleanNumber.length() > 15) {
                validationError = context.getString(R.string.sign_up_error_long_phone);
            }
        }

        return validationError;
    }

    /**
     * Validates an email address using a regex pattern
     *
     * @param email The email character to validate
     * @return true if valid, otherwise false
     */
    public static boolean isEmailValid(CharSequence email) {
        // Null or empty input fails before the pattern is consulted.
        boolean emailValid = !TextUtils.isEmpty(email);
        if (emailValid) {
            emailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }

        return emailValid;
    }

    /**
     * Validates an email address using a regex pattern
     *
     * @param context required to access string resources from passed in context
     * @param email   The email character to validate
     * @return The error String if the email is invalid, or null if it is valid
     */
    public static String validateEmail(Context context, CharSequence email) {
        return isEmailValid(email)
                ? null
                : context.getString(R.string.sign_up_error_invalid_email);
    }

    /**
     * Validates a password in smaller requirements (no number/special char/case requirements)
     *
     * @param context  required to access string resources from passed in context
     * @param password The password characters to validate
     * @return The error String if the password is invalid, or null if it is valid
     */
    public static String validatePassword(Context context, CharSequence password) {
        boolean passwordValid = !TextUtils.isEmpty(password);
        if (passwordValid) {
            // Accepted length is 6 to 32 characters inclusive, with no rules on character classes.
            passwordValid = password.length() >= 6;
        }
        if (passwordValid) {
            passwordValid = password.length() <= 32;
        }

        return passwordValid
                ? null
                : context.getString(R.string.sign_up_error_invalid_password);
    }

    /**
     * Validates a password thoroughly (minimum length, lower and upper case, digit and special character)
     *
     * @param context  required to access string resources from passed in context
     * @param password The password characters to validate
     * @return The error String if the password is invalid, or null if it is valid
     */
    public static String validatePasswordStrict(Context context, CharSequence password) {
        boolean passwordValid = !TextUtils.isEmpty(password);
        if (passwordValid) {
            // The minimum length of 10 is checked before the pattern, and there is no upper limit.
            passwordValid = password.length() >= 10;
        }
        if (passwordValid) {
            passwordValid = STRICT_PASSWORD_PATTERN.matcher(password).matches();
        }

        return passwordValid
                ? null
                : context.getString(R.string.sign_up_error_invalid_password_strict);
    }
}
