/*
 * Answers blocking token requests the way the phone's account service does. A cached token is
 * returned as it is. Otherwise the shadow finds the authenticator service that the app's manifest
 * declares for the account type, binds it on the main thread through the running Host and asks it
 * for a token over its AIDL interface. A token it answers is stored, so the next request for that
 * account and type is served from the cache. While no Host is running, only the cache is
 * consulted.
 */
package io.moj.mobile.android.motion.host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's account manager when asked for a token it has not cached: it binds the authenticator
 * service that the app's manifest registers for the account type (its android.accounts.AccountAuthenticator
 * meta-data), asks it for a token and caches the token it answers.
 */
@Implements(AccountManager.class)
public class ShadowAuthenticatingAccountManager extends ShadowAccountManager {

    @Override
    @Implementation
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        String cached = peekAuthToken(account, authTokenType);
        // The lookup is skipped when a token is cached or when no Host exists to create services.
        // Either case leaves service null, and the cached value, which may be null, is returned.
        final Intent service = cached != null || Host.current == null ? null : authenticatorService(account.type);
        if (service == null) {
            return cached;
        }
        final AtomicReference<Bundle> result = new AtomicReference<>();
        try {
            // The result is read straight after this call returns, so only an answer that the
            // authenticator gives through onResult during the call is used.
            IAccountAuthenticator.Stub.asInterface(bind(service)).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) {
                    result.set(value);
                }

                // Continuation and error replies leave result empty, so the method returns null
                // and caches nothing.
                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                }
            }, account, authTokenType, new Bundle());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A missing bundle and a bundle without KEY_AUTHTOKEN both give null, and nothing is
        // cached then.
        String token = result.get() == null ? null : result.get().getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
            setAuthToken(account, authTokenType, token);
        }
        return token;
    }

    /** The app's service that authenticates accounts of the type, or null. */
    private static Intent authenticatorService(String accountType) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // Candidates are services in the app's own package that handle the authenticator action.
        // Their meta-data is loaded so that each one's authenticator XML can be read.
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME)) {
                // A service without that meta-data gets a null parser and is passed over.
                // Otherwise the loop walks its XML until a start tag's android:accountType
                // resource names this account type.
                while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT) {
                    if (xml.getEventType() == XmlResourceParser.START_TAG && accountType.equals(app.getString(
                            xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0)))) {
                        // The intent keeps its action and package and gains the component, whose
                        // class name Host.service needs to build or find the service.
                        return new Intent(intent).setClassName(app, info.serviceInfo.name);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** Binds the service on the main thread, where the system creates services, and returns its binder. */
    private static IBinder bind(final Intent intent) throws InterruptedException {
        // The authenticator checks that its caller (the system's account service) holds ACCOUNT_MANAGER;
        // here that caller runs in the app's process.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // On the main thread the service is created or reused and bound directly. Posting the task
        // and waiting here would block this thread, and the posted task could never run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return Host.current.service(intent).get().onBind(intent);
        }
        final AtomicReference<IBinder> binder = new AtomicReference<>();
        final CountDownLatch bound = new CountDownLatch(1);
        // From any other thread, the bind is posted to the main looper, and this thread waits up
        // to 30 seconds for the latch that the task counts down.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                binder.set(Host.current.service(intent).get().onBind(intent));
                bound.countDown();
            }
        });
        bound.await(30, TimeUnit.SECONDS);
        return binder.get();
    }
}
