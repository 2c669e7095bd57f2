/*
 * Routes each object the app persists to a per-class transformer and writer, both chosen by the
 * object's exact runtime class. write() first lets a transformer replace the object, then looks up
 * the writer for the class of the result, so a transformed object can reach a different writer
 * than its input class would. Vehicles and Mojios flagged as deleted are removed by id through the
 * writer's provider instead of being written. Both lookup maps are filled once in the constructor
 * and cannot change afterwards.
 */
package io.moj.mobile.android.motion.data;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.values.StorageEntry;
import io.moj.java.sdk.model.values.VinDetails;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.helper.GeocoderHelper;
import io.moj.mobile.android.motion.data.model.SosMessage;
import io.moj.mobile.android.motion.data.model.VinRecord;
import io.moj.mobile.android.motion.data.transformer.DataTransformer;
import io.moj.mobile.android.motion.data.transformer.SosMessageTransformer;
import io.moj.mobile.android.motion.data.transformer.StorageDataTransformer;
import io.moj.mobile.android.motion.data.transformer.TripDataTransformer;
import io.moj.mobile.android.motion.data.transformer.VehicleDataTransformer;
import io.moj.mobile.android.motion.data.transformer.VinRecordTransformer;
import io.moj.mobile.android.motion.data.writer.DataResponseWriter;
import io.moj.mobile.android.motion.data.writer.ObjectWriter;
import io.moj.mobile.android.motion.data.writer.VinRecordWriter;
import io.moj.mobile.android.motion.data.writer.Writer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.qbusict.cupboard.ProviderCompartment;

/**
 * Common Persistence class that uses HashMap to map an Entity to a transformer or a writer.
 * Transformers are used to tweak data before it is inserted into the database.
 */
public class DataPersistenceManager {
    private final Context context;
    private final Map<Class, Writer> dataWriters;
    private final Map<Class, DataTransformer> dataTransformers;

    public DataPersistenceManager(Context context) {
        this.context = context;

        ProviderCompartment provider = App.getDataManager().withContext(context);

        // Unmodifiable map of the writers that write data to storage through the content provider.
        Map<Class, Writer> dataWriters = new HashMap<>();
        // VinRecord is put first so the generic loop below skips it and keeps its dedicated
        // writer.
        dataWriters.put(VinRecord.class, new VinRecordWriter(context, provider));
        // One ObjectWriter instance is shared by every registered entity that has no dedicated
        // writer.
        ObjectWriter singleWriter = new ObjectWriter<>(context, provider);
        for (Class<?> model : App.getDataManager().getRegisteredEntities()) {
            if (!dataWriters.containsKey(model)) {
                dataWriters.put(model, singleWriter);
            }
        }
        @SuppressWarnings("unchecked")
        DataResponseWriter multiWriter = new DataResponseWriter(context, provider);
        // Put after the loop, so these two entries replace any ObjectWriter the loop may have
        // assigned to the response classes; both classes share one writer instance.
        dataWriters.put(ListResponse.class, multiWriter);
        dataWriters.put(DataResponse.class, multiWriter);
        this.dataWriters = Collections.unmodifiableMap(dataWriters);

        // Unmodifiable map of data types that require transformation before entities are written to storage.
        Map<Class, DataTransformer> dataTransformers = new HashMap<>();
        Class<Trip> tripClass = Trip.class;
        // Read from app resources and passed to both geocoding transformers, together with one
        // GeocoderHelper built on the application context.
        boolean forceGeocoder = context.getResources().getBoolean(R.bool.force_geocoder);
        GeocoderHelper helper = new GeocoderHelper(context.getApplicationContext());
        dataTransformers.put(tripClass, new TripDataTransformer(helper, forceGeocoder));
        dataTransformers.put(Vehicle.class, new VehicleDataTransformer(helper, forceGeocoder));
        dataTransformers.put(VinDetails.class, new VinRecordTransformer());
        dataTransformers.put(StorageEntry.class, new StorageDataTransformer());
        dataTransformers.put(SosMessage.class, new SosMessageTransformer());
        this.dataTransformers = Collections.unmodifiableMap(dataTransformers);
    }

    @SuppressWarnings("unchecked")
    public <T> Writer<T> getWriter(Class<T> dataType) {
        // Exact-class lookup: a subclass of a mapped type gets null, and write() then throws.
        return dataWriters.get(dataType);
    }

    public <T, U> DataTransformer<T, U> getTransformer(Class<T> dataType) {
        return dataTransformers.get(dataType);
    }

    /**
     * Simple helper method for writing data to database.
     */
    public void write(@NonNull Object data) {
        // Transform the data if transformer is applicable (e.g. adding human-readable locations)
        final DataTransformer transformer = getTransformer(data.getClass());
        // With no transformer the object is written as given; a transformer may return an object
        // of another class, which changes the writer chosen below.
        if (transformer != null) {
            data = transformer.transform(data);
        }

        // Retrieve writer
        Class dataClass = data.getClass();
        final Writer writer = getWriter(dataClass);
        // Fails for any class missing from the writer map, which holds only the registered
        // entities and the two response wrapper classes.
        if (writer == null) {
            throw new IllegalArgumentException("No writer mapped for " + dataClass.getSimpleName());
        }

        // Flush the vehicle or Mojio from storage if it's been marked as deleted.
        if (dataClass == Vehicle.class && ((Vehicle) data).getDeleted() != null && ((Vehicle) data).getDeleted()
                || dataClass == Mojio.class && ((Mojio) data).getDeleted() != null && ((Mojio) data).getDeleted()) {
            // getDeleted() is a Boolean, so it is null-checked before unboxing; && binds tighter
            // than ||, so each class is tested with its own flag. Example: a Vehicle with deleted
            // = true removes the row with its id and is never written.
            writer.getProvider().delete(ContentUri.forEntity(dataClass), "id = ?", ((MojioObject) data).getId());
        } else {
            // Write the data
            //noinspection unchecked
            writer.write(data);
        }
    }

    /**
     * Builds a fresh provider compartment on each call rather than reusing the writers' one; the
     * entity's table is addressed by its cached ContentUri, and selection and args go to the
     * provider unchanged.
     */
    public void delete(@NonNull Class clazz, @NonNull String selection, @NonNull String[] selectionArgs) {
        ProviderCompartment provider = App.getDataManager().withContext(context);
        final Uri uri = ContentUri.forEntity(clazz);
        provider.delete(uri, selection, selectionArgs);
    }
}
