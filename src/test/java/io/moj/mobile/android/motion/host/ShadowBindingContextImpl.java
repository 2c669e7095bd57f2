package io.moj.mobile.android.motion.host;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone's part in binding: the service named by the intent is created (or the running one taken)
 * and its binder handed to the connection, as the system does for BIND_AUTO_CREATE.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBindingContextImpl extends ShadowContextImpl {

    @Override
    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        if (Host.current == null || intent.getComponent() == null) {
            return super.bindService(intent, connection, flags);
        }
        final IBinder binder = Host.current.service(intent).get().onBind(intent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        if (Host.current == null) {
            super.unbindService(connection);
        }
    }
}
