// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Sets the User-Agent. When the system property "mojio.server" names a server (e.g.
 * "http://127.0.0.1:8585"), sends each request there instead, keeping path and query, with the
 * original host in the "X-Original-Host" header.
 */
public class MojioInterceptor implements Interceptor {

    public static final String PROPERTY_SERVER = "mojio.server";
    public static final String HEADER_ORIGINAL_HOST = "X-Original-Host";

    private final String userAgent;

    public MojioInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        String server = System.getProperty(PROPERTY_SERVER);
        HttpUrl target = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
        if (target != null) {
            builder.url(request.url().newBuilder()
                    .scheme(target.scheme())
                    .host(target.host())
                    .port(target.port())
                    .build());
            builder.header(HEADER_ORIGINAL_HOST, request.url().host());
        }
        return chain.proceed(builder.build());
    }
}
