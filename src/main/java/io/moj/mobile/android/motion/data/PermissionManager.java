/*
 * Wraps runtime permission requests from activities and fragments and remembers, per instance,
 * every permission it has asked for. request goes ahead only when shouldRequest finds a permission
 * that is already granted or not yet asked for, so a set already requested and not granted is not
 * asked again. forceRequest always asks and records.
 */
package io.moj.mobile.android.motion.data;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.util.PermissionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PermissionManager
{
    private static final String TAG = PermissionManager.class.getSimpleName();

    /**
     * Grows with every request or forceRequest call and is never cleared, so the record of asked
     * permissions lasts as long as this instance.
     */
    private final Set<String> requestedPermissions = new HashSet<>();

    public boolean request(AppCompatActivity activity, int requestCode, String... permissions)
    {
        boolean allow = shouldRequest(activity, permissions);

        if (allow)
        {
            Collections.addAll(requestedPermissions, permissions);
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        else
        {
            Log.i(TAG, "Denying request for permissions: " + Arrays.toString(permissions));
        }

        return allow;
    }

    /**
     * Same as the activity form, but the check uses the fragment's context.
     */
    public boolean request(Fragment fragment, int requestCode, String... permissions)
    {
        boolean allow = shouldRequest(fragment.getContext(), permissions);

        if (allow)
        {
            Collections.addAll(requestedPermissions, permissions);
            fragment.requestPermissions(permissions, requestCode);
        }
        else
        {
            Log.i(TAG, "Denying request for permissions: " + Arrays.toString(permissions));
        }

        return allow;
    }

    public void forceRequest(AppCompatActivity activity, int requestCode, String... permissions)
    {
        Collections.addAll(requestedPermissions, permissions);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void forceRequest(Fragment fragment, int requestCode, String... permissions)
    {
        Collections.addAll(requestedPermissions, permissions);
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * True if any single permission is already granted or was never requested through this
     * instance. With A already asked and denied and B never asked, B makes it true. With every
     * permission asked and none granted, or with an empty array, it is false.
     */
    public boolean shouldRequest(Context context, String... permissions)
    {
        boolean shouldRequest = false;
        for (String permission : permissions)
        {
            shouldRequest |= PermissionUtils.hasPermission(context, permission) || !requestedPermissions.contains(permission);
        }
        return shouldRequest;
    }
}
