package io.moj.mobile.android.motion.data.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.AsyncTaskLoader;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for content loaders. Can handle multiple URIs and uses a separate thread to receive change requests
 * and throttle them to avoid too many reloads in quick succession.
 *
 * @param <D> The type of object returned
 */
public abstract class AbstractLoader<D> extends AsyncTaskLoader<D> {

    /**
     * Starting delay between a content change and the reload, used until auto-throttle has
     * measured a load.
     */
    private static final long DEFAULT_THROTTLE_MS = 500;
    /**
     * Floor for the auto-throttled delay, so a very fast load never shrinks change batching
     * towards zero.
     */
    private static final long MIN_THROTTLE_MS = 200;

    private static final int WHAT_UPDATE = 0;

    private static final String TAG = AbstractLoader.class.getSimpleName();

    /**
     * One thread shared by every loader instance. It is started lazily on the first observer
     * registration and never quit here, so all loaders' change notifications queue on it.
     */
    private static final HandlerThread HANDLER_THREAD = new HandlerThread(TAG, Thread.NORM_PRIORITY);

    private final Set<Uri> uris = new HashSet<>();

    private boolean observerRegistered = false;
    private Observer observer;

    private D data;

    private long throttleMs = DEFAULT_THROTTLE_MS;
    private boolean autoThrottle;

    public AbstractLoader(Context context, Uri... uris) {
        super(context);

        if (uris != null) {
            Collections.addAll(this.uris, uris);
        }

        // A boolean resource decides whether the delay adapts to measured load time;
        // setAutomaticThrottle overrides it.
        this.autoThrottle = context.getResources().getBoolean(R.bool.auto_throttle);
    }

    @Override
    public void deliverResult(D data) {

        // Skip delivery if the loader was reset while the load was in background
        if (isReset()) {
            return;
        }

        // Cached even when not started, so onStartLoading can hand it out later.
        this.data = data;

        // The super method will not deliver the result if isStarted() = false, so get a hold of the data
        // here so it gets delivered when the loader is started again
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected D onLoadInBackground() {

        // Perform load and calculate the resulting time
        long startTime = TimeUtils.getCurrentLocalTime(getContext());
        D data = super.onLoadInBackground();
        if (autoThrottle) {
            long timePassed = TimeUtils.getCurrentLocalTime(getContext()) - startTime;
            // Running average of the previous delay and the last load time, floored at
            // MIN_THROTTLE_MS. E.g. 500 ms and a 100 ms load give 300; a following 50 ms load
            // gives 175, raised to 200.
            throttleMs = Math.max((throttleMs + timePassed) / 2, MIN_THROTTLE_MS);
            Log.v(getTag(), "Load time was " + timePassed + " ms, updated throttle to " + throttleMs + "ms");
        }

        // Return loaded data
        return data;
    }

    @Override
    protected void onStartLoading() {

        // Deliver result on start if available to avoid this loader returning null
        if (data != null) {
            deliverResult(data);
        }

        // Registers on every start, which sets observerRegistered so that register/unregister
        // calls made afterwards re-register immediately.
        registerObserver();

        // Reload if the content has changed or this loader has never been loaded before
        if (takeContentChanged() || data == null) {
            try {
                // An IllegalStateException from forceLoad is logged and swallowed, leaving any
                // cached data in place.
                forceLoad();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error loading data for Uris: " + ((uris == null) ? "None" : uris.toString()), e);
            }
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels first, then clears the cache; a background result that still arrives is dropped
        // by the isReset() check in deliverResult.
        onStopLoading();
        data = null;
        unregisterObserver();
    }

    private String getTag() {
        return getClass().getSimpleName();
    }

    /**
     * Adds URIs to watch; null is ignored. While observing they are registered at once, otherwise
     * on the next start.
     */
    public void register(Uri... uris) {
        if (uris == null) {
            return;
        }

        Collections.addAll(this.uris, uris);
        if (observerRegistered) {
            registerObserver();
        }
    }

    /**
     * A ContentObserver is unregistered from all its URIs at once, so removal drops the observer
     * and registers a fresh one for the remaining set. An unknown URI changes nothing.
     */
    public void unregister(Uri uri) {
        boolean existed = uris.remove(uri);
        if (existed && observerRegistered) {
            unregisterObserver();
            registerObserver();
        }
    }

    /**
     * Stops observing but keeps the URI set; the next onStartLoading registers again.
     */
    public void unregister() {
        unregisterObserver();
    }

    private void registerObserver() {
        observerRegistered = true;
        if (uris == null) {
            return;
        }

        if (!HANDLER_THREAD.isAlive()) {
            HANDLER_THREAD.start();
        }

        if (observer == null) {
            // Reused until unregisterObserver clears it; a replacement gets its own lock and
            // handler.
            observer = new Observer(HANDLER_THREAD.getLooper(), getClass().getSimpleName());
        }

        for (Uri uri : uris) {
            getContext().getContentResolver().registerContentObserver(uri, true, observer);
        }
    }

    private void unregisterObserver() {
        observerRegistered = false;
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    @Override
    public void setUpdateThrottle(long delayMs) {
        // super is not called, so only the observer's delay uses this value; auto-throttle may
        // overwrite it after the next load.
        this.throttleMs = delayMs;
    }

    public void setAutomaticThrottle(boolean autoThrottle) {
        this.autoThrottle = autoThrottle;
    }

    /**
     * Static, with a weak reference, so a delayed message pending on the shared thread does not
     * keep a reset or discarded loader alive.
     */
    private static class ThrottleHandler extends Handler {

        private final AtomicBoolean lock;
        private final WeakReference<AbstractLoader> loaderRef;


        public ThrottleHandler(Looper looper, AtomicBoolean lock, AbstractLoader loader) {
            super(looper);
            this.lock = lock;
            this.loaderRef = new WeakReference<>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The lock is released before the reload is triggered, so a change arriving during the
            // reload schedules one more pass instead of being lost.
            lock.set(false);
            final AbstractLoader loader = loaderRef.get();
            if (loader != null) {
                Log.v(loader.getTag(), "Invoking " + loader.getClass().getSimpleName() + ".onContentChanged()...");
                // The loader's state belongs to the main thread, so the change is handed on there.
                // If the loader is stopped, the framework only records the change and
                // onStartLoading reloads through takeContentChanged().
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loader.onContentChanged();
                    }
                });
            }
        }
    }

    /**
     * Collapses a burst of change notifications into one reload per throttle window.
     */
    private class Observer extends ContentObserver {

        private final AtomicBoolean lock = new AtomicBoolean(false);
        private final Handler handler;
        private final String logTag;

        public Observer(Looper looper, String logTag) {
            // With a null handler onChange runs on the delivering binder thread; the delay is
            // applied through the ThrottleHandler instead.
            super(null);
            this.logTag = logTag;
            this.handler = new ThrottleHandler(looper, lock, AbstractLoader.this);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            // Only the first change in a window schedules a message; later ones are dropped until
            // the handler runs, since the pending reload reads them anyway.
            boolean lockAcquired = lock.compareAndSet(false, true);

            // If the lock was not acquired, the change reload is already in flight so ignore this change
            if (!lockAcquired) {
                return;
            }

            // Log feedback to logcat
            Log.v(logTag, "Detected change on " + uri + ", reloading after " + throttleMs + " ms delay...");

            // Send a message to the handler to invoke the reload
            handler.sendEmptyMessageDelayed(WHAT_UPDATE, throttleMs);
        }
    }
}
