/*
 * Shows the connection-failure screen, with its image and instruction text chosen by whether the
 * failure happened at step 1 or step 2. A third instruction appears only at step 1 and only when
 * the flavour manager's device check passes. Retry sends the user back to the started screen
 * through ConnectionActivity. The remove-car button, the close action and the back key all open
 * the activity's discard dialog. Contacting support first needs either CustomerSupportUtils'
 * go-ahead or a granted CALL_PHONE permission. EmailFormatter adds the device IMEI from the local
 * Mojio record to the support email.
 */
package io.moj.mobile.android.motion.ui.connection;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.model.Mojio;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.ui.shared.CustomerSupportEmailTask;
import io.moj.mobile.android.motion.util.CustomerSupportUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.ToolbarUtils;

/**
 * <ul>
 * <li>Onboarding, ADD_CAR_CONNECTION_FAILED</li>
 * <li>Add Car, ADD_CAR_CONNECTION_FAILED</li>
 * </ul>
 */
public class ConnectionFailedFragment extends ConnectionFragment implements View.OnClickListener {

    /**
     * The permission request uses this code, and onRequestPermissionsResult matches it to continue
     * contacting support.
     */
    private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 0;
    private static final String ARG_MOJIO_ID = "ARG_MOJIO_ID";
    private static final String ARG_ONBOARDING = "ARG_ONBOARDING";
    private static final String ARG_IS_STEP1 = "ARG_IS_STEP1";


    private boolean isOnboarding;
    private String mojioId;
    private boolean isStep1;

    /**
     * The values travel in the arguments bundle, so they survive when the system recreates the
     * fragment.
     */
    public static ConnectionFailedFragment newInstance(String mojioId, boolean isOnboarding, boolean isStep1) {

        Bundle args = new Bundle();
        args.putString(ARG_MOJIO_ID, mojioId);
        args.putBoolean(ARG_ONBOARDING, isOnboarding);
        args.putBoolean(ARG_IS_STEP1, isStep1);

        ConnectionFailedFragment fragment = new ConnectionFailedFragment();
        fragment.setArguments(args);


        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was built through newInstance, which always sets the arguments.
        mojioId = getArguments().getString(ARG_MOJIO_ID);
        isOnboarding = getArguments().getBoolean(ARG_ONBOARDING);
        isStep1 = getArguments().getBoolean(ARG_IS_STEP1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // At step 1 the screen shows the device image and the step 1 and 2 texts; otherwise the
        // vehicle image and the step 4 and 5 texts.
        View root = inflater.inflate(R.layout.fragment_onboarding_connection_failed, container, false);
        ((ImageView) root.findViewById(R.id.img_connection_failed_image))
            .setImageResource(isStep1 ? R.drawable.ic_img_connection_failed_device : R.drawable.ic_img_connection_failed_vehicle);
        ((TextView) root.findViewById(R.id.txt_connection_failed_title))
            .setText(isStep1 ? R.string.onboarding_connection_failed_header : R.string.onboarding_connection_failed_header_step2);
        ((TextView) root.findViewById(R.id.txt_connection_failed_step1))
            .setText(isStep1 ? R.string.onboarding_connection_failed_step_1_details : R.string.onboarding_connection_failed_step_4_details);
        ((TextView) root.findViewById(R.id.txt_connection_failed_step2))
            .setText(isStep1 ? R.string.onboarding_connection_failed_step_2_details : R.string.onboarding_connection_failed_step_5_details);

        if (App.getFlavourManager().isZTEDevice() &&  isStep1) {
            root.findViewById(R.id.container_connection_failed_step3).setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.txt_connection_failed_step3)).setText(R.string.onboarding_connection_failed_step_3_details);
        } else {
            root.findViewById(R.id.container_connection_failed_step3).setVisibility(View.GONE);
        }

        root.findViewById(R.id.btn_retry).setOnClickListener(this);
        root.findViewById(R.id.txt_contact_cs).setOnClickListener(this);
        View removeCarButton = root.findViewById(R.id.btn_remove_car);
        // The remove button is forced visible and sends its clicks to onClick, which treats it
        // like close.
        removeCarButton.setVisibility(View.VISIBLE);
        removeCarButton.setOnClickListener(this);

        setupActionBar(root);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_close, menu);
        // The close item's action view uses this fragment as its listener. The click only reaches
        // onExit if that view's id is R.id.btn_close.
        View actionView = menu.findItem(R.id.close).getActionView();
        actionView.setOnClickListener(this);
    }

    @Override
    public Screen getScreen() {
        return isOnboarding ? Screen.ONBOARDING_CONNECTION_FAILED : Screen.ADD_CAR_CONNECTION_FAILED;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_contact_cs:
                // When support cannot be reached yet, CALL_PHONE is requested and the contact
                // continues in onRequestPermissionsResult.
                if (CustomerSupportUtils.canProceedToContactSupport(getContext())) {
                    CustomerSupportUtils.contactSupport(this, new EmailFormatter(mojioId), getScreen());
                } else {
                    requestPermissions(new String[] { Manifest.permission.CALL_PHONE },
                        REQUEST_CODE_REQUEST_PERMISSIONS);
                }
                break;

            case R.id.btn_remove_car:
            case R.id.btn_close:
                getConnectionActivity().onExit();
                break;

            case R.id.btn_retry:
                trackEvent(isOnboarding
                    ? Event.ONBOARDING_CONNECTING_TAP_TRY_AGAIN
                    : Event.ADD_CAR_CONNECTING_TAP_TRY_AGAIN);
                getConnectionActivity().onRetryConnection();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes the back key, so back on this screen opens the discard dialog instead of
        // finishing the activity.
        getConnectionActivity().onExit();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSIONS:
                // The result is taken from the current permission state rather than grantResults.
                // If the permission was denied, nothing happens.
                if (PermissionUtils.hasPermission(getContext(), Manifest.permission.CALL_PHONE)) {
                    CustomerSupportUtils.contactSupport(this, new EmailFormatter(mojioId), getScreen());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void setupActionBar(View root) {
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        // Outside onboarding the bar is hidden, although the options menu is still enabled.
        ActionBar bar = ToolbarUtils.setupActionBar((AppCompatActivity) getActivity(), toolbar, false, null);
        setHasOptionsMenu(true);

        if (!isOnboarding) {
            bar.hide();
        }
    }

    /**
     * Supplies the IMEI of the failed device for the support email.
     */
    private static class EmailFormatter implements CustomerSupportEmailTask.EmailFormatter {

        private String mojioId;

        EmailFormatter(String mojioId) {
            this.mojioId = mojioId;
        }

        @Override
        public String[] getIMEIs(Context context) {
            Mojio mojio = App.getDataManager().withContext(context)
                .query(new ContentUri(Mojio.class)
                    .id(mojioId)
                    .toUri(), Mojio.class)
                .get();

            // Returns an empty array when no local record exists for the id.
            return mojio == null ? new String[0] : new String[] { mojio.getIMEI() };
        }
    }
}
