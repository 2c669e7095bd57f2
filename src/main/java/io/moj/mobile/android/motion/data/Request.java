package io.moj.mobile.android.motion.data;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class which allows associating a Request and its Callback,
 * as well as an optional message.
 *
 * @param <T>
 */
public class Request<T> {

    /**
     * Not final because enqueue swaps in a clone once the call has run.
     */
    private Call<T> call;
    private Callback<T> callback;
    private String message;

    /**
     * Convenience constructor for requests which do not need to have callbacks
     * @param call call instance
     */
    public Request(Call<T> call) {
        // No callback is set; enqueue then hands the call a callback that ignores the
        // result.
        this(call, null);
    }

    /**
     * Constructor for requests which include a callback.
     * @param call call instance
     * @param callback callback instance
     */
    public Request(Call<T> call, Callback<T> callback) {
        this.call = call;
        this.callback = callback;
    }

    /**
     * @param callback callback instance
     * @return this request for chaining
     */
    public Request<T> withCallback(Callback<T> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * @param message string message to associate
     * @return this request for chaining
     */
    public Request<T> withMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * @return string message associated with this request, or null
     */
    public String getMessage() {
        return message;
    }

    /**
     * Proxy method to enqueue the underlying call instance.
     * @return this request for chaining
     */
    public Request<T> enqueue() {
        // A Retrofit call can be executed only once. Cloning gives a fresh call for the same
        // request, so one Request can be enqueued repeatedly.
        if (call.isExecuted()) {
            call = call.clone();
        }
        call.enqueue(callback != null ? callback : new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
            }
        });
        return this;
    }

}
