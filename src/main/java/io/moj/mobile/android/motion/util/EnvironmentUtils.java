/*
 * Converts between Environment objects, their string keys and the services host address. A key is
 * turned into a branded environment, and an environment is turned back into its key by taking the
 * name of the underlying MojioEnvironment constant. The services address is built from the
 * environment's prefix and, for branded staging and production environments, a brand prefix in
 * front of it.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.support.annotation.NonNull;

import io.moj.java.sdk.Environment;
import io.moj.java.sdk.MojioEnvironment;
import io.moj.mobile.android.motion.data.model.BrandedMojioEnvironment;

public class EnvironmentUtils {
    public static Environment fromKey(final Context context, final String key) {
        Environment environment = null;

        if (key != null) {
            try {
                // An IllegalArgumentException from valueOf is caught, so an unknown key gives null
                // just as a null key does.
                environment = BrandedMojioEnvironment.valueOf(context, key);
            } catch (IllegalArgumentException e) {
                environment = null;
            }
        }

        return environment;
    }

    public static String getKey(final Environment environment) {
        if (environment != null) {
            if (environment instanceof BrandedMojioEnvironment) {
                // For a branded environment the key is the name of its wrapped MojioEnvironment
                // constant, not a brand-specific name. Any other Environment type gives null.
                return ((BrandedMojioEnvironment) environment).getMojioEnvironment().name();
            } else if (environment instanceof MojioEnvironment) {
                return ((MojioEnvironment) environment).name();
            }
        }

        return null;
    }

    public static String getServicesApiUrl(@NonNull final Environment environment) {
        // A non-empty prefix gets a dash appended: a prefix of "dev" places "dev-" before the
        // services host name. A null or empty prefix adds nothing.
        final String prefix = environment.getPrefix() != null && !environment.getPrefix().equals("") ? environment.getPrefix() + "-" : "";

        final String baseServicesUrl;

        if (environment instanceof BrandedMojioEnvironment) {
            final BrandedMojioEnvironment brandedMojioEnvironment = (BrandedMojioEnvironment) environment;
            final MojioEnvironment mojioEnvironment = brandedMojioEnvironment.getMojioEnvironment();
            final String brandPrefix = brandedMojioEnvironment.getBrandPrefix();

            // The brand prefix is added only for STAGING and PROD, with no separator of its own,
            // placed before the environment prefix. Every other case uses the unbranded host.
            if (mojioEnvironment == MojioEnvironment.STAGING || mojioEnvironment == MojioEnvironment.PROD) {
                baseServicesUrl = "https://" + brandPrefix + prefix + "services.moj.io";
            } else {
                baseServicesUrl = "https://" + prefix + "services.moj.io";
            }
        } else {
            baseServicesUrl = "https://" + prefix + "services.moj.io";
        }

        return baseServicesUrl;
    }
}
