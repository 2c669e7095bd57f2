package io.moj.mobile.android.motion.data;

import android.content.Context;

import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.event.LocalEventManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Reports the outcome of every request as a local event: NETWORK_FAILURE when the request could
 * not reach the server, NETWORK_SUCCESS when any response came back.
 */
public class MotionRequestInterceptor implements Interceptor {

    private final Context context;

    public MotionRequestInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response;
        try {
            response = chain.proceed(chain.request());
        } catch (IOException e) {
            // A call cancelled by the app is not a network failure.
            if (!chain.call().isCanceled()) {
                LocalEventManager.broadcast(context, LocalEvent.NETWORK_FAILURE);
            }
            throw e;
        }
        LocalEventManager.broadcast(context, LocalEvent.NETWORK_SUCCESS);
        return response;
    }
}
