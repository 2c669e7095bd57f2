/*
 * One page of the landing carousel, built from a layout resource id and a position passed as
 * arguments. Only the page at position 2 changes after inflation: its issues_layout is shown or
 * hidden according to the show_issues_word boolean resource.
 */
package io.moj.mobile.android.motion.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;

public class LandingPagerFragment extends Fragment {

    private static final String ARG_LAYOUT_RES_ID = "ARG_LAYOUT_RES_ID";
    private static final String ARG_LAYOUT_NUMBER = "ARG_LAYOUT_NUMBER";

    /**
     * Both values go into the arguments bundle so the page can be rebuilt after recreation;
     * onCreateView expects both keys to be present.
     */
    public static LandingPagerFragment newInstance(int layoutResId, int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        args.putInt(ARG_LAYOUT_NUMBER, position);

        LandingPagerFragment f = new LandingPagerFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        int layout = getArguments().getInt(ARG_LAYOUT_RES_ID);
        int layoutNumber = getArguments().getInt(ARG_LAYOUT_NUMBER);

        View view = inflater.inflate(layout, container, false);

        // Position 2 shows issues_layout when show_issues_word is true and otherwise hides it with
        // INVISIBLE, which keeps its space in the layout; every other position is left as
        // inflated.
        if (layoutNumber == 2 && getContext().getResources().getBoolean(R.bool.show_issues_word)) {
            view.findViewById(R.id.issues_layout).setVisibility(View.VISIBLE);
        } else if (layoutNumber == 2) {
            view.findViewById(R.id.issues_layout).setVisibility(View.INVISIBLE);
        }

        return view;
    }

}
