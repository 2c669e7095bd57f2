/*
 * Hosts one car-status help fragment, chosen by the caller through intent extras. Each public
 * factory names a fragment class and, for the current battery help, its arguments. newIntent packs
 * the class name and the bundle into extras. onCreate instantiates that class by name into the
 * content container, under a toolbar with an up button.
 */
package io.moj.mobile.android.motion.ui.car_status.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.util.ToolbarUtils;

public class CarStatusHelpActivity extends AuthenticatedActivity {

    private static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";
    private static final String EXTRA_FRAGMENT_ARGS = "EXTRA_FRAGMENT_ARGS";

    public static Intent newIssuesHelpIntent(Context context) {
        return newIntent(context, IssuesHelpFragment.class, null);
    }

    public static Intent newNoticesHelpIntent(Context context) {
        return newIntent(context, NoticesHelpFragment.class, null);
    }

    public static Intent newCurrentBatteryHelpIntent(Context context, boolean showChart) {

        return newIntent(context, CurrentBatteryHelpFragment.class,
                CurrentBatteryHelpFragment.newArguments(showChart));
    }

    public static Intent newBatteryTrendHelpIntent(Context context) {
        return newIntent(context, BatteryTrendHelpFragment.class, null);
    }

    /**
     * args may be null, as in three of the four factories; the fragment is then instantiated with
     * null arguments.
     */
    private static Intent newIntent(Context context,
            Class<? extends Fragment> fragmentClass, Bundle args) {

        Intent intent = new Intent(context, CarStatusHelpActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, fragmentClass.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbar_clear);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar(this, toolbar, true, null);

        // The fragment is added only on a fresh start; after recreation the FragmentManager
        // restores the existing one, and adding another would put a duplicate in the container.
        if (savedInstanceState == null) {
            String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
            Bundle fragmentArgs = getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS);

            // Instantiation by name needs a public Fragment class with a public no-argument
            // constructor, which the battery help fragments here have through their implicit
            // constructors.
            Fragment fragment = Fragment.instantiate(this, fragmentName, fragmentArgs);

            addFragment(R.id.container_content, fragment, false, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's up button simply closes this screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
