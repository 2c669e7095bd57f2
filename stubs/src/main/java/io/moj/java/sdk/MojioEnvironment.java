// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk;

import java.util.Locale;

public enum MojioEnvironment implements Environment {
    PROD(""),
    STAGING("staging");

    private static final int DEFAULT_VERSION = 2;
    /**
     * Every URL this stub builds lies under a reserved example domain that does not resolve on the
     * public internet, unlike the real SDK, whose environments point at its live servers.
     */
    private static final String DOMAIN = "telematics.example";

    private final String prefix;

    MojioEnvironment(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns the environment with the given prefix ("" or null for PROD), or null if none has it.
     */
    public static MojioEnvironment fromPrefix(String prefix) {
        String value = prefix == null ? "" : prefix.trim();
        for (MojioEnvironment environment : values()) {
            if (environment.prefix.equalsIgnoreCase(value)) {
                return environment;
            }
        }
        return null;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public String getAccountsUrl() {
        return url("https", "accounts", -1);
    }

    @Override
    public String getPasswordRecoveryUrl() {
        return getAccountsUrl() + "/account/forgot-password";
    }

    @Override
    public String getApiUrl() {
        return getApiUrl(DEFAULT_VERSION);
    }

    @Override
    public String getApiUrl(int version) {
        return url("https", "api", version);
    }

    @Override
    public String getPushUrl() {
        return getPushUrl(DEFAULT_VERSION);
    }

    @Override
    public String getPushUrl(int version) {
        return url("https", "push", version);
    }

    @Override
    public String getWsUrl() {
        return getWsUrl(DEFAULT_VERSION);
    }

    @Override
    public String getWsUrl(int version) {
        return url("wss", "api", version);
    }

    @Override
    public String getMyMojioUrl() {
        return url("https", "my", -1);
    }

    private String url(String scheme, String host, int version) {
        String hostPrefix = prefix.isEmpty() ? "" : prefix + "-";
        String base = String.format(Locale.US, "%s://%s%s.%s", scheme, hostPrefix, host, DOMAIN);
        return version < 0 ? base : base + "/v" + version;
    }
}
