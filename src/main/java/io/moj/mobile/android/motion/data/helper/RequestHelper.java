/*
 * Enqueues Retrofit requests and remembers the last batch, so retry can re-enqueue that batch and
 * getMessage can read back its first non-empty message. All access to the batch is synchronized on
 * the static TAG string, which is one lock shared by every RequestHelper instance. An optional
 * listener is told about each request just before it is enqueued, both on the first send and on
 * retry.
 */
package io.moj.mobile.android.motion.data.helper;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.data.Request;

import java.util.Collections;
import java.util.LinkedList;

import retrofit2.Call;
import retrofit2.Callback;

public class RequestHelper {

    private static final String TAG = RequestHelper.class.getSimpleName();

    /**
     * Holds only the most recent batch passed to enqueue; each new enqueue replaces it rather than
     * appending.
     */
    private final LinkedList<Request> lastRequests = new LinkedList<>();

    private Listener listener;

    public RequestHelper() {
    }

    public void retry() {
        synchronized (TAG) {
            if (lastRequests.isEmpty()) {
                Log.w(TAG, "Attempted to retry null " + Request.class.getSimpleName());
            } else {
                // Re-enqueues the same Request objects in their original order.
                for (Request request : lastRequests) {
                    if (listener != null) {
                        listener.onRequestEnqueued(request);
                    }
                    request.enqueue();
                }
            }
        }
    }

    public <T> void enqueue(Call<T> call, Callback<T> callback) {
        // Wraps a single call as a one-request batch, which replaces any earlier batch.
        enqueue(new Request<>(call, callback));
    }

    public void enqueue(Request... requests) {
        synchronized (TAG) {
            // Set up for 'retry'
            lastRequests.clear();
            // Calling with no requests leaves the batch empty, so a later retry only logs a
            // warning.
            Collections.addAll(lastRequests, requests);

            // Now actually make requests
            for (Request request : requests) {
                if (listener != null) {
                    listener.onRequestEnqueued(request);
                }

                request.enqueue();
            }
        }
    }

    public String getMessage() {
        synchronized (TAG) {
            // Checks requests in batch order and returns the first non-null, non-empty message;
            // returns null if none has one or the batch is empty.
            for (Request request : lastRequests) {
                String message = request.getMessage();
                if (message != null && !message.isEmpty()) {
                    return message;
                }
            }
        }

        return null;
    }

    public boolean hasRequests() {
        synchronized (TAG) {
            return !lastRequests.isEmpty();
        }
    }

    public void clear() {
        synchronized (TAG) {
            lastRequests.clear();
        }
    }

    public void setListener(Listener listener) {
        // Not synchronized; the listener is read inside the locked loops each time a request is
        // enqueued.
        this.listener = listener;
    }

    public interface Listener {
        void onRequestEnqueued(Request request);
    }
}
