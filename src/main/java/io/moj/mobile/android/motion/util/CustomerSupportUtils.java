package io.moj.mobile.android.motion.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.widget.Toast;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.shared.CustomerSupportEmailTask;

public class CustomerSupportUtils {
    public static void contactSupport(final Fragment fragment, final Screen screen) {
        contactSupport(fragment, null, screen);
    }

    /**
     * The single customer_support_contact string picks the channel. Phone format is tested first,
     * then email, and anything else is opened as a URI. The fragment must be attached, since its
     * context is used directly.
     */
    public static void contactSupport(
            final Fragment fragment,
            final CustomerSupportEmailTask.EmailFormatter emailFormatter,
            final Screen screen) {
        final Context context = fragment.getContext();

        // Customer support contact is a phone number
        if (isContactLinkPhone(context)) {
            // Hardware exists on device to make a phone call
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                final Intent callIntent = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL dials at once and needs CALL_PHONE, otherwise startActivity throws
                // SecurityException. Without the permission the call is skipped and nothing is
                // shown. canProceedToContactSupport lets callers check first.
                callIntent.setData(Uri.parse("tel:" + context.getString(R.string.customer_support_contact)));

                // Has permission to make phone call
                if (PermissionUtils.hasPermission(context, Manifest.permission.CALL_PHONE)) {
                    context.startActivity(callIntent);
                }

            } else {
                // Hardware is not available on device
                Toast.makeText(
                        context,
                        R.string.error_hardware_not_available_on_device,
                        Toast.LENGTH_SHORT
                ).show();
            }
        // Customer support contact is an email
        } else if (isContactLinkEmail(context)) {
            final CustomerSupportEmailTask customerSupportEmailTask = new CustomerSupportEmailTask(fragment, screen);

            if (emailFormatter != null) {
                customerSupportEmailTask.withFormatter(emailFormatter);
            }

            customerSupportEmailTask.execute();
            // Customer support contact is a URL or something else
        } else {
            final String customerSupportContact = context.getString(R.string.customer_support_contact);
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // If no installed app handles this URI, startActivity throws
            // ActivityNotFoundException, which is not caught here.
            viewIntent.setData(Uri.parse(customerSupportContact));

            fragment.startActivity(viewIntent);
        }
    }

    /**
     * False only in the one case where contactSupport would do nothing: a phone contact, a device
     * with telephony, and no CALL_PHONE permission.
     */
    public static boolean canProceedToContactSupport(final Context context) {
        // Can proceed with contacting customer support if
        return (
                // Contact link is not a phone number
                !isContactLinkPhone(context)

                // No hardware exists on device to make phone calls
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

                // Has permission to make phone calls
                || PermissionUtils.hasPermission(context, Manifest.permission.CALL_PHONE)
        );
    }

    private static boolean isContactLinkEmail(final Context context) {
        return ValidationUtils.isEmailValid(context.getString(R.string.customer_support_contact));
    }

    private static boolean isContactLinkPhone(final Context context) {
        return Patterns.PHONE.matcher(context.getString(R.string.customer_support_contact)).matches();
    }
}
