/*
 * Shows the release notes of one WhatsNew entry passed in the starting intent. On create it
 * inflates the entry's content layout into a container and fills the title and heading. It also
 * stores the current app version in the WHATS_NEW_VERSION preference. The continue button tracks a
 * click event and finishes, and the screen view is tracked on every pause.
 */
package io.moj.mobile.android.motion.ui.splash.whats_new;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.ui.BaseActivity;
import io.moj.mobile.android.motion.util.DeviceUtils;

public class WhatsNewActivity extends BaseActivity implements View.OnClickListener {
    private static final String EXTRA_WHATS_NEW = "EXTRA_WHATS_NEW";

    public static Intent newIntent(Context context, WhatsNew data) {
        Intent intent = new Intent(context, WhatsNewActivity.class);
        // Enum constants are Serializable, so the entry travels as a serializable extra and is
        // read back with getSerializableExtra.
        intent.putExtra(EXTRA_WHATS_NEW, data);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);

        // Precondition: the activity is started through newIntent with a non-null entry, because
        // the result is used without a null check.
        WhatsNew whatsNew = (WhatsNew) getIntent().getSerializableExtra(EXTRA_WHATS_NEW);

        // Inflated with no parent, so the content root's layout_* attributes are not applied, and
        // addView gives it the container's default layout params.
        View contentView = LayoutInflater.from(this).inflate(whatsNew.getContentLayoutResId(), null, false);
        ((FrameLayout) findViewById(R.id.container_whats_new_content)).addView(contentView);

        ((TextView)findViewById(R.id.txt_title)).setText(whatsNew.getTitleStringResId());
        ((TextView)findViewById(R.id.txt_heading)).setText(whatsNew.getHeadingStringResId());

        findViewById(R.id.btn_continue).setOnClickListener(this);

        // Written on every create, including after recreation, as soon as the screen is built
        // rather than when the user continues.
        Preference.WHATS_NEW_VERSION.setValue(this, DeviceUtils.getAppVersion(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tracked on pause, so one screen view is counted each time the activity leaves the
        // foreground.
        Screen.WHATS_NEW.track(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_continue:
                Event.WHATS_NEW_CLICK_CONTINUE.track(this);
                finish();
                break;
        }
    }
}
