/*
 * Drops the StorageValue table, if it exists, from the encrypted database, and reports 18 as the
 * schema version this DataMigration upgrades from.
 */
package io.moj.mobile.android.motion.data.migration;

import io.moj.mobile.android.motion.data.DataMigration;

import net.sqlcipher.database.SQLiteDatabase;

public class StorageMigration implements DataMigration {

    private final String sql = "DROP TABLE IF EXISTS 'StorageValue'";
    private final int fromVersion = 18;

    @Override
    public void migrateUp(SQLiteDatabase db) {
        db.execSQL(sql);
    }

    @Override
    public int getFromVersion() {
        return fromVersion;
    }

    @Override
    public String toString() {
        return "StorageMigration{" +
                "fromVersion=" + fromVersion +
                ", sql='" + sql + '\'' +
                '}';
    }
}
