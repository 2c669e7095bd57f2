package io.moj.mobile.android.motion.data;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple content URI builder/parser for the data provider.
 * Base URI: <scheme>://<authority>
 */
public class ContentUri {
    private static final String CONTENT_SCHEMA = "content";
    private static final String AUTHORITY = "io.moj.mobile.android.motion.bell";
    private static final Uri BASE_URI = new Uri.Builder().scheme(CONTENT_SCHEMA).authority(AUTHORITY).build();

    /**
     * Keyed by entity class. Each Uri is built once and reused, so repeated forEntity calls for
     * one class return the same instance.
     */
    private static final Map<Class, Uri> URI_CACHE = new HashMap<>();

    /**
     * Used both to join arguments in delete(Selection) and to split them in parseSelection. For
     * example, args {"a", "b"} travel as "a,b" and come back as two arguments.
     */
    private static final String SELECTION_ARGS_DELIMITER = ",";

    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_DELETE = "delete";
    public static final String PARAM_SELECTION = "selection";
    public static final String PARAM_SELECTION_ARGS = "selectionArgs";

    private final Uri.Builder builder;

    /**
     * Creates a new instance with base authority for the content provider and the entity's path.
     */
    public ContentUri(Class clazz) {
        // The first path segment is the class simple name, and DataProvider resolves entities by
        // that name. It must match a registered entity's simple name.
        builder = BASE_URI.buildUpon().appendPath(clazz.getSimpleName());
    }

    /**
     * Creates a new instance based on the given Uri.
     */
    protected ContentUri(Uri uri) {
        builder = uri.buildUpon();
    }

    /**
     * Appends the given id as a path segment.
     */
    public ContentUri id(String id) {
        builder.appendPath(id);
        return this;
    }

    /**
     * Appends a limit to this query.
     *
     * @param limit maximum number of entities to return.
     * @return this
     */
    public ContentUri limit(int limit) {
        builder.appendQueryParameter(PARAM_LIMIT, String.valueOf(limit));
        return this;
    }

    /**
     * If set to true, will delete matching entities from storage before insertion.
     */
    public ContentUri delete(boolean delete) {
        builder.appendQueryParameter(PARAM_DELETE, String.valueOf(delete));
        return this;
    }

    /**
     * Deletes all matching records in the table with the given criteria.
     */
    public ContentUri delete(@NonNull Selection selection) {
        // Setting delete=true makes insert and bulkInsert remove matching rows before writing. The
        // selection itself travels in query parameters for parseSelection to rebuild.
        delete(true);
        builder.appendQueryParameter(PARAM_SELECTION, selection.getStatement());
        final String[] selectionArgs = selection.getArgs();
        // Null or empty args add no parameter, so parseSelection later returns a Selection with
        // null args.
        if (selectionArgs != null && selectionArgs.length > 0) {
            final String[] encodedArgs = new String[selectionArgs.length];
            for (int i = 0; i < selectionArgs.length; i++) {
                encodedArgs[i] = Uri.encode(selectionArgs[i]);
            }
            String argsParam = TextUtils.join(SELECTION_ARGS_DELIMITER, encodedArgs);
            builder.appendQueryParameter(PARAM_SELECTION_ARGS, argsParam);
        }
        return this;
    }

    /**
     * Builds a new {@link Uri} with parameters set in this builder.
     */
    public Uri toUri() {
        return builder.build();
    }

    /**
     * Automatically converts an Entity class to URI.
     *
     * @param clazz the entity you want the URI for.
     * @return Uri containing authority for content provider and entity name.
     */
    public static Uri forEntity(@NonNull Class clazz) {
        Uri entityUri = URI_CACHE.get(clazz);
        if (entityUri == null) {
            entityUri = BASE_URI.buildUpon().appendPath(clazz.getSimpleName()).build();
            URI_CACHE.put(clazz, entityUri);
        }
        return entityUri;
    }

    /**
     * Generates an 'item' URI for an entity.
     */
    public static Uri forEntityItem(@NonNull Class clazz, @NonNull String id) {
        return new ContentUri(clazz).id(id).toUri();
    }

    /**
     * @return the base authority URI for the entire content provider.
     */
    public static Uri forProvider() {
        return BASE_URI;
    }

    /**
     * Parses the ID of a Uri created using this class. A URI's ID is the second component of the path:
     * /<entity'sSimpleName/<ID>
     * ---------------------^
     *
     * @param uri the Uri of an entity.
     * @return ID if it exists or null otherwise.
     */
    public static String parseId(@NonNull Uri uri) {
        String id = null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1) {
            id = segments.get(1);
        }
        return id;
    }

    /**
     * Parses the entity name out of the given Uri. The entity name is the first component of the path:
     * /<entityName>
     * -^
     *
     * @return entity name as string or null if it didn't exist in path.
     */
    public static String parseEntity(@NonNull Uri uri) {
        List<String> segments = uri.getPathSegments();
        return (segments == null || segments.size() <= 0) ? null : segments.get(0);
    }

    /**
     * Parses the limit parameter from a given URI. The limit is used to cap the number of entities returned from a
     * query.
     *
     * @return The limit or null if one had not been specified.
     */
    public static Integer parseLimit(@NonNull Uri uri) {
        String limitParam = uri.getQueryParameter(ContentUri.PARAM_LIMIT);
        // A missing or empty value gives null. A non-numeric value throws NumberFormatException.
        return TextUtils.isEmpty(limitParam) ? null : Integer.parseInt(limitParam);
    }

    /**
     * Determines whether this URI insert should delete matching records before insertion.
     */
    public static boolean parseDelete(@NonNull Uri uri) {
        // A missing parameter means false.
        return uri.getBooleanQueryParameter(ContentUri.PARAM_DELETE, false);
    }

    /**
     * Extracts the delete selection from the Uri.
     *
     * @return The selection statement or null if one did not exist.
     */
    public static Selection parseSelection(@NonNull Uri uri) {
        Selection selection = null;
        String statement = uri.getQueryParameter(ContentUri.PARAM_SELECTION);
        // A Selection is rebuilt only when a statement is present, so args without a statement are
        // ignored. A missing args parameter leaves args null.
        if (!TextUtils.isEmpty(statement)) {
            String[] args = null;
            String selectionArgs = uri.getQueryParameter(ContentUri.PARAM_SELECTION_ARGS);
            if (selectionArgs != null) {
                args = selectionArgs.split(SELECTION_ARGS_DELIMITER, -1);
                for (int i = 0; i < args.length; i++) {
                    args[i] = Uri.decode(args[i]);
                }
            }
            selection = new Selection(statement, args);
        }
        return selection;
    }
}
