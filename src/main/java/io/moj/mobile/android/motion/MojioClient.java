/*
 * Extends the SDK client with app-specific Retrofit services. The motion, open-gate, parking,
 * payment and services APIs are built from the authenticated Retrofit builder that the SDK hands
 * to initAuthenticatedApis. The restricted API gets its own OkHttp stack, built in the constructor
 * after super returns. The nested Builder mirrors the SDK builder so chained setters keep this
 * subclass type and build() yields this client.
 */
package io.moj.mobile.android.motion;

import com.google.gson.Gson;

import io.moj.java.sdk.Environment;
import io.moj.java.sdk.MojioInterceptor;
import io.moj.java.sdk.auth.Authenticator;
import io.moj.java.sdk.auth.Client;
import io.moj.java.sdk.logging.LoggingInterceptor;
import io.moj.java.sdk.model.interfaces.Base64Decoder;
import io.moj.mobile.android.motion.data.api.MotionApi;
import io.moj.mobile.android.motion.data.api.OpenGateApi;
import io.moj.mobile.android.motion.data.api.ParkingApi;
import io.moj.mobile.android.motion.data.api.PaymentApi;
import io.moj.mobile.android.motion.data.api.RestrictedMojioApi;
import io.moj.mobile.android.motion.data.api.ServicesApi;
import io.moj.mobile.android.motion.util.EnvironmentUtils;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Intended to provide applications with app-specific valid Clients/Gson/Authenticator/Interceptor/background threads.
 *
 */
@SuppressWarnings({"unused"})
public class MojioClient extends io.moj.java.sdk.MojioClient {

    // Log tag given to the LoggingInterceptor on the restricted API's HTTP client.
    private static final String TAG = MojioClient.class.getSimpleName();

    private MotionApi motionApi;
    private OpenGateApi openGateApi;
    private ParkingApi parkingApi;
    private PaymentApi paymentApi;
    private ServicesApi servicesApi;
    private RestrictedMojioApi restrictedMojioApi;

    private MojioClient(Environment environment,
                        Client client,
                        Gson gson,
                        Base64Decoder base64Decoder,
                        Authenticator authenticator,
                        Interceptor interceptor,
                        ExecutorService requestExecutor,
                        Executor callbackExecutor,
                        boolean isLoggingEnabled,
                        Integer timeout,
                        List<String> acceptedTenants,
                        String userAgent) {
        super(environment,
                client,
                gson,
                base64Decoder,
                authenticator,
                interceptor,
                requestExecutor,
                callbackExecutor,
                isLoggingEnabled,
                timeout,
                acceptedTenants,
                userAgent);
        // Runs once super(...) has finished and reuses the same Gson, logging flag and user agent,
        // but not the authenticator, interceptor or timeout.
        restrictedMojioApi = buildRestrictedMojioApi(environment, gson, isLoggingEnabled, userAgent);
    }

    @Override
    protected void initAuthenticatedApis(Retrofit.Builder retrofitBuilder) {
        // Lets the SDK register its own services first. The lines below keep changing this same
        // builder object, so each build() picks up every change made before it.
        super.initAuthenticatedApis(retrofitBuilder);
        // Retrofit requires a base URL that ends in a slash, hence the appended "/".
        motionApi = retrofitBuilder.baseUrl(getEnvironment().getApiUrl() + "/")
                .build()
                .create(MotionApi.class);
        // There is no baseUrl call here, so this service reuses the API URL set just above. The
        // default-Gson converter added here also stays on the builder for every later build, so
        // reordering these steps changes which base URL and converters each service gets.
        openGateApi = retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(OpenGateApi.class);

        // Parking, payment and services all target the same services URL from EnvironmentUtils,
        // each as a separate Retrofit instance.
        parkingApi = retrofitBuilder.baseUrl(EnvironmentUtils.getServicesApiUrl(getEnvironment()))
                .build()
                .create(ParkingApi.class);

        paymentApi = retrofitBuilder.baseUrl(EnvironmentUtils.getServicesApiUrl(getEnvironment()))
                .build()
                .create(PaymentApi.class);

        servicesApi = retrofitBuilder.baseUrl(EnvironmentUtils.getServicesApiUrl(getEnvironment()))
                .build()
                .create(ServicesApi.class);
    }

    // These accessors return whatever initAuthenticatedApis last stored, or null if it has not
    // run. restrictedApi is set once, by the constructor.
    public MotionApi motion() {
        return motionApi;
    }

    public OpenGateApi openGate() {
        return openGateApi;
    }

    public ParkingApi parking() {
        return parkingApi;
    }

    public PaymentApi payment() {
        return paymentApi;
    }

    public ServicesApi services() {
        return servicesApi;
    }

    public RestrictedMojioApi restrictedApi() {
        return restrictedMojioApi;
    }

    // Starts from a fresh OkHttpClient.Builder, so none of the SDK's authenticated HTTP setup
    // applies. It installs only optional logging, fixed timeouts and a MojioInterceptor carrying
    // the user agent.
    private RestrictedMojioApi buildRestrictedMojioApi(Environment environment, Gson gson, boolean isLoggingEnabled, String userAgent) {

        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        final GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(gson);

        // Added before MojioInterceptor. OkHttp runs application interceptors in the order they
        // were added, so logging sees each request before MojioInterceptor handles it.
        if (isLoggingEnabled) {
            httpClientBuilder.addInterceptor(new LoggingInterceptor(TAG));
        }

        // Fixed values that ignore the builder's timeout: 10000 ms is a 10 s connect limit, and
        // 600000 ms gives reads and writes 10 minutes each.
        httpClientBuilder.connectTimeout(10000, TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(600000, TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(600000, TimeUnit.MILLISECONDS);
        httpClientBuilder.addInterceptor(new MojioInterceptor(userAgent));

        // Uses the Gson passed to the client, unlike openGateApi's default converter, and the same
        // slash-terminated API URL as motionApi.
        return new Retrofit.Builder()
                .addConverterFactory(gsonConverterFactory)
                .baseUrl(environment.getApiUrl() + "/")
                .client(httpClientBuilder.build())
                .build()
                .create(RestrictedMojioApi.class);

    }

    /**
     * Builder to perform private configuration and construction of the {@link MojioClient}.
     *
     */
    public static class Builder extends io.moj.java.sdk.MojioClient.Builder {

        /**
         * Every setter below only delegates and returns this. Narrowing the return type lets a
         * chain such as new Builder(id, secret).logging(true).build() end in this subclass's
         * build().
         */
        public Builder(String clientId, String clientSecret) {
            super(clientId, clientSecret);
        }

        @Override
        public Builder authenticator(Authenticator authenticator) {
            super.authenticator(authenticator);
            return this;
        }

        @Override
        public Builder interceptor(Interceptor interceptor) {
            super.interceptor(interceptor);
            return this;
        }

        @Override
        public Builder callbackExecutor(Executor callbackExecutor) {
            super.callbackExecutor(callbackExecutor);
            return this;
        }

        @Override
        public Builder environment(Environment environment) {
            super.environment(environment);
            return this;
        }

        @Override
        public Builder gson(Gson gson) {
            super.gson(gson);
            return this;
        }

        @Override
        public Builder base64Decoder(Base64Decoder base64Decoder) {
            super.base64Decoder(base64Decoder);
            return this;
        }

        @Override
        public Builder logging(boolean logging) {
            super.logging(logging);
            return this;
        }

        @Override
        public Builder requestExecutor(ExecutorService requestExecutor) {
            super.requestExecutor(requestExecutor);
            return this;
        }

        @Override
        public Builder timeout(Integer timeoutInMillis) {
            super.timeout(timeoutInMillis);
            return this;
        }

        @Override
        public Builder acceptedTenants(List<String> acceptedTenants) {
            super.acceptedTenants(acceptedTenants);
            return this;
        }

        @Override
        public Builder userAgent(String userAgent) {
            super.userAgent(userAgent);
            return this;
        }

        @Override
        public MojioClient build() {
            // Hands the fields the SDK builder collected to the private constructor, which outside
            // code can only reach through here.
            return new MojioClient(environment, client, gson, base64Decoder, authenticator, interceptor, requestExecutor, callbackExecutor, logging, timeout, acceptedTenants, userAgent);
        }
    }
}
