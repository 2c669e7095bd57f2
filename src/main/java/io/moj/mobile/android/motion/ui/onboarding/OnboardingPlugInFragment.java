/*
 * Shows the step where the user plugs the device in, serving both onboarding and adding a car,
 * with the isOnboarding flag choosing the toolbar Up button, the analytics screen and every
 * tracked event. newInstance packs the id and flag into arguments that onCreate reads back. One
 * click handler serves continue, help, close and the flashlight button. The flashlight path first
 * makes sure camera permission is held, then reaches onPermissionGranted either directly or
 * through onRequestPermissionsResult, and toggles a FlashHelper that exists only between onStart
 * and onStop.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.helper.FlashHelper;
import io.moj.mobile.android.motion.helper.FlashHelperFactory;
import io.moj.mobile.android.motion.util.BitmapUtils;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.FabUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.ToolbarUtils;

import java.util.Collections;
import java.util.Map;

public class OnboardingPlugInFragment extends OnboardingFragment implements
		View.OnClickListener {
	/**
	 * Tags the camera permission request so onRequestPermissionsResult can tell its result apart;
	 * any other code is passed to the superclass.
	 */
	private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 0;
	private static final String ARG_MOJIO_ID = "ARG_MOJIO_ID";
	private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
	private static final String TAG = OnboardingPlugInFragment.class.getSimpleName();

	private String mojioId;
	private boolean isOnboarding;
	private FlashHelper flashHelper;
	private FloatingActionButton flashlightButton;

	/**
	 * The keys written here are the ones onCreate reads, so a fragment given any other arguments
	 * gets a null id and a false flag.
	 */
	public static Bundle newArguments(@NonNull final String mojioId,
			final boolean isOnboarding) {
		Bundle bundle = new Bundle();

		bundle.putString(ARG_MOJIO_ID, mojioId);
		bundle.putBoolean(ARG_IS_ONBOARDING, isOnboarding);

		return bundle;
	}

	public static OnboardingPlugInFragment newInstance(
			@NonNull String mojioId, boolean isOnboarding) {
		Bundle args = newArguments(mojioId, isOnboarding);

		OnboardingPlugInFragment f = new OnboardingPlugInFragment();

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() is used without a null check, so the fragment must be created with
		// arguments, as newInstance does.
		mojioId = getArguments().getString(ARG_MOJIO_ID);
		isOnboarding = getArguments().getBoolean(ARG_IS_ONBOARDING);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_onboarding_plug_in,
				container, false);

		root.findViewById(R.id.btn_continue).setOnClickListener(this);
		root.findViewById(R.id.txt_help).setOnClickListener(this);

		// The Up button is shown only outside onboarding, since the flag is negated.
		ToolbarUtils
				.setupActionBar(getOnboardingActivity(), (Toolbar) root.findViewById(R.id.toolbar),
				!isOnboarding, R.string.onboarding_plug_in_title);

		flashlightButton = (FloatingActionButton) root.findViewById(R.id.fab_flashlight);

		PackageManager packageManager = getContext().getPackageManager();

		// Without a camera flash the button is hidden and its listener cleared, so no click can
		// reach the flash helper.
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flashlightButton.setVisibility(View.VISIBLE);
			flashlightButton.setOnClickListener(this);
		} else {
			flashlightButton.setVisibility(View.GONE);
			flashlightButton.setOnClickListener(null);
		}

		setHasOptionsMenu(true);
		
		ImageView obdImageView = (ImageView) root.findViewById(R.id.img_obd);

		// Resolves the theme's accent attribute to a resource id and then to a colour; the
		// single-entry map asks for Color.BLACK in the port image to be replaced by that colour.
		final TypedValue tv = new TypedValue();
		getContext().getTheme().resolveAttribute(R.attr.accentTwoColor, tv, true);
		int newColor = ContextCompat.getColor(getContext(), tv.resourceId);
		Map<Integer, Integer> colorMap = Collections.singletonMap(Color.BLACK, newColor);

		BitmapUtils.applyColorMap(obdImageView, colorMap);

		return root;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_close, menu);

		// The close item's action view forwards its taps to onClick.
		View actionView = menu.findItem(R.id.close).getActionView();

		actionView.setOnClickListener(this);

	}

	@Override
	public void onStart() {
		super.onStart();

		// The helper lives from onStart to onStop; onPause always runs before onStop, so the
		// helper still exists when onPause switches the flash off.
		flashHelper = FlashHelperFactory.create(getContext());
	}

	@Override
	public void onStop() {
		super.onStop();

		flashHelper.release();
		flashHelper = null;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Switches the torch off and clears the button's activated state whenever the screen
		// leaves the foreground, so the two stay in step when it returns.
		flashlightButton.setActivated(false);
		flashHelper.setFlashEnabled(false);
	}

	@Override
	public Screen getScreen() {
		return isOnboarding ? Screen.ONBOARDING_PLUG_IN : Screen.ADD_CAR_PLUG_IN;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_continue:
			trackEvent(isOnboarding ? Event.ONBOARDING_PLUGIN_TAP_CONTINUE : Event
					.ADD_CAR_PLUGIN_TAP_CONTINUE);
			getOnboardingActivity().onMojioPluggedIn(mojioId);
			break;
		case R.id.txt_help:
			trackEvent(isOnboarding ? Event.ONBOARDING_PLUGIN_TAP_FIND_OBD : Event
					.ADD_CAR_PLUGIN_TAP_FIND_OBD);
			getOnboardingActivity().onLocateObd();
			break;
		case R.id.fab_flashlight:
			// Without camera permission the request is forced and the toggle waits for the result;
			// with it, the flash toggles at once.
			String permission = Manifest.permission.CAMERA;
			if (!PermissionUtils.hasPermission(getContext(), permission)) {
				App.getPermissionManager().forceRequest(
						this, REQUEST_CODE_REQUEST_PERMISSIONS, permission);
			} else {
				onPermissionGranted();
			}
			
			break;
		case R.id.btn_close:
			
			trackEvent(isOnboarding ? Event.ONBOARDING_PLUGIN_TAP_CLOSE : Event
					.ADD_CAR_PLUGIN_TAP_CLOSE);
			
			getOnboardingActivity().onExit();
			break;

		default:
			// do nothing
			break;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_REQUEST_PERMISSIONS:
			// One permission is requested, so only the first result is checked; an empty array, as
			// from a cancelled request, leaves the flash untouched.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onPermissionGranted();
			}
			break;
		default:
			Log.d(TAG, "Got unexpected permission result: "
					+ requestCode);
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	private void onPermissionGranted() {
		// The state is read back after toggling, so the button's activated state matches what the
		// helper reports rather than the intended state.
		flashHelper.toggleFlashEnabled();
		flashlightButton.setActivated(flashHelper.isFlashEnabled());

		// Before API 23 the button's background is set through FabUtils from the flash state.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			FabUtils.setBackgroundPreMarshmallow(flashlightButton,
					flashHelper.isFlashEnabled(),
					ColorUtils.resolveAttributeToResource(getContext(), R.attr.selectorFlashLightActivated),
					R.color.cool_grey);
		}

		// Two flags pick one of four events; for example, adding a car with the flash now on
		// tracks ADD_CAR_PLUGIN_TAP_FLASHLIGHT_ON.
		trackEvent(flashHelper.isFlashEnabled() ?
				(isOnboarding ?
						Event.ONBOARDING_PLUGIN_TAP_FLASHLIGHT_ON :
						Event.ADD_CAR_PLUGIN_TAP_FLASHLIGHT_ON) :
				(isOnboarding ?
						Event.ONBOARDING_PLUGIN_TAP_FLASHLIGHT_OFF :
						Event.ADD_CAR_PLUGIN_TAP_FLASHLIGHT_OFF));
	}
}
