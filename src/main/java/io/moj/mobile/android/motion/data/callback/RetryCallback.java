/*
 * Retries a failed Retrofit call by enqueuing a clone of it with this same callback until a
 * countdown runs out, collecting each Throwable on the way; the subclass then gets the whole
 * failure list through the abstract list-taking onFailure.
 */
package io.moj.mobile.android.motion.data.callback;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;

public abstract class RetryCallback<T> implements Callback<T> {

    private static final String TAG = RetryCallback.class.getSimpleName();
    private final AtomicInteger retryCount;
    private List<Throwable> failures;

    public RetryCallback (int retryCount) {
        this.retryCount = new AtomicInteger(retryCount);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        synchronized (TAG) {
            if (failures == null) {
                failures = new ArrayList<>();
            }
            failures.add(t);
        }

        // With a count of 2, the first two failures leave 1 and 0 and retry, and the third leaves
        // -1 and reports three failures.
        int tries = retryCount.decrementAndGet();
        if (tries < 0) {
            onFailure(call, failures);
        } else {
            Log.v(TAG, "Retrying...");
            call.clone().enqueue(this);
        }
    }

    public abstract void onFailure(Call<T> call, List<Throwable> failures);
}
