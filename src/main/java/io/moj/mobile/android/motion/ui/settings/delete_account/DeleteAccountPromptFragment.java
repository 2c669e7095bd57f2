/*
 * First screen of account deletion: shows a description and a delete button that passes control to
 * the hosting settings activity's confirm handler. It has no state of its own and makes no network
 * calls.
 */
package io.moj.mobile.android.motion.ui.settings.delete_account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;

public class DeleteAccountPromptFragment extends SettingsFragment implements View.OnClickListener{


    public static DeleteAccountPromptFragment newInstance() {
        Bundle args = new Bundle();

        DeleteAccountPromptFragment fragment = new DeleteAccountPromptFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_settings_account_delete_prompt, container, false);
        final TextView descriptionTextView = (TextView) root.findViewById(R.id.txt_description);
        final Button deleteButton = (Button) root.findViewById(R.id.btn_delete);

        // The description text is set in code instead of coming from the layout.
        descriptionTextView.setText(R.string.settings_account_delete_prompt_api);

        // The button is made visible and labelled here, so the layout's own visibility and label
        // do not matter.
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setText(R.string.settings_account_delete_button_delete);
        deleteButton.setOnClickListener(this);

        return root;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_account_delete_screen_title;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_delete:
                // Hands the next step to the hosting settings activity.
                getSettingsActivity().onConfirmDeleteAccountSelected();
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return null;
    }

}
