// Stand-in for SQLCipher (its native library loads only on a device): only the members this app calls.
package net.sqlcipher.database;

public class SQLiteMisuseException extends SQLiteException {

    public SQLiteMisuseException(String message, Throwable cause) {
        super(message, cause);
    }
}
