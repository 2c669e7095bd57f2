/*
 * Shows the roadside-assistance settings screen in one of two states. If the terms were accepted,
 * either through the argument or through the stored setting the loader reads, enableAllstate shows
 * the call button and hides the terms description and checkbox container. Otherwise a checkbox
 * with linked legal text is shown. Tapping it opens the terms activity, and onActivityResult
 * updates the screen and saves the choice through StorageHelper.updateAllstateSetting. The call
 * button checks the CALL_PHONE permission and requests it when missing, then dials only on devices
 * with telephony. The view fields are set in onCreateView, and the loader, the click handlers and
 * the result handlers all rely on them.
 */
package io.moj.mobile.android.motion.ui.settings.roadside_assistance;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.NoUnderlineURLSpan;
import io.moj.mobile.android.motion.ui.shared.TermsActivity;

public class SettingsRoadsideAssistanceFragment extends SettingsFragment implements View.OnClickListener {

  private static final String TAG = SettingsRoadsideAssistanceFragment.class.getSimpleName();

  /**
   * Dial URI passed with ACTION_CALL in callAllState.
   */
  private static final String ALLSTATE_PHONE_NUMBER = "tel:18667464821";
  private static final String ARG_TOS_ACCEPTED = "ARG_TOS_ACCEPTED";

  private static final int LOADER_ID_ALLSTATE_TOS = 0;
  private static final int REQUEST_CODE_TOS = 1;
  /**
   * Matched only in onRequestPermissionsResult. It shares the value 0 with the loader id, but
   * loader ids and request codes are separate namespaces.
   */
  private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 0;

  private TextView descriptionTextView;
  /**
   * Assigned only in the not-yet-accepted branch of onCreateView.
   */
  private CheckBox termsCheckbox;
  private View root;

  public static Bundle newArguments(boolean tosAccepted) {
    Bundle bundle = new Bundle();
    bundle.putBoolean(ARG_TOS_ACCEPTED, tosAccepted);
    return bundle;
  }

  public static SettingsRoadsideAssistanceFragment newInstance(boolean tosAccepted) {
    SettingsRoadsideAssistanceFragment f = new SettingsRoadsideAssistanceFragment();
    f.setArguments(newArguments(tosAccepted));
    return f;
  }

  /**
   * Loads the stored Storage entity under a fixed key. If StorageHelper reports the setting as
   * accepted, the accepted state is shown, so a stored acceptance overrides a false argument. This
   * callback never switches back to the unaccepted state.
   */
  private final LoaderManager.LoaderCallbacks<Storage> allstateSettingLoaderCallback =
      new LoaderManager.LoaderCallbacks<Storage>() {

        @Override public Loader<Storage> onCreateLoader(int id, Bundle args) {
          return new EntityLoader<>(getContext(), Storage.class, "Motion.TMUS.AllState.1");
        }

        @Override public void onLoadFinished(Loader<Storage> loader, Storage data) {
          StorageHelper helper = new StorageHelper(getContext(), App.getMojioClient(), App.getGson());
          if (data != null && helper.parseAllstateSetting(data)) {
            enableAllstate();
          }
        }

        @Override public void onLoaderReset(Loader<Storage> loader) {

        }
      };


  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.fragment_settings_roadside_assistance, container, false);
    descriptionTextView = (TextView) root.findViewById(R.id.txt_description);

    // A missing argument counts as not accepted.
    boolean tosAccepted = getArguments().getBoolean(ARG_TOS_ACCEPTED, false);

    if (tosAccepted) {
      enableAllstate();
      descriptionTextView.setText(R.string.roadside_assistance_help_description);
    }
    else {

      TextView legalCheckboxTextView = (TextView) root.findViewById(R.id.txt_tos);
      // Html.fromHtml returns a Spanned, and wrapping it in a Spannable lets
      // NoUnderlineURLSpan.link attach a clickable span to it.
      Spannable legalCheckboxText =
          Spannable.Factory.getInstance().newSpannable(Html.fromHtml(getString(R.string.roadside_assistance_legal_footer)));
      termsCheckbox = (CheckBox) root.findViewById(R.id.check_tos);
      // A tap goes to the default branch of onClick, which opens the terms activity. The checked
      // state is then overwritten from that activity's result.
      termsCheckbox.setOnClickListener(this);
      descriptionTextView.setText(R.string.roadside_assistance_help_description_pre_acceptance);

      try {
        String tosLinkedText = getString(R.string.sign_up_legal_check_tos_linked);
        // Looks for the localized link phrase inside the footer text and makes it clickable with
        // this fragment as the click listener. A null result means the phrase was not found, for
        // example when a translation words it differently.
        NoUnderlineURLSpan tosCheckboxSpan =
            NoUnderlineURLSpan.link(legalCheckboxText, tosLinkedText, this);
        // The text is set before the null check, so the footer still appears, unlinked, when
        // linking fails. The failure is only logged.
        legalCheckboxTextView.setText(legalCheckboxText);
        legalCheckboxTextView.setMovementMethod(LinkMovementMethod.getInstance());
        if (tosCheckboxSpan == null) {
          throw new IllegalStateException("Could not link '" + tosLinkedText + "'");
        }
      }
      catch (IllegalStateException exception) {
        Log.e(TAG, "Could not link legal text in checkbox - this is likely due to a missing translation", exception);
      }
    }
    return root;
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The loader starts after onCreateView, because onLoadFinished may call enableAllstate, which
    // needs root.
    getLoaderManager().initLoader(LOADER_ID_ALLSTATE_TOS, null, allstateSettingLoaderCallback);
  }

  @Override public Screen getScreen() {
    return Screen.SETTINGS_ROADSIDE_ASSISTANCE;
  }

  @Override public int getTitleResId() {
    return R.string.roadside_assistance_title;
  }

  /**
   * Only the call button has its own case. Any other view routed here, meaning the checkbox or the
   * linked span, opens the terms activity.
   */
  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_call_allstate:
        if (hasCallPhonePermissions()) {
          callAllState();
        }
        else {
          requestPermissions(new String[] { android.Manifest.permission.CALL_PHONE
          }, REQUEST_CODE_REQUEST_PERMISSIONS);
        }

        break;
      default:
        trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS);
        startActivityForResult(TermsActivity.newIntentForAllstate(getContext()), REQUEST_CODE_TOS);
    }
  }

  /**
   * RESULT_OK means the terms were accepted. Any other code, including a plain back-out, is
   * treated as a decline. Both outcomes are tracked, shown and saved.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    StorageHelper helper = new StorageHelper(getContext(), App.getMojioClient(), App.getGson());
    if (resultCode == Activity.RESULT_OK) {
      trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS_ACCEPTED);
      termsCheckbox.setChecked(true);
      descriptionTextView.setText(R.string.roadside_assistance_help_description);
      enableAllstate();
      helper.updateAllstateSetting(true);
    }
    else {
      trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS_DECLINED);
      termsCheckbox.setChecked(false);
      descriptionTextView.setText(R.string.roadside_assistance_help_description_pre_acceptance);
      helper.updateAllstateSetting(false);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                   @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_REQUEST_PERMISSIONS:
        // The call goes ahead only if the permission is now granted. A denial leaves the screen as
        // it was.
        if (hasCallPhonePermissions()) {
          callAllState();
        }
        break;
      default:
        Log.d(TAG, "Got unexpected permission result: " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Can run more than once without harm: from the argument, from the loader and from an accepted
   * result. Each run only rebinds the listener and sets visibilities.
   */
  private void enableAllstate() {
    Button callButton = (Button) root.findViewById(R.id.btn_call_allstate);
    callButton.setOnClickListener(this);
    callButton.setVisibility(View.VISIBLE);
    root.findViewById(R.id.txt_agree_tos_description).setVisibility(View.GONE);
    root.findViewById(R.id.container_tos_check).setVisibility(View.GONE);
  }

  private void callAllState() {
    // Devices without telephony get a toast instead, and the call event is not tracked.
    if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_CALL_NOW);
      Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(ALLSTATE_PHONE_NUMBER));
      startActivity(intent);
    }
    else {
      Toast.makeText(getContext(), R.string.error_hardware_not_available_on_device, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Uses getActivity(), so this only works while the fragment is attached.
   */
  private boolean hasCallPhonePermissions() {
    return (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) ==
        PackageManager.PERMISSION_GRANTED);
  }
}
