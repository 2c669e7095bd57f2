/*
 * Builds the service URLs for a MojioEnvironment. For some hosts it adds a brand prefix, read from
 * string resources, in front of the environment prefix. Each URL is formatted from a host
 * template, the environment prefix made by buildUrlPrefix, and for the API, push and WebSocket
 * hosts a version that defaults to 2. Which hosts get the brand prefix depends on the environment:
 * accounts only in PROD, API and push in PROD and STAGING, My Mojio always, and WebSocket never.
 */
package io.moj.mobile.android.motion.data.model;

import android.content.Context;

import io.moj.java.sdk.Environment;
import io.moj.java.sdk.MojioEnvironment;
import io.moj.mobile.android.motion.R;

import java.util.Locale;

public class BrandedMojioEnvironment implements Environment {

    private static final String FORMAT_API_HOSTNAME = "https://%sapi.telematics.example/v%d";
    private static final String FORMAT_PUSH_HOSTNAME = "https://%spush.telematics.example/v%d";
    private static final String FORMAT_WSS_API_HOSTNAME = "wss://%sapi.telematics.example/v%d";
    private static final String SCHEME = "https://";
    private static final String WSS = "wss://";
    private static final String FORMAT_MY_MOJIO_HOSTNAME = SCHEME + "%smy.telematics.example";

    private static final String IDENTITY_SERVER_OVERRIDE_URL = "identity.telematics.example";
    private static final String PATH_FORGOT_PASSWORD = "/account/forgot-password";

    private static final int DEFAULT_VERSION = 2;

    private final MojioEnvironment mojioEnvironment;
    private final String accountsHostnameOverride;
    private final String brandPrefix;


    public BrandedMojioEnvironment(Context context, MojioEnvironment mojioEnvironment) {
        this.mojioEnvironment = mojioEnvironment;
        this.brandPrefix = context.getString(R.string.api_brand_prefix);
        // This is still a format string. Its remaining %s, after the brand prefix, is filled with
        // the environment prefix in getAccountsUrl.
        this.accountsHostnameOverride = SCHEME + brandPrefix + "%s" + IDENTITY_SERVER_OVERRIDE_URL;
    }

    @Override
    public String getAccountsUrl() {
        return (mojioEnvironment == MojioEnvironment.PROD ? String.format(Locale.US, accountsHostnameOverride, buildUrlPrefix()) : String.format(Locale.US, SCHEME + "%s" + IDENTITY_SERVER_OVERRIDE_URL, buildUrlPrefix()));
    }

    @Override
    public String getPasswordRecoveryUrl() {
        return getAccountsUrl() + PATH_FORGOT_PASSWORD;
    }

    @Override
    public String getApiUrl() {
        return getApiUrl(DEFAULT_VERSION);
    }

    @Override
    public String getApiUrl(int version) {
        return (mojioEnvironment == MojioEnvironment.PROD || mojioEnvironment == MojioEnvironment.STAGING ? String.format(Locale.US, FORMAT_API_HOSTNAME, brandPrefix + buildUrlPrefix(), version) : String.format(Locale.US, FORMAT_API_HOSTNAME, buildUrlPrefix(), version));
    }

    @Override
    public String getPushUrl() {
        return getPushUrl(DEFAULT_VERSION);
    }

    @Override
    public String getPushUrl(int version) {
        return (mojioEnvironment == MojioEnvironment.PROD || mojioEnvironment == MojioEnvironment.STAGING ? String.format(Locale.US, FORMAT_PUSH_HOSTNAME, brandPrefix + buildUrlPrefix(), version) : String.format(Locale.US, FORMAT_PUSH_HOSTNAME, buildUrlPrefix(), version));
    }

    @Override
    public String getMyMojioUrl() {
        return String.format(Locale.US, FORMAT_MY_MOJIO_HOSTNAME, brandPrefix + buildUrlPrefix());
    }

    @Override
    public String getPrefix() {
        return mojioEnvironment.getPrefix();
    }

    public String getBrandPrefix() {
        return brandPrefix;
    }

    @Override
    public String getWsUrl() {
        return getWsUrl(DEFAULT_VERSION);
    }

    @Override
    public String getWsUrl(int version) {
        return String.format(Locale.US, FORMAT_WSS_API_HOSTNAME, buildUrlPrefix(), version);
    }

    public static BrandedMojioEnvironment valueOf(Context context, String name) {
        // Enum.valueOf throws IllegalArgumentException for a name that is not a MojioEnvironment
        // constant.
        return new BrandedMojioEnvironment(context, MojioEnvironment.valueOf(name));
    }

    public MojioEnvironment getMojioEnvironment() {
        return mojioEnvironment;
    }

    private String buildUrlPrefix() {
        // A null or empty environment prefix adds nothing. Otherwise a hyphen separates it from
        // the host name, so p becomes p-.
        return getPrefix() == null || getPrefix().equals("") ? "" : getPrefix() + "-";
    }

}
