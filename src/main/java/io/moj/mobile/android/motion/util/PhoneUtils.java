/*
 * Parses and formats phone numbers with a lazily cached libphonenumber util. The string
 * formatFriendly adds a leading plus via toE164, parses the number against the locale's country
 * and passes the result to the object overload, which rewrites the library's international format
 * with dashes.
 */
package io.moj.mobile.android.motion.util;

import android.support.annotation.NonNull;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.ref.SoftReference;
import java.util.Locale;

public final class PhoneUtils {

    private static final String FRIENDLY_SEPARATOR = "-";
    private static final String INTERNATIONAL_SEPARATOR = " ";
    private static final String REGEX_NON_DIGITS = "[^\\d.]";
    private static SoftReference<PhoneNumberUtil> utilRef;

    public static String formatFriendly(final String phoneNumber, final Locale locale)
            throws NumberParseException {
        final PhoneNumberUtil instance = getInstance();
        return formatFriendly(instance.parse(toE164(phoneNumber), locale.getCountry()), true);
    }

    public static String formatServer(final String phoneNumber) {
        // Keeps only digits and dots, e.g. "+1 (555) 123-4567" becomes "15551234567".
        return phoneNumber.replaceAll(REGEX_NON_DIGITS, "");
    }

    /**
     * Example: "+1 650-253-0000" becomes "+1-650-253-0000". It then becomes either "+1
     * 650-253-0000", or "650-253-0000" when cut after the first dash. With no dash, indexOf gives
     * -1 and the whole string stays.
     */
    @NonNull
    public static String formatFriendly(@NonNull final Phonenumber.PhoneNumber phoneNumber,
            final boolean spaceCountryCode) {
        String friendly = getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        friendly = friendly.replaceAll(INTERNATIONAL_SEPARATOR, FRIENDLY_SEPARATOR);
        if (spaceCountryCode) {
            friendly = friendly.replaceFirst(FRIENDLY_SEPARATOR, INTERNATIONAL_SEPARATOR);
        } else {
            friendly = friendly.substring(friendly.indexOf(FRIENDLY_SEPARATOR) + 1);
        }
        return friendly;
    }

    @NonNull
    public static synchronized PhoneNumberUtil getInstance() {
        PhoneNumberUtil util = null;
        if (utilRef != null) {
            util = utilRef.get();
        }
        if (util == null) {
            util = PhoneNumberUtil.getInstance();
            utilRef = new SoftReference<>(util);
        }
        return util;
    }

    /**
     * This will take a country dialing code and will return it preformatted with the leading plus symbol,
     * with a space after the first digit for codes of four or more digits
     */
    public static String formatCountryCode(int countryCode){
        // 44 gives "+44"; 1684 gives "+1 684".
        StringBuilder result = new StringBuilder();
        result.append(countryCode);
        if(result.length() >= 4){
            result = result.insert(1, " ");
        }

        return result.insert(0, "+").toString();
    }

    /**
     * Null stays null, "" becomes "+", and "1555" becomes "+1555"; nothing else is cleaned.
     */
    public static String toE164(final String phoneNumber) {
        return phoneNumber == null ? null : phoneNumber.length() > 0 && phoneNumber.charAt(0) == '+' ? phoneNumber : "+"
                + phoneNumber;
    }
}
