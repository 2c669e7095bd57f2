package io.moj.mobile.android.motion.data;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A migration used to upgrade the database schema.
 */
public interface DataMigration {
    /**
     * @return the database version from which this migration will run.
     */
    int getFromVersion();

    /**
     * Upgrades the database schema.
     *
     * @param db the writable database used to upgrade schema.
     */
    public void migrateUp(SQLiteDatabase db);
}
