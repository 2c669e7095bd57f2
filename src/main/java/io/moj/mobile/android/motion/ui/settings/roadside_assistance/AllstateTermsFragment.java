/*
 * Configures the shared terms screen for the roadside-assistance terms. newArguments reads the
 * terms URL from a string resource and passes it, with the caller's subtitle and a false flag, to
 * TermsFragment.newArguments, and newInstance attaches those arguments. The overrides switch off
 * the accept and decline alerts and supply this screen's analytics tag and decline text.
 */
package io.moj.mobile.android.motion.ui.settings.roadside_assistance;

import android.content.Context;
import android.os.Bundle;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.shared.TermsFragment;

public class AllstateTermsFragment extends TermsFragment {

  public static Bundle newArguments(Context context, String subtitle) {
    String tosUrl = context.getString(R.string.allstate_roadside_terms_url);
    return TermsFragment.newArguments(tosUrl, subtitle, false);
  }

  public static AllstateTermsFragment newInstance(Context context, String subtitle) {
    AllstateTermsFragment f = new AllstateTermsFragment();
    f.setArguments(newArguments(context, subtitle));
    return f;
  }

  @Override public boolean showAlertOnAccept() {
    return false;
  }

  @Override public boolean showAlertOnDecline() {
    return false;
  }

  @Override public Screen getScreen() {
    return Screen.SETTINGS_ROADSIDE_ASSISTANCE_TOS;
  }

  @Override protected int getDeclineStringId() {
    return R.string.tos_allstate_decline;
  }
}
