/*
 * Lends objects out and takes them back. Idle objects wait in a deque, and lent objects are
 * tracked by id in a SparseArray. A new object is made through the Factory only when no idle one
 * exists, so the pool grows to peak concurrent demand and never shrinks. Each collection has its
 * own lock, and ids come from an atomic counter, so they are unique. Every checkout should be
 * matched by exactly one checkin.
 */
package io.moj.mobile.android.motion.data;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import io.moj.java.sdk.logging.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Basic pool for objects created on demand by a {@link Factory}.
 */
public class ObjectPool<T> {
    private static final String TAG = ObjectPool.class.getSimpleName();

    private final Factory<T> factory;
    private final Deque<PoolReference<T>> checkedIn = new ArrayDeque<>();
    private final SparseArray<PoolReference<T>> checkedOut = new SparseArray<>();

    private final AtomicInteger refCounter = new AtomicInteger(0);

    public ObjectPool(Factory<T> factory) {
        this.factory = factory;
    }

    public PoolReference<T> checkout() {
        PoolReference<T> checkedInEl;
        synchronized (checkedIn) {
            // poll returns null when no object is idle, which triggers creation below.
            checkedInEl = checkedIn.poll();
        }
        if (checkedInEl == null) {
            // Creation happens outside both locks, so slow factories do not block other callers.
            checkedInEl = new PoolReference<T>(refCounter.getAndIncrement(), factory.onCreate());
        }

        synchronized (checkedOut) {
            checkedOut.put(checkedInEl.getId(), checkedInEl);
        }
        factory.onCheckout(checkedInEl.getValue());
        return checkedInEl;
    }

    public void checkin(@NonNull PoolReference<T> element) {
        synchronized (checkedOut) {
            // A reference that is unknown or already returned is logged and ignored, so a double
            // checkin cannot put one object in the idle deque twice.
            if (checkedOut.get(element.getId()) == null) {
                Log.w(TAG, "Tried checking in reference " + element.getId() + " that is not checked out");
                return;
            }
            checkedOut.remove(element.getId());
        }
        factory.onCheckin(element.getValue());
        synchronized (checkedIn) {
            checkedIn.add(element);
        }
    }

    public int size() {
        // Adds two counts taken under separate locks, so under concurrent use an object moving
        // between them may be missed or counted twice.
        int checkedInSize;
        synchronized (checkedIn) {
            checkedInSize = checkedIn.size();
        }
        synchronized (checkedOut) {
            return checkedInSize + checkedOut.size();
        }
    }

    public int getCheckedInSize() {
        return checkedIn.size();
    }

    public int getCheckedOutSize() {
        return checkedOut.size();
    }

    /**
     * Pairs a pooled object with the id used as its key while checked out.
     */
    public static class PoolReference<U> {
        private final int id;
        private final U value;

        public PoolReference(int id, U value) {
            this.id = id;
            this.value = value;
        }

        public int getId() {
            return id;
        }

        public U getValue() {
            return value;
        }
    }

    /**
     * Callbacks the pool invokes to create an object and when an object leaves or re-enters the
     * pool.
     */
    public interface Factory<T> {
        T onCreate();
        void onCheckout(T object);
        void onCheckin(T object);
    }
}
