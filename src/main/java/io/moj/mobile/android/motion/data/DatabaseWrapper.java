/*
 * Wraps an SQLCipher database and a Cupboard compartment over it, mixing the compartment's entity
 * operations with raw SQL keyed on the Id column. Writes are upserts: an entity is converted to
 * ContentValues, an update by Id is tried, and a row is inserted only if nothing was updated.
 * Table creation and upgrades add a unique index on each registered entity's Id column.
 * Transactions opened with beginTransaction are closed by endTransaction, which always commits; a
 * rollback needs the database's own endTransaction without marking success.
 */
package io.moj.mobile.android.motion.data;

import android.content.ContentValues;
import android.database.Cursor;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.MojioObject;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.cupboard_cipher.SqlCipherDatabase;
import io.moj.mobile.android.motion.util.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;
import nl.qbusict.cupboard.convert.EntityConverter;

public class DatabaseWrapper {
    private static final String TAG = DatabaseWrapper.class.getSimpleName();

    private static final String ID = "Id";
    /**
     * Example: for table Trip the format yields CREATE UNIQUE INDEX Trip_Id_idx ON Trip (Id); %1$s
     * appears twice, so a single argument fills both.
     */
    private static final String CREATE_INDEX = "CREATE UNIQUE INDEX %1$s_Id_idx ON %1$s (" + ID + ")";
    /**
     * Selection on the Id column, shared by the string-id deletes, updates and lookups below.
     */
    private static final String ID_EQUALS = Selection.equals(ID);

    private final SQLiteDatabase database;
    private final DatabaseCompartment compartment;

    public static DatabaseWrapper wrap(SQLiteDatabase db) {
        // A new compartment is built on each wrap, over an adapter that lets the data manager work
        // on the SQLCipher database.
        DatabaseCompartment compartment = App.getDataManager().withDatabase(new SqlCipherDatabase(db));
        return new DatabaseWrapper(db, compartment);
    }

    protected DatabaseWrapper(SQLiteDatabase db, DatabaseCompartment compartment) {
        this.database = db;
        this.compartment = compartment;
    }

    public void createTables() {
        compartment.createTables();
        createIndexes();
    }

    public void createIndexes() {
        Log.i(TAG, "Creating indexes on id columns...");
        for (Class<?> entity : App.getDataManager().getRegisteredEntities()) {
            EntityConverter<?> converter = getConverter(entity);
            try {
                // The statement has no IF NOT EXISTS, so SQLite raises an error on a table that
                // already has the index; it is logged and the loop moves on to the next entity.
                database.execSQL(String.format(Locale.US, CREATE_INDEX, converter.getTable()));
            } catch (SQLiteException e) {
                Log.i(TAG, "Could not create index on 'id' for " + converter.getTable(), e);
            }
        }
    }

    public void upgradeTables() {
        // Indexes are created again afterwards so tables added by the upgrade get one; existing
        // indexes fail and are skipped.
        compartment.upgradeTables();
        createIndexes();
    }

    public void clearTables() {
        // Drop and recreate run in one transaction, so the tables are replaced only if both steps
        // complete.
        database.beginTransaction();
        try {
            dropAllTables();
            createTables();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void dropAllTables() {
        compartment.dropAllTables();
    }

    public <T extends MojioObject> int delete(T entity) {
        // Goes through the string overload, so it matches the Id column rather than the
        // compartment's long id.
        return delete(entity.getClass(), entity.getId());
    }

    public boolean delete(Class<?> entityClass, long id) {
        // Uses the compartment's own long-id delete, unlike the string overload, which matches the
        // Id column.
        return compartment.delete(entityClass, id);
    }

    public int delete(Class<?> entityClass, String id) {
        return delete(entityClass, ID_EQUALS, id);
    }

    public int delete(Class<?> entityClass, String selection, String... selectionArgs) {
        return compartment.delete(entityClass, selection, selectionArgs);
    }

    public <T> T get(Class<T> entityClass, String id) {
        // Returns the first row whose Id matches, through the query builder.
        return query(entityClass).byId(id).get();
    }

    public <T> T get(Class<T> entityClass, long id) {
        return compartment.get(entityClass, id);
    }

    public <T extends MojioObject> T get(T object) throws IllegalArgumentException {
        final String id = object.getId();
        // An entity without an id cannot be looked up, so this fails before any query runs.
        if (id == null) {
            throw new IllegalArgumentException("id of entity " + object.getClass() + " is not set");
        }
        //noinspection unchecked
        return (T) get(object.getClass(), id);
    }

    public void put(Object... entities) {
        put(Arrays.asList(entities));
    }

    public void put(Collection<?> entities) {
        // Records whether a caller already holds a transaction, which the one begun next nests
        // inside.
        final boolean nested = database.inTransaction();
        database.beginTransaction();
        try {
            for (final Object entity : entities) {
                put(entity);
                // Yielding ends and restarts the transaction so other threads can use the
                // database; it is done only when this method owns the outermost transaction, so an
                // enclosing transaction stays atomic.
                if (!nested) {
                    database.yieldIfContendedSafely();
                }
            }
            // Reached only if every put succeeded; otherwise endTransaction rolls the batch back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public <T> String put(T entity) {
        @SuppressWarnings("unchecked")
        EntityConverter<T> converter = (EntityConverter<T>) getConverter(entity.getClass());
        ContentValues values = new ContentValues();
        converter.toValues(entity, values);
        return put(entity.getClass(), values);
    }

    public String put(Class<?> entityClass, ContentValues values) {
        EntityConverter<?> converter = getConverter(entityClass);
        String id = values.getAsString(ID);
        // Upsert: for values with Id "abc" an existing row is updated and "abc" returned without
        // inserting; if no row matched, the values are inserted as a new row.
        if (update(entityClass, values) < 1) {
            long rowId = database.insertOrThrow(StringUtils.quote(converter.getTable()), null, values);
            // A -1 row id makes the method return null instead of the Id.
            if (rowId == -1) {
                id = null;
            }
        }
        return id;
    }

    public <T> QueryBuilderWrapper<T> query(Class<T> entityClass) {
        return new QueryBuilderWrapper<>(compartment.query(entityClass));
    }

    public int update(Class<?> entityClass, ContentValues values) {
        EntityConverter<?> converter = getConverter(entityClass);
        // Matches rows by the Id held in the values themselves and writes every column present in
        // them.
        String[] selectionArgs = {values.getAsString(ID)};
        return database.update(StringUtils.quote(converter.getTable()), values, ID_EQUALS, selectionArgs);
    }

    public int update(Class<?> entityClass, ContentValues values, String selection, String... selectionArgs) {
        return compartment.update(entityClass, values, selection, selectionArgs);
    }

    public int deleteAll(Class<?> entityClass) {
        // A null selection with no args targets every row of the entity's table.
        return compartment.delete(entityClass, null, new String[0]);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Always marks success before ending, so this commits; DataProvider ends the raw database
     * transaction instead when it needs a rollback.
     */
    public void endTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @SuppressWarnings("unchecked")
    protected <T> EntityConverter<T> getConverter(Class<T> entityClass) {
        // Unchecked cast of the converter the data manager holds for the given class.
        return (EntityConverter<T>) App.getDataManager().getEntityConverter(entityClass);
    }

    /**
     * Thin delegate over Cupboard's query builder: each setter changes the wrapped builder and
     * returns this.
     */
    public static class QueryBuilderWrapper<T> {
        private DatabaseCompartment.QueryBuilder<T> wrapped;

        public QueryBuilderWrapper(DatabaseCompartment.QueryBuilder<T> wrapped) {
            this.wrapped = wrapped;
        }

        public QueryBuilderWrapper<T> byId(String id) {
            // Matches the Id column as a string, while byId(long) below uses the builder's own
            // long-id lookup.
            wrapped.withSelection(ID_EQUALS, id);
            return this;
        }

        public QueryBuilderWrapper<T> withSelection(String selection, String... args) {
            wrapped.withSelection(selection, args);
            return this;
        }

        public QueryBuilderWrapper<T> orderBy(String order) {
            wrapped.orderBy(order);
            return this;
        }

        public QueryBuilderWrapper<T> groupBy(String group) {
            wrapped.groupBy(group);
            return this;
        }

        public QueryBuilderWrapper<T> having(String having) {
            wrapped.having(having);
            return this;
        }

        public QueryBuilderWrapper<T> withProjection(String... projection) {
            wrapped.withProjection(projection);
            return this;
        }

        public QueryBuilderWrapper<T> byId(long id) {
            wrapped.byId(id);
            return this;
        }

        public QueryBuilderWrapper<T> limit(int limit) {
            wrapped.limit(limit);
            return this;
        }

        public QueryBuilderWrapper<T> offset(int offset) {
            wrapped.offset(offset);
            return this;
        }

        public QueryBuilderWrapper<T> distinct() {
            wrapped.distinct();
            return this;
        }

        public QueryResultIterable<T> query() {
            return wrapped.query();
        }

        public Cursor getCursor() {
            // Each terminal call runs a fresh query, so calling two of them queries the database
            // twice.
            return query().getCursor();
        }

        public T get() {
            return query().get();
        }

        public List<T> list() {
            return query().list();
        }
    }
}
