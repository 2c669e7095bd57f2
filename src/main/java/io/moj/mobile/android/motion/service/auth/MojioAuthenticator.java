/*
 * Supplies the SDK with an access token backed by an Android AccountManager account of the app's
 * account type. It keeps the first such account in memory and reloads it whenever the system
 * broadcasts that accounts changed. A token that arrives before any account exists is held in
 * tempToken; setUser then creates the account and stores that token, the phone number and a
 * database key on it. All state is guarded by one ReentrantReadWriteLock: account reads take the
 * read lock and changes take the write lock. Because the lock is reentrant, methods already
 * holding it, such as setAccessToken, logout and setUser, can call setDatabaseKey.
 */
package io.moj.mobile.android.motion.service.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;

import io.moj.java.sdk.Environment;
import io.moj.java.sdk.auth.AccessToken;
import io.moj.java.sdk.auth.Authenticator;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.User;
import io.moj.mobile.android.motion.util.AccountUtils;
import io.moj.mobile.android.motion.util.EnvironmentUtils;
import io.moj.mobile.android.motion.util.UserUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class is responsible for "providing" an access token which could be utilized for calling the Mojio API,
 * a feature required by the {@link Authenticator} interface.
 */
public class MojioAuthenticator extends BroadcastReceiver implements Authenticator {
    /* Constants */
    private static final String TAG = MojioAuthenticator.class.getSimpleName();
    /**
     * Matches the system broadcast sent when accounts are added or removed, so onReceive can
     * refresh the cached account.
     */
    private static final IntentFilter INTENT_FILTER_ACCOUNTS_CHANGED = new IntentFilter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);

    /* Instance Members */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private Context context;
    /**
     * The first account of the app's type, or null when there is none; set by loadAccount and
     * storeAccount, and cleared by logout.
     */
    private Account account;
    private Environment environment;
    private AccessToken tempToken; // we can store the access token before the User object is available, but we
                                   // can't create a user/add an account until we have the User object, so we store
                                   // it temporarily...

    public MojioAuthenticator(Context context, Environment environment) {
        // The receiver is registered on the application context, so the registration is not tied
        // to the component that built this object.
        this.context = context.getApplicationContext();
        this.context.registerReceiver(this, INTENT_FILTER_ACCOUNTS_CHANGED);
        this.environment = environment;
        loadAccount();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action that reaches this receiver is ignored.
        if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())) {
            Log.d(TAG, "onReceive(" + intent.getAction() + ")");
            loadAccount();
        }
    }

    @Override
    public void invalidateAccessToken(AccessToken accessToken) {
        Log.d(TAG, "invalidateAccessToken(" + accessToken + ")");
        lock.writeLock().lock();
        try {
            if (accessToken == null) {
                return;
            }
            // tempToken is cleared only when it equals the token being invalidated, so a different
            // stale token does not discard a pending one; the AccountManager cache is invalidated
            // in both cases.
            if (tempToken != null && accessToken.equals(tempToken)) {
                tempToken = null;
            }
            final String mojioAccountType = AccountUtils.getMojioAccountType(context);
            AccountManager accountManager = AccountManager.get(context);
            accountManager.invalidateAuthToken(mojioAccountType, accessToken.getAccessToken());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public @Nullable AccessToken getAccessToken() {
        AccessToken accessToken = null;
        lock.writeLock().lock();
        try {
            // A pending tempToken takes priority over the account, so callers can use the token
            // between login and setUser.
            if (tempToken != null) {
                return tempToken;
            }
            if (account == null) {
                return null;
            }
            try {
                AccountManager accountManager = AccountManager.get(context);
                // Blocks until AccountManager returns the cached token, and passes false so no
                // failure notification is posted; null means no token is stored.
                String token = accountManager.blockingGetAuthToken(account, AccountUtils.getMojioAccountType(context), false);
                if (token == null) {
                    return null;
                }
                String expiryTime = accountManager.getUserData(account, "KEY_EXPIRES_TIMESTAMP");
                // A missing or empty expiry becomes 0; otherwise the stored millisecond string,
                // for example "1500000000000", is parsed to a long.
                long expiresTimestamp = TextUtils.isEmpty(expiryTime) ? 0 : Long.parseLong(expiryTime);
                String environmentKey = accountManager.getUserData(account, "KEY_ENVIRONMENT");
                Environment storedEnvironment = EnvironmentUtils.fromKey(context, environmentKey);
                // Null is returned only when the stored and current environments are both known
                // and their API URLs differ. A token without a stored environment key is accepted.
                if (storedEnvironment != null && storedEnvironment.getApiUrl() != null && environment != null && !storedEnvironment.getApiUrl().equals(environment.getApiUrl())) {
                    Log.w(TAG, "Stored token for " + storedEnvironment + ", expecting " + environment + ". Invalidating...");
                    return null;
                }
                accessToken = new AccessToken(token, expiresTimestamp);
            } catch (IOException | OperationCanceledException | AuthenticatorException e) {
                Log.e(TAG, "Error getting auth token for signing request", e);
            }
        } finally {
            lock.writeLock().unlock();
        }
        return accessToken;
    }

    @Override
    public void setAccessToken(@NonNull AccessToken accessToken) {
        Log.d(TAG, "setAccessToken(" + accessToken + ")");
        lock.writeLock().lock();
        try {
            // With an account, the token is persisted and the database key is cleared first.
            // Without one, the token waits in tempToken until setUser creates the account.
            if (account != null) {
                setDatabaseKey(null);
                AccountUtils.storeAccessToken(context, account, accessToken, environment);
            } else {
                tempToken = accessToken;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Exposes the shared lock so callers can group several calls atomically; the reentrant lock
     * lets them still call these methods while holding it.
     */
    public @NonNull ReadWriteLock getReadWriteLock() {
        return lock;
    }

    public void setUser(@NonNull User user, @Nullable String phoneNumber) {
        Log.d(TAG, "setUser(" + user + ")");
        lock.writeLock().lock();
        try {
            // Only does anything when a token is pending; once the token has been stored on an
            // account, the call just logs.
            if (tempToken != null) {
                storeAccount(tempToken, user, phoneNumber);
                tempToken = null;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void setPhoneNumber(@Nullable String value) {
        lock.writeLock().lock();
        try {
            if (account != null) {
                AccountManager accountManager = AccountManager.get(context);
                // A null value is ignored, so any previously stored phone number remains.
                if (value != null) {
                    accountManager.setUserData(account, "KEY_LOGIN_PHONE_NUMBER", value);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public @Nullable String getPhoneNumber() {
        lock.readLock().lock();
        try {
            if (account != null) {
                AccountManager accountManager = AccountManager.get(context);
                return accountManager.getUserData(account, "KEY_LOGIN_PHONE_NUMBER");
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public @Nullable String getDatabaseKey() {
        lock.readLock().lock();
        try {
            if (account != null) {
                return AccountUtils.getDatabaseKey(context,account);
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setDatabaseKey(String databaseKey) {
        lock.writeLock().lock();
        try {
            if (account != null) {
                AccountUtils.storeDatabaseKey(context, account, databaseKey);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Scans every account on the device, of any type, and keeps names that match the email
     * pattern; it returns an empty set when none match.
     */
    public @Nullable Set<String> getEmails() {
        lock.readLock().lock();
        try {
            Set<String> emails = new HashSet<>();
            AccountManager accountManager = AccountManager.get(context);
            for (Account account : accountManager.getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    emails.add(account.name);
                }
            }
            return emails;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void logout() {
        lock.writeLock().lock();
        try {
            // The database key is cleared before account is nulled, because setDatabaseKey does
            // nothing without an account. The account stays in AccountManager, so a later
            // accounts-changed broadcast reloads it.
            setDatabaseKey(null);
            account = null;
            tempToken = null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void loadAccount() {
        lock.writeLock().lock();
        try {
            AccountManager accountManager = AccountManager.get(context);
            String mojioAccountType = AccountUtils.getMojioAccountType(context);
            Account[] mojioAccounts = accountManager.getAccountsByType(mojioAccountType);
            // Only the first account of the type is used; if there are none, account becomes null.
            this.account = mojioAccounts.length > 0 ? mojioAccounts[0] : null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void storeAccount(@NonNull AccessToken accessToken, @NonNull User user, @Nullable String phoneNumber) {
        Log.d(TAG, "storeAccount(" + accessToken + ", " + user + ")");
        String primaryEmail = UserUtils.getDefaultEmail(user);
        String accountType = AccountUtils.getMojioAccountType(context);
        // Falls back to the user name when the user has no default email and the name is
        // non-empty.
        if (primaryEmail == null && !TextUtils.isEmpty(user.getUserName())) {
            primaryEmail = user.getUserName();
        }
        // Assigning account here, before setDatabaseKey runs, is what lets that call store the
        // key.
        account = new Account(primaryEmail, accountType);
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        if (phoneNumber != null) {
            AccountManager.get(context).setUserData(account, "KEY_LOGIN_PHONE_NUMBER", phoneNumber);
        }
        // The access token string is stored as the database key for the new account.
        setDatabaseKey(accessToken.getAccessToken());
        AccountUtils.storeAccessToken(context, account, accessToken, environment);
    }
}
