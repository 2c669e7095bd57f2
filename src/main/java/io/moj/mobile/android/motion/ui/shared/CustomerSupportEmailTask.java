/*
 * Builds a customer-support email off the main thread, then opens an email app from the fragment
 * that started it. The background step collects the app version, the primary user's default email,
 * the device IMEIs and the current screen key into a subject, body and recipient array. The
 * fragment is held weakly, and each step gives up if it is gone; the intent is started only while
 * the fragment is resumed.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.User;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.util.DeviceUtils;
import io.moj.mobile.android.motion.util.SocialUtils;
import io.moj.mobile.android.motion.util.UserUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import nl.qbusict.cupboard.ProviderCompartment;

public class CustomerSupportEmailTask extends AsyncTask<Void, Void, String[]> {

    private static final String TAG = CustomerSupportEmailTask.class.getSimpleName();

    /**
     * Positions in the array built by doInBackground; they must follow the order of that array
     * literal.
     */
    private static final int INDEX_SUBJECT = 0;
    private static final int INDEX_BODY = 1;
    private static final int INDEX_TO = 2;

    private final Screen screen;
    private final WeakReference<Fragment> fragmentRef;
    /**
     * Optional source of IMEIs; when absent or when it returns null, the stored device records are
     * used.
     */
    private EmailFormatter formatter;

    public CustomerSupportEmailTask(Fragment parent, Screen screen) {
        fragmentRef = new WeakReference<>(parent);
        this.screen = screen;
    }

    public CustomerSupportEmailTask withFormatter(EmailFormatter formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    protected String[] doInBackground(Void... voids) {
        String[] content;

        // The fragment may already have been collected while the task waited to run.
        Fragment parent = fragmentRef.get();

        if (parent == null) {
            Log.v(TAG, TAG + " no longer active, abandoning " + TAG);
            content = null;
        } else {

            Context context = parent.getContext();
            ProviderCompartment provider = App.getDataManager().withContext(context);

            StringBuilder deviceBuilder = new StringBuilder();
            String[] deviceNames = null;

            if (formatter != null) {
                deviceNames = formatter.getIMEIs(context);
            }

            // Any non-null array from the formatter is used, even an empty one; only null falls
            // back to the stored device records.
            if (deviceNames == null) {
                List<Mojio> devices = provider.query(ContentUri.forEntity(Mojio.class),
                        Mojio.class).list();
                deviceNames = new String[devices.size()];

                for (int i = 0; i < devices.size(); i++) {
                    Mojio device = devices.get(i);
                    deviceNames[i] = device.getIMEI();
                }
            }

            // Joins the IMEIs with ", " and no trailing separator, e.g. ["A","B"] becomes "A, B".
            for (int i = 0; i < deviceNames.length; i++) {
                deviceBuilder.append(deviceNames[i]);
                if (i < deviceNames.length - 1) {
                    deviceBuilder.append(", ");
                }
            }

            // A placeholder is kept when there is no primary user, no stored user, or no default
            // email.
            String userEmail = context.getString(R.string.customer_support_email_account_empty);

            String primaryUserId = Preference.PRIMARY_USER.getValue(context);
            if (!TextUtils.isEmpty(primaryUserId)) {
                User user = provider.get(new ContentUri(User.class).id(primaryUserId).toUri(),
                        User.class);
                if (user != null) {
                    String defaultEmail = UserUtils.getDefaultEmail(user);
                    if (defaultEmail != null) {
                        userEmail = defaultEmail;
                    }
                }
            }

            String imeis;
            // An empty join (no devices) is replaced with a placeholder string.
            if (deviceBuilder.length() > 0) {
                imeis = deviceBuilder.toString();
            } else {
                imeis = context.getString(R.string.customer_support_email_imei_empty);
            }

            // Without a screen, the key falls back to the same placeholder used for missing IMEIs.
            String screenKey = screen != null ? screen.getKey()
                    : context.getString(R.string.customer_support_email_imei_empty);

            content = new String[]{
                    context.getString(R.string.customer_support_email_subject,
                            DeviceUtils.getAppVersion(context)),
                    context.getString(R.string.customer_support_email_body, userEmail, imeis,
                            screenKey),
                    context.getString(R.string.customer_support_contact)
            };
        }

        return content;
    }

    @Override
    protected void onPostExecute(String[] email) {
        super.onPostExecute(email);

        Fragment parent = fragmentRef.get();

        // Starts the email activity only while the fragment is resumed; otherwise the result is
        // dropped.
        if (parent != null && parent.isResumed()) {
            Intent emailIntent = SocialUtils
                    .newEmailIntent(email[INDEX_SUBJECT], email[INDEX_BODY], email[INDEX_TO]);
            parent.startActivity(emailIntent);
        } else {
            Log.v(TAG, "Parent no longer active, abandoning " + getClass().getSimpleName());
        }
    }

    public interface EmailFormatter {
        String[] getIMEIs(Context context);
    }
}
