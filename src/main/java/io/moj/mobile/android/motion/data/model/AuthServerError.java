/*
 * Maps the error codes returned by the authentication server to a message string resource and to
 * the form field the error concerns. Each constant pairs the exact code string with a resource id
 * and a Category. fromCode turns a received code into its constant. getRes then gives the message
 * to show, and getCategory tells which input it belongs to: username, email, password, phone,
 * email or phone, or no single field.
 */
package io.moj.mobile.android.motion.data.model;

import android.support.annotation.NonNull;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;

public enum AuthServerError {

    /**
     * Constructor arguments are the code string to match exactly, the message resource, and the
     * field category.
     */
    INVALID_EMAIL("InvalidEmail", R.string.reg_error_invalid_email, Category.EMAIL),
    CONFIRMATION_PASSWORD_REQUIRED("ConfirmationPasswordRequired", R.string.reg_error_confirmation_password_required, Category.PASSWORD),
    PHONE_NUMBER_MESSAGE("PhoneNumberMessage", R.string.reg_error_phone_number_message, Category.PHONE),
    EMAIL_ERROR_MESSAGE("EmailErrorMessage", R.string.reg_error_email_error_message, Category.EMAIL),

    // Possible server responses returned while creating an account
    USERNAME_ERROR_MESSAGE("UserNameErrorMessage", R.string.reg_error_username_error_message, Category.USERNAME),
    USERNAME_LENGTH_ERROR_MESSAGE("UserNameLengthErrorMessage", R.string.reg_error_username_length_error_message, Category.USERNAME),
    /**
     * fromCode matches on this string and not on the constant name, so the password category comes
     * only from this pairing.
     */
    PASSWORD_LENGTH_ERROR_MESSAGE("LengthErrorMessage", R.string.reg_error_password_length_error_message, Category.PASSWORD),
    PASSWORDS_DO_NOT_MATCH("PasswordsDoNotMatch", R.string.reg_error_passwords_do_not_match, Category.PASSWORD),
    IDENTIFIER_REQUIRED("IdentifierRequired", R.string.reg_error_identifier_required, Category.NONE),
    IDENTIFIER_AND_PASSWORD_REQUIRED("IdentifierAndPasswordRequired", R.string.reg_error_identifier_and_password_required, Category.NONE),
    USERNAME_EXISTS("UserNameExists", R.string.reg_error_username_exists, Category.USERNAME),
    PHONE_NUMBER_EXISTS("PhoneNumberExists", R.string.reg_error_phone_number_exists, Category.PHONE),
    INVALID_PHONE_NUMBER("InvalidPhoneNumber", R.string.reg_error_invalid_phone_number, Category.PHONE),
    /**
     * Uses the same message resource as INVALID_PHONE_NUMBER, so both codes show the same text
     * while remaining separate constants.
     */
    INVALID_PHONE_NUMBER_CONTACT_MOJIO("InvalidPhoneContactMojio", R.string.reg_error_invalid_phone_number, Category.PHONE),
    EMAIL_EXISTS("EmailExists", R.string.reg_error_email_exists, Category.EMAIL),

    // Possible server responses returned while doing a password reset
    NO_USER_FOUND_BY_IDENTIFIER("NoUserFoundByIdentifier", R.string.reg_error_no_user_found_by_identifier, Category.EMAIL_OR_PHONE),
    RESET_ALREADY_SENT("ResetAlreadySent", R.string.reg_error_reset_already_sent, Category.EMAIL_OR_PHONE),
    TOKEN_USED("TokenUsed", R.string.reg_error_token_used, Category.NONE),
    TOKEN_EXPIRED("TokenExpired", R.string.reg_error_token_expired, Category.NONE),
    ACCOUNT_LOCKED("AccountLocked", R.string.reg_error_account_locked, Category.NONE),
    INVALID_CREDIENTALS_ACCOUNT_LOCKED("InvalidCredientalsAccountLocked", R.string.reg_error_invalid_credientals_account_locked, Category.NONE),

    INVALID_IDENTIFIER_AND_PASSWORD("InvalidIdentifierAndPassword", R.string.reg_error_invalid_identifier_and_password, Category.NONE),
    FIELD_REQUIRED("FieldRequired", R.string.reg_error_field_required, Category.NONE),
    EMAIL_REQUIRED("EmailRequired", R.string.reg_error_email_required, Category.EMAIL),
    PASSWORD_REQUIRED("PasswordRequired", R.string.reg_error_password_required, Category.PASSWORD),
    CREATE_ACCOUNT_FAIL("CreateAccountFail", R.string.reg_error_create_account_fail, Category.NONE),
    INVALID_REQUEST("InvalidRequest", R.string.reg_error_invalid_request, Category.NONE),
    INVALID_RESET_LINK("InvalidResetLink", R.string.reg_error_invalid_reset_link, Category.NONE),
    INVALID_CREDENTIALS("InvalidCredentials", R.string.reg_error_invalid_credentials, Category.NONE),
    EMAIL_NOT_FOUND("EmailNotFound", R.string.reg_error_email_not_found, Category.EMAIL),
    INTERNAL_SERVER_ERROR("InternalServerError", R.string.reg_error_internal_server_error, Category.NONE),
    CREATE_PIN_ERROR("CreatePINError", R.string.reg_error_create_pin_error, Category.NONE),
    TEXT_SEND_ERROR("TextSendError", R.string.reg_error_text_send_error, Category.PHONE),
    PHONE_NOT_FOUND("PhoneNotFound", R.string.reg_error_phone_not_found, Category.PHONE),;

    private static final String TAG = AuthServerError.class.getSimpleName();

    /**
     * Server code string compared by fromCode; no getter exposes it.
     */
    private String code;
    /**
     * String resource id of the message to show for this error.
     */
    private int res;
    /**
     * Input field the error is tied to; NONE means no single field.
     */
    private Category category;

    AuthServerError(String code, int res, Category category) {
        this.code = code;
        this.res = res;
        this.category = category;
    }

    public int getRes() {
        return res;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * EMAIL_OR_PHONE is used for identifier errors where either an email or a phone may have been
     * entered.
     */
    public enum Category{
        USERNAME, EMAIL, PASSWORD, PHONE, EMAIL_OR_PHONE, NONE
    }

    @SuppressWarnings("unused")
    public static AuthServerError fromCode(@NonNull String code)
    {
        for(AuthServerError e : AuthServerError.values()){
            if(code.equals(e.code)){
                return e;
            }
        }
        Log.e(TAG, "Invalid auth server error code: " + code);
        return null;
    }
}
