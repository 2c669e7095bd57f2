// Stand-in for the legacy Places API of Google Play services (not served here): only the members this app calls.
package com.google.android.gms.location.places;

import android.os.Bundle;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A result holding its items in a list.
 */
abstract class ResultBuffer<T> implements DataBuffer<T>, Result {
    private final Status status;
    private final List<T> items;
    private boolean closed;

    ResultBuffer(Status status, List<T> items) {
        this.status = status;
        this.items = new ArrayList<>(items);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(items).iterator();
    }

    @Override
    public Iterator<T> singleRefIterator() {
        // Unlike Play services, whose single-ref iterator reuses one object for every item, this
        // gives the stored items, as iterator() does.
        return iterator();
    }

    @Override
    public void release() {
        closed = true;
        items.clear();
    }
}
