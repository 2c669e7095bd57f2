/*
 * Hands out a writable SQLCipher database from one open helper, opened with the newest key from
 * the app's authenticator. Each call reads the current key and closes the helper whenever the key
 * has changed or is missing, so the next open uses that key.
 */
package io.moj.mobile.android.motion.data.cupboard_cipher;

import android.text.TextUtils;

import io.moj.java.sdk.auth.AccessToken;
import io.moj.mobile.android.motion.App;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CipherDatabaseFactory {
    private static final String TAG = CipherDatabaseFactory.class.getSimpleName();
    private SQLiteOpenHelper databaseHelper;
    private String databaseKey;

    public CipherDatabaseFactory(SQLiteOpenHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Synchronized so that the key check, close and reopen on one thread don't interleave with
     * another thread's.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        String mostRecentKey = getMostRecentKey();

        // The helper is closed when the key changed or when either key is null, so a null key
        // closes and reopens on every call.
        if (!TextUtils.equals(mostRecentKey, this.databaseKey) || this.databaseKey == null || mostRecentKey == null) {
            this.databaseKey = mostRecentKey;
            this.databaseHelper.close();
        }

        // Open the database with the most recent key
        return this.databaseHelper.getWritableDatabase(this.databaseKey);
    }

    /**
     * The authenticator's stored database key wins; if there is none, the current access token
     * string is used and saved as the database key, so later calls read the saved key. The result
     * is null only when neither exists.
     */
    private String getMostRecentKey() {
        String key = App.getAuthenticator().getDatabaseKey();

        if (key == null) {
            AccessToken token = App.getAuthenticator().getAccessToken();

            if (token != null) {
                key = token.getAccessToken();

                if (key != null) {
                    App.getAuthenticator().setDatabaseKey(key);
                }
            }
        }

        return key;
    }
}
