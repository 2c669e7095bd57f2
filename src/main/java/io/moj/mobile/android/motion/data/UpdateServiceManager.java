/*
 * Starts and binds the vehicle and mojio update services, then attaches an activity to each one
 * once its binding is ready. start must run before attach or stop, because it creates the two
 * service connections that stop unbinds and clears. Attach requests are runnables posted on a
 * main-looper Handler; each one polls every 200 ms until its connection has a service, then calls
 * attach on it. detachAll cancels pending polls and detaches the activity from services that are
 * already bound.
 */
package io.moj.mobile.android.motion.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.moj.mobile.android.motion.service.mojio.MojioUpdateService;
import io.moj.mobile.android.motion.service.shared.GenericServiceConnection;
import io.moj.mobile.android.motion.service.vehicle.VehicleUpdateService;

/**
 * Class for managing the vehicle and mojio data update services.
 * <p>
 * Attach with attachVehicleListener, attachMojioListener or attachAll,
 * and detach using detachAll(activity).
 */
public class UpdateServiceManager {

    private static final String TAG = UpdateServiceManager.class.getSimpleName();

    // Context
    private Context context;

    // Handler
    private Handler handler;
    // Subscription Runnables
    private Runnable vehicleListenerRunnable, mojioListenerRunnable;
    // Service Connections
    private GenericServiceConnection<MojioUpdateService> mojioServiceConnection;
    private GenericServiceConnection<VehicleUpdateService> vehicleServiceConnection;

    public UpdateServiceManager(Context context) {
        this.context = context;
        // Uses the main looper, so attach polling and the service attach calls run on the main
        // thread whatever thread calls this class.
        handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        // Start vehicle and mojio update services
        Intent vehicleUpdateServiceIntent = new Intent(context, VehicleUpdateService.class);
        // Each service is started as well as bound, so it keeps running after stop unbinds it.
        context.startService(vehicleUpdateServiceIntent);
        vehicleServiceConnection = new GenericServiceConnection<>(TAG);
        context.bindService(vehicleUpdateServiceIntent, vehicleServiceConnection, Context.BIND_AUTO_CREATE);
        Intent mojioUpdateServiceIntent = new Intent(context, MojioUpdateService.class);
        context.startService(mojioUpdateServiceIntent);
        mojioServiceConnection = new GenericServiceConnection<>(TAG);
        context.bindService(mojioUpdateServiceIntent, mojioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        // Unbind vehicle and mojio update services
        context.unbindService(vehicleServiceConnection);
        // Once the connections are set to null, a pending attach runnable keeps re-posting itself
        // until detachAll or a new attach call removes it.
        vehicleServiceConnection = null;
        context.unbindService(mojioServiceConnection);
        mojioServiceConnection = null;
    }

    public void attachVehicleListener(final Activity activity, final int writingFrequencyMs, final boolean updateAll) {
        // Removing the previous runnable first keeps at most one poll pending for the vehicle
        // service, so repeated calls do not attach the activity twice.
        if (vehicleListenerRunnable != null) {
            handler.removeCallbacks(vehicleListenerRunnable);
        }
        vehicleListenerRunnable = new Runnable() {
            @Override
            public void run() {
                // Run until we have a connection of service, then attach
                if (vehicleServiceConnection == null || vehicleServiceConnection.getService() == null) {
                    // Re-posts this same runnable instance, so later removeCallbacks calls on the
                    // field still find it.
                    handler.postDelayed(this, 200);
                } else {
                    vehicleServiceConnection.getService().attach(activity, writingFrequencyMs, updateAll);
                }
            }
        };
        handler.post(vehicleListenerRunnable);
    }

    public void attachMojioListener(final Activity activity, final int writingFrequencyMs, final boolean updateAll) {
        // Same single-pending-poll rule as for the vehicle listener.
        if (mojioListenerRunnable != null) {
            handler.removeCallbacks(mojioListenerRunnable);
        }
        mojioListenerRunnable = new Runnable() {
            @Override
            public void run() {
                // Run until we have a connection of service, then attach
                if (mojioServiceConnection == null || mojioServiceConnection.getService() == null) {
                    handler.postDelayed(this, 200);
                } else {
                    mojioServiceConnection.getService().attach(activity, writingFrequencyMs, updateAll);
                }
            }
        };
        handler.post(mojioListenerRunnable);
    }

    public void attachAll(final Activity activity) {
        // Passes Integer.MAX_VALUE as the writing frequency and updateAll false to both services.
        attachVehicleListener(activity, Integer.MAX_VALUE, false);
        attachMojioListener(activity, Integer.MAX_VALUE, false);
    }

    /**
     * Detaches from bound services and cancels any pending attach runnables.
     */
    public void detachAll(Activity activity) {
        if (vehicleListenerRunnable != null) {
            handler.removeCallbacks(vehicleListenerRunnable);
        }
        if (mojioListenerRunnable != null) {
            handler.removeCallbacks(mojioListenerRunnable);
        }
        // Services whose binding has not completed are skipped. The bindings themselves stay in
        // place until stop.
        if (vehicleServiceConnection != null && vehicleServiceConnection.getService() != null) {
            vehicleServiceConnection.getService().detach(activity);
        }
        if (mojioServiceConnection != null && mojioServiceConnection.getService() != null) {
            mojioServiceConnection.getService().detach(activity);
        }
    }
}
