/*
 * Lists every MojioEnvironment by name as single-choice items and preselects the one the current
 * client uses. Confirming switches the app to that environment and relaunches the splash screen.
 * selectedIndex links the two steps: onCreateDialog sets it from the current environment, item
 * taps in onClick update it, and the positive button reads it.
 */
package io.moj.mobile.android.motion.ui.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import io.moj.java.sdk.Environment;
import io.moj.java.sdk.MojioEnvironment;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.model.BrandedMojioEnvironment;
import io.moj.mobile.android.motion.ui.BaseDialogFragment;
import io.moj.mobile.android.motion.ui.splash.SplashActivity;
import io.moj.mobile.android.motion.util.IntentUtils;

public class EnvironmentSwitchDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = EnvironmentSwitchDialogFragment.class.getSimpleName();
    /**
     * Indexes MojioEnvironment.values(), in the same order as the rows of the choice list.
     */
    private int selectedIndex;


    public EnvironmentSwitchDialogFragment() {

    }


    public static EnvironmentSwitchDialogFragment newInstance() {
        return new EnvironmentSwitchDialogFragment();
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.cancel,
                                                                                                     null)
                                                                                  .setPositiveButton(R.string.env_switch_dialog_button_positive,
                                                                                                     this)
                                                                                  .setCancelable(false);

        Environment selectedEnvironment = App.getMojioClient().getEnvironment();
        ArrayAdapter<String> choiceAdapter = new ArrayAdapter<>(getActivity(),
                                                                android.R.layout.select_dialog_singlechoice);

        MojioEnvironment[] environments = MojioEnvironment.values();

        for (int i = 0; i < environments.length; i++) {
            choiceAdapter.add(environments[i].name());
            // If the current environment is not a BrandedMojioEnvironment or matches no value,
            // selectedIndex keeps its default of 0, so the first environment is preselected.
            if (selectedEnvironment != null && selectedEnvironment instanceof BrandedMojioEnvironment) {
                MojioEnvironment mojioEnvironment = ((BrandedMojioEnvironment) selectedEnvironment).getMojioEnvironment();
                if (environments[i].equals(mojioEnvironment)) {
                    selectedIndex = i;
                }
            }
        }

        // With the fragment not cancelable, back presses and outside taps do not dismiss it, so
        // only the buttons close it.
        setCancelable(false);
        // Passing this as the item listener sends each single-choice tap to onClick with the
        // tapped row's index.
        return builder.setSingleChoiceItems(choiceAdapter, selectedIndex, this).create();

    }


    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The stored index goes back through values(), whose order matches the list rows,
                // to wrap the chosen environment.
                App.setEnvironment(new BrandedMojioEnvironment(getContext(), MojioEnvironment.values()[selectedIndex]));
                final Intent intent = SplashActivity.newIntent(getContext());
                // The splash screen is started with the flags IntentUtils adds, after the new
                // environment has been set on App.
                startActivity(IntentUtils.addClearBackstackFlags(intent));
                break;
            default:
                // Button constants are negative and item taps report their row index, so only list
                // taps change the selection; the negative button has no listener and just
                // dismisses.
                if (which >= 0) {
                    selectedIndex = which;
                }
                break;
        }
    }


    /**
     * Return the appropriate screen for this fragment.
     *
     * @return Appropriate to {@link Screen#ENVIRONMENT_SWITCH_DIALOG}
     */
    @Override
    public Screen getScreen() {
        return Screen.ENVIRONMENT_SWITCH_DIALOG;
    }
}
