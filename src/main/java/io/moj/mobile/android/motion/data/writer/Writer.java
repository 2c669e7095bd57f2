/*
 * Base for writers that store objects through a Cupboard ProviderCompartment; subclasses implement
 * the three-argument write, where a non-null delete class asks for a delete-flagged URI.
 */
package io.moj.mobile.android.motion.data.writer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Selection;

import nl.qbusict.cupboard.ProviderCompartment;

public abstract class Writer<T> {
    private Context context;
    private ProviderCompartment provider;

    public Writer(Context context, ProviderCompartment provider) {
        this.context = context;
        this.provider = provider;
    }

    public Context getContext() {
        return context;
    }

    public ProviderCompartment getProvider() {
        return provider;
    }

    public void write(@NonNull T data) {
        write(data, null, null);
    }

    /**
     * Non-delete writes use the plain entity URI; deletes mark the URI with delete(true) when no
     * selection is given, or carry the selection instead.
     */
    public Uri getUri(Class clazz, boolean shouldDelete, Selection selection) {
        if (shouldDelete) {
            return selection == null ? new ContentUri(clazz).delete(true).toUri()
                    : new ContentUri(clazz).delete(selection).toUri();
        }

        return ContentUri.forEntity(clazz);
    }

    public abstract void write(@NonNull T data, Class deleteUriClass, @Nullable Selection selection);
}
