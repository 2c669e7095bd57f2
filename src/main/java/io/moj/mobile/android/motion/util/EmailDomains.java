package io.moj.mobile.android.motion.util;

/**
 * Domains offered as completions once an email address reaches its "@".
 */
public class EmailDomains {

    public static final String[] LIST = {
            "example.com",
            "example.net",
            "example.org"
    };

    private EmailDomains() {
        // constants only, not instantiable
    }
}
