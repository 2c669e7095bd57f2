// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import io.moj.java.sdk.auth.AccessToken;
import io.moj.java.sdk.auth.Authenticator;
import io.moj.java.sdk.auth.Client;
import io.moj.java.sdk.auth.OnAccessTokenExpiredListener;
import io.moj.java.sdk.logging.LoggingInterceptor;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.interfaces.Base64Decoder;
import io.moj.java.sdk.model.response.AuthResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of the telematics cloud: Retrofit APIs for the accounts server (auth()), the REST API
 * (rest(), storage()), push observers (push()) and web sockets (webSocket()). Authenticated
 * requests carry "Authorization: Bearer <token>" from the Authenticator; a 401 answer to one
 * invalidates that token and retries once with a new one from the Authenticator; without one it
 * tells the OnAccessTokenExpiredListener.
 */
public class MojioClient {

    private static final String TAG = MojioClient.class.getSimpleName();
    private static final String GRANT_TYPE_PASSWORD = "password";

    private final Environment environment;
    private final Client client;
    private final Authenticator authenticator;
    private final Executor callbackExecutor;
    private final OkHttpClient accountsHttpClient;
    private final OkHttpClient apiHttpClient;
    private final MojioAuthApi authApi;
    private final MojioWebSocketApi webSocketApi;
    private MojioRestApi restApi;
    private MojioStorageApi storageApi;
    private MojioPushApi pushApi;
    private volatile OnAccessTokenExpiredListener onAccessTokenExpiredListener;

    protected MojioClient(Environment environment,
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
        this.environment = environment != null ? environment : MojioEnvironment.PROD;
        this.client = client;
        this.authenticator = authenticator;
        this.callbackExecutor = callbackExecutor != null ? callbackExecutor : new MainThreadExecutor();

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        if (requestExecutor != null) {
            httpClientBuilder.dispatcher(new Dispatcher(requestExecutor));
        }
        if (timeout != null) {
            httpClientBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS);
        }
        if (interceptor != null) {
            httpClientBuilder.addInterceptor(interceptor);
        }
        httpClientBuilder.addInterceptor(new MojioInterceptor(userAgent));
        if (isLoggingEnabled) {
            httpClientBuilder.addInterceptor(new LoggingInterceptor(TAG));
        }
        accountsHttpClient = httpClientBuilder.build();
        // Same dispatcher and connection pool, plus the token.
        apiHttpClient = accountsHttpClient.newBuilder().addInterceptor(new AuthInterceptor()).build();

        GsonConverterFactory converterFactory = GsonConverterFactory.create(gson != null ? gson : new Gson());
        authApi = new Retrofit.Builder()
                .baseUrl(this.environment.getAccountsUrl() + "/")
                .client(accountsHttpClient)
                .addConverterFactory(converterFactory)
                .callbackExecutor(this.callbackExecutor)
                .build()
                .create(MojioAuthApi.class);
        webSocketApi = new MojioWebSocketApi(apiHttpClient, this.environment);
        initAuthenticatedApis(new Retrofit.Builder()
                .client(apiHttpClient)
                .addConverterFactory(converterFactory)
                .callbackExecutor(this.callbackExecutor));
    }

    /**
     * Builds the authenticated APIs from a builder that already holds the authenticated client,
     * the Gson converter and the callback executor. Runs from the constructor.
     */
    protected void initAuthenticatedApis(Retrofit.Builder retrofitBuilder) {
        restApi = retrofitBuilder.baseUrl(environment.getApiUrl() + "/").build().create(MojioRestApi.class);
        storageApi = retrofitBuilder.build().create(MojioStorageApi.class);
        pushApi = retrofitBuilder.baseUrl(environment.getPushUrl() + "/").build().create(MojioPushApi.class);
    }

    public Environment getEnvironment() {
        return environment;
    }

    public MojioAuthApi auth() {
        return authApi;
    }

    public MojioRestApi rest() {
        return restApi;
    }

    public MojioStorageApi storage() {
        return storageApi;
    }

    public MojioPushApi push() {
        return pushApi;
    }

    public MojioWebSocketApi webSocket() {
        return webSocketApi;
    }

    public void setOnAccessTokenExpiredListener(OnAccessTokenExpiredListener listener) {
        this.onAccessTokenExpiredListener = listener;
    }

    /**
     * Gets a token for the user's password, hands it to the Authenticator, then answers the
     * signed-in User. A refused password answers the token endpoint's error response.
     */
    public Call<User> login(String username, String password) {
        return new LoginCall(username, password);
    }

    public void cancelAll() {
        apiHttpClient.dispatcher().cancelAll();
    }

    public int getPendingCallCount() {
        return apiHttpClient.dispatcher().runningCallsCount() + apiHttpClient.dispatcher().queuedCallsCount();
    }

    private class AuthInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            AccessToken token = authenticator == null || request.header("Authorization") != null
                    ? null : authenticator.getAccessToken();
            if (token == null || token.getAccessToken() == null) {
                return chain.proceed(request);
            }
            okhttp3.Response response = chain.proceed(request.newBuilder()
                    .header("Authorization", "Bearer " + token.getAccessToken())
                    .build());
            if (response.code() == 401) {
                // A refused token is dropped and another asked for (the Authenticator may refresh
                // it); the request is tried once more with a new one.
                authenticator.invalidateAccessToken(token);
                AccessToken renewed = authenticator.getAccessToken();
                if (renewed != null && renewed.getAccessToken() != null && !renewed.getAccessToken().equals(token.getAccessToken())) {
                    response.close();
                    response = chain.proceed(request.newBuilder()
                            .header("Authorization", "Bearer " + renewed.getAccessToken())
                            .build());
                    if (response.code() != 401) {
                        return response;
                    }
                    authenticator.invalidateAccessToken(renewed);
                }
                final OnAccessTokenExpiredListener listener = onAccessTokenExpiredListener;
                if (listener != null) {
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAccessTokenExpired();
                        }
                    });
                }
            }
            return response;
        }
    }

    private class LoginCall implements Call<User> {
        private final String username;
        private final String password;
        private volatile Call<?> current;
        private volatile boolean executed;
        private volatile boolean canceled;

        LoginCall(String username, String password) {
            this.username = username;
            this.password = password;
        }

        private Call<AuthResponse> tokenCall() {
            return authApi.login(GRANT_TYPE_PASSWORD, username, password,
                    client != null ? client.getId() : null, client != null ? client.getSecret() : null, null);
        }

        @Override
        public Response<User> execute() throws IOException {
            // Unlike Retrofit's own calls, which throw IllegalStateException when run a second
            // time, this call only records the flag and never checks it, so each execute() or
            // enqueue() sends a new token request and then a new user request.
            executed = true;
            Call<AuthResponse> tokenCall = tokenCall();
            current = tokenCall;
            if (canceled) {
                throw new IOException("Canceled");
            }
            Response<AuthResponse> tokenResponse = tokenCall.execute();
            if (!tokenResponse.isSuccessful()) {
                return Response.error(tokenResponse.errorBody(), tokenResponse.raw());
            }
            AuthResponse auth = tokenResponse.body();
            if (auth == null || auth.getAccessToken() == null) {
                throw new IOException("No access token in the token response");
            }
            long expires = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(auth.getExpiresIn());
            if (authenticator != null) {
                authenticator.setAccessToken(new AccessToken(auth.getAccessToken(), auth.getRefreshToken(), expires));
            }
            Call<User> userCall = restApi.getUser();
            current = userCall;
            if (canceled) {
                throw new IOException("Canceled");
            }
            return userCall.execute();
        }

        @Override
        public void enqueue(final Callback<User> callback) {
            executed = true;
            apiHttpClient.dispatcher().executorService().execute(new Runnable() {
                @Override
                public void run() {
                    Response<User> response = null;
                    Throwable failure = null;
                    try {
                        response = execute();
                    } catch (Throwable t) {
                        failure = t;
                    }
                    final Response<User> finalResponse = response;
                    final Throwable finalFailure = failure;
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (finalFailure != null) {
                                callback.onFailure(LoginCall.this, finalFailure);
                            } else {
                                callback.onResponse(LoginCall.this, finalResponse);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
            Call<?> call = current;
            if (call != null) {
                call.cancel();
            }
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        public Call<User> clone() {
            return new LoginCall(username, password);
        }

        @Override
        public Request request() {
            return tokenCall().request();
        }

        @Override
        public Timeout timeout() {
            // A Retrofit call answers the timeout of its underlying OkHttp call, but this one
            // always answers Timeout.NONE. Only the per-request timeouts set on the OkHttp clients
            // apply to the token and user requests.
            return Timeout.NONE;
        }
    }

    /**
     * Without a given callback executor, callbacks run on the main thread, as Retrofit does on a
     * phone.
     */
    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    }

    public static class Builder {
        protected Environment environment;
        protected Client client;
        protected Gson gson;
        protected Base64Decoder base64Decoder;
        protected Authenticator authenticator;
        protected Interceptor interceptor;
        protected ExecutorService requestExecutor;
        protected Executor callbackExecutor;
        protected boolean logging;
        protected Integer timeout;
        protected List<String> acceptedTenants;
        protected String userAgent;

        public Builder(String clientId, String clientSecret) {
            this.client = new Client(clientId, clientSecret);
        }

        public Builder environment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public Builder gson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public Builder base64Decoder(Base64Decoder base64Decoder) {
            this.base64Decoder = base64Decoder;
            return this;
        }

        public Builder authenticator(Authenticator authenticator) {
            this.authenticator = authenticator;
            return this;
        }

        public Builder interceptor(Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public Builder requestExecutor(ExecutorService requestExecutor) {
            this.requestExecutor = requestExecutor;
            return this;
        }

        public Builder callbackExecutor(Executor callbackExecutor) {
            this.callbackExecutor = callbackExecutor;
            return this;
        }

        public Builder logging(boolean logging) {
            this.logging = logging;
            return this;
        }

        public Builder timeout(Integer timeoutInMillis) {
            this.timeout = timeoutInMillis;
            return this;
        }

        public Builder acceptedTenants(List<String> acceptedTenants) {
                return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public MojioClient build() {
            return new MojioClient(environment, client, gson, base64Decoder, authenticator, interceptor,
                    requestExecutor, callbackExecutor, logging, timeout, acceptedTenants, userAgent);
        }
    }
}
