package io.moj.mobile.android.motion.util;

import android.support.annotation.NonNull;

import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.values.Email;
import io.moj.java.sdk.model.values.PhoneNumber;

public final class UserUtils {
    private static final String NAME_FORMAT = "%1$s %2$s";

    private UserUtils() {
    }

    /**
     * Gets the default email address for the user - the first verified email, or the last email in the list if none is verified
     */
    public static String getDefaultEmail(User user) {
        // Each email overwrites the result until a verified one stops the loop, so with no
        // verified entry the last address wins. No emails gives null.
        String defaultEmail = null;
        if (user.getEmails() != null) {
            for (Email email : user.getEmails()) {
                defaultEmail = email.getAddress();
                if (email.getVerified()) break;
            }
        }
        return defaultEmail;
    }

    /**
     * Concatenates the first and last names of a user
     *
     * @param user The user object containing the first and last name strings
     * @return The concatenated full name
     */
    public static String getName(User user) {
        String first = user.getFirstName();
        String last = user.getLastName();
        // e.g. "Ann" and null format to "Ann " and trim to "Ann"; both null give "".
        return String.format(NAME_FORMAT,
                first == null ? "" : first,
                last == null ? "" : last)
                .trim(); // make sure there's no whitespace left if first or last names are emtpy
    }

    /**
     * Get last not-verified phoneNumber from user
     */
    public static String getLastUnverifiedPhoneNumber(@NonNull User user) {
        String phoneNumber = null;
        if (user.getPhoneNumbers() != null) {
            // The whole list is scanned, so the last unverified entry is returned.
            for (PhoneNumber pn : user.getPhoneNumbers()) {
                if (!SanityUtils.isTrue(pn.getVerified())) {
                    phoneNumber = pn.getPhoneNumber();
                }
            }
        }

        return phoneNumber;
    }

    /**
     * Get first verified phoneNumber from user
     */
    public static String getFirstVerifiedPhoneNumber(@NonNull User user) {
        if (user.getPhoneNumbers() != null) {
            for (PhoneNumber pn : user.getPhoneNumbers()) {
                // A null verified flag counts as unverified.
                boolean isVerified = pn.getVerified() != null && pn.getVerified();
                if (isVerified) {
                    return pn.getPhoneNumber();
                }
            }
        }

        return null;
    }

    public static String getAnyPhoneNumber(@NonNull User user) {
        if (user.getPhoneNumbers() != null && user.getPhoneNumbers().length > 0) {
            // Returns the first entry whether or not it is verified.
            return user.getPhoneNumbers()[0].getPhoneNumber();
        }

        return null;
    }

    public static boolean isPhoneNumberVerified(@NonNull User user, String phoneNumber) {
        if (user.getPhoneNumbers() != null && user.getPhoneNumbers().length > 0) {
            for (PhoneNumber pn : user.getPhoneNumbers()) {
                // Null entries are skipped, and only an explicit TRUE flag counts as verified.
                if (SanityUtils.isNull(pn)) continue;
                if (pn.getPhoneNumber().equals(phoneNumber) && Boolean.TRUE.equals(pn.getVerified())) {
                    return true;
                }
            }
        }

        return false;
    }
}
