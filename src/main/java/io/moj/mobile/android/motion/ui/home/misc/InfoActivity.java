/*
 * ToolbarActivity's onCreate builds the toolbar using getToolbarTitle. This class then adds
 * InfoFragment on first creation only, and the toolbar's up arrow simply finishes the activity.
 */
package io.moj.mobile.android.motion.ui.home.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.ToolbarActivity;

/**
 * Hosts InfoFragment under a toolbar titled from nav_info.
 */
public class InfoActivity extends ToolbarActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, InfoActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            addFragment(R.id.container_content, InfoFragment.newInstance(), false, false);
        }
    }

    @Override
    public String getToolbarTitle() {
        // Called from ToolbarActivity.onCreate, before the rest of this class's onCreate runs.
        return getString(R.string.nav_info);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing returns to whichever activity lies below instead of starting a parent.
                // Returning true stops further handling of the item.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
