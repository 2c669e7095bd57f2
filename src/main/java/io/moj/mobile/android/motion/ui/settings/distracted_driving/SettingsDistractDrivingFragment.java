package io.moj.mobile.android.motion.ui.settings.distracted_driving;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.values.StorageEntry;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.DataSyncStateMachine;
import io.moj.mobile.android.motion.util.DeviceUtils;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for Settings > Distracted Driving
 */
public class SettingsDistractDrivingFragment extends SettingsFragment implements
		SettingsDistractedDrivingPresenter.OnDistractDrivingSettingChangedListener {

	private static final String TAG = SettingsDistractDrivingFragment.class.getSimpleName();

	public static Bundle newArguments() {
		// The fragment takes no arguments.
		return null;
	}

	public static SettingsDistractDrivingFragment newInstance() {
		SettingsDistractDrivingFragment fragment = new SettingsDistractDrivingFragment();
		fragment.setArguments(newArguments());
		return fragment;
	}

	/**
	 * The TypeToken keeps the generic Map<String, Boolean> type so Gson can build a typed map
	 * despite erasure.
	 */
	private static final Type DND_SETTINGS_TYPE_TOKEN = new TypeToken<Map<String, Boolean>>() {
	}.getType();

	/* State keys */
	private static final String EXTRA_REQUESTING_PERMISSION = "EXTRA_REQUESTING_PERMISSION";
	private static final String EXTRA_UPDATING_PERMISSION = "EXTRA_UPDATING_PERMISSION";
	private static final String EXTRA_UPDATING_DND_PERMISSION = "EXTRA_UPDATING_DND_PERMISSION";

	/* Loader ids */
	private static final int LOADER_ID_VEHICLES = 0;
	private static final int LOADER_ID_DND_SETTINGS = 1;

	/* Activity reuqest codes */
	private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 0;
	private static final int REQUEST_CODE_LOCATION_DISABLED = 1;
	private static final int REQUEST_CODE_LOCATION_PERMISSION_DISABLED = 2;
	private static final int REQUEST_CODE_DND_PERMISSION_REQUIRED = 3;

	/* Dialog tags */
	private static final String TAG_LOCATIONS_DISABLED_DIALOG = "TAG_LOCATIONS_DISABLED_DIALOG";
	private static final String TAG_LOCATIONS_PERMISSIONS_DISABLED_DIALOG = "TAG_LOCATIONS_PERMISSIONS_DISABLED_DIALOG";
	private static final String TAG_DND_REQUIRED_DIALOG = "TAG_DND_REQUIRED_DIALOG";

	/* Required members */
	private SettingsDistractedDrivingPresenter presenter;
	private StorageHelper storageHelper;
	private List<Vehicle> vehicleList;

	/**
	 * Loader callback for getting the list of vehicles that the user owns
	 * from the local database
	 */
	private final LoaderManager.LoaderCallbacks<List<Vehicle>> vehicleLoaderCallbacks =
			new LoaderManager.LoaderCallbacks<List<Vehicle>>() {
				@Override
				public Loader<List<Vehicle>> onCreateLoader(int id, Bundle args) {
					return new ListLoader<>(getContext(), Vehicle.class);
				}

				@Override
				public void onLoadFinished(Loader<List<Vehicle>> loader, List<Vehicle> data) {
					// A non-null vehicleList is one of the conditions updateRefreshingStatus waits
					// on.
					vehicleList = data;
					presenter.setVehicles(vehicleList);
					updateRefreshingStatus();
				}

				@Override
				public void onLoaderReset(Loader<List<Vehicle>> loader) {

				}
			};

	/**
	 * Loader callback for getting the list of Do Not Disturb settings
	 * for each vehicle that the user owns
	 */
	private final LoaderManager.LoaderCallbacks<Storage> dndSettingsLoaderCallbacks =
			new LoaderManager.LoaderCallbacks<Storage>() {
				@Override
				public Loader<Storage> onCreateLoader(int id, Bundle args) {
					return new EntityLoader<>(
							getContext(),
							Storage.class,
							"MOTION_DND_SETTINGS_MAP"
					);
				}

				@Override
				public void onLoadFinished(Loader<Storage> loader, Storage data) {
					Map<String, Boolean> dndSettings;

					try {
						// A missing row or an empty value is treated the same as corrupt JSON: an
						// empty map.
						if (data != null && !TextUtils.isEmpty(data.getValue())) {
							dndSettings = App.getGson().fromJson(data.getValue(), DND_SETTINGS_TYPE_TOKEN);
						} else {
							dndSettings = Collections.emptyMap();
						}
					} catch (JsonSyntaxException e) {
						// data is corrupted in the local database, so treat it as empty
						dndSettings = Collections.emptyMap();
					}

					// An empty map tells the state machine that nothing was found locally.
					dndSettingsSyncStateMachine.loadedFromDatabase(!dndSettings.isEmpty());

					onGetDndSettingsSuccess(dndSettings);
					updateRefreshingStatus();
				}

				@Override
				public void onLoaderReset(Loader<Storage> loader) { }
			};

	/* State maintained in the fragment */
	private DataSyncStateMachine dndSettingsSyncStateMachine = new DataSyncStateMachine();
	private boolean isRequestingLocationPermission = false;
	private boolean isUpdatingAppPermission = false;
	private boolean isUpdatingDndPermission = false;

	/* Lifecycle methods */

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The pending-request flags are restored here, so the follow-up in onResume still runs
			// if the fragment was recreated while the user was in a permission or settings screen.
			isUpdatingAppPermission = savedInstanceState.getBoolean(EXTRA_UPDATING_PERMISSION, false);
			isRequestingLocationPermission = savedInstanceState.getBoolean(EXTRA_REQUESTING_PERMISSION, false);
			isUpdatingDndPermission = savedInstanceState.getBoolean(EXTRA_UPDATING_DND_PERMISSION, false);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_settings_distracted_driving, container, false);

		presenter = new SettingsDistractedDrivingPresenter(root);
		presenter.setOnSettingChangedListener(this);
		// The spinner stays on until updateRefreshingStatus completes or the server request fails.
		presenter.setRefreshing(true);

		storageHelper = new StorageHelper(getContext(), App.getMojioClient(), App.getGson());

		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initialize loaders to load data into the UI
		getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, vehicleLoaderCallbacks);
		// initLoader reuses a loader that survived recreation, so cached data is delivered without
		// a reload. Loaders start before refresh() so local data can fill the UI while the server
		// call is pending.
		getLoaderManager().initLoader(LOADER_ID_DND_SETTINGS, null, dndSettingsLoaderCallbacks);

		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Check for any open dialogs and reattach a listener when view hierarchy is recreated
		Fragment locationsDisabledFragment = getFragmentManager().findFragmentByTag(TAG_LOCATIONS_DISABLED_DIALOG);
		if (locationsDisabledFragment != null && locationsDisabledFragment.isResumed()) {
			locationsDisabledFragment.setTargetFragment(this, REQUEST_CODE_LOCATION_DISABLED);
		}

		Fragment locationsPermissionsDisabledFragment =
				getFragmentManager().findFragmentByTag(TAG_LOCATIONS_PERMISSIONS_DISABLED_DIALOG);
		if (locationsPermissionsDisabledFragment != null && locationsPermissionsDisabledFragment.isResumed()) {
			locationsPermissionsDisabledFragment
					.setTargetFragment(this, REQUEST_CODE_LOCATION_PERMISSION_DISABLED);
		}

		Fragment locationsDndDisabledFragment = getFragmentManager().findFragmentByTag(TAG_DND_REQUIRED_DIALOG);
		if (locationsDndDisabledFragment != null && locationsDndDisabledFragment.isResumed()) {
			locationsDndDisabledFragment
					.setTargetFragment(this, REQUEST_CODE_DND_PERMISSION_REQUIRED);
		}

		/**
		 * All of the requests below are based on Android permissions. Certain situations require multiple
		 * permissions to be requested at different times. When two permissions are involved, this `onResume`
		 * method is flexible to figure out what to request based on which request just returned.
		 */
		if (isRequestingLocationPermission) {
			isRequestingLocationPermission = false;
			// this was from the request to grant location permissions, now need to go request Do Not Disturb permission
			if (hasLocationPermissions() && !hasNotificationPolicySettingsPermissions()) {
				requestNotificationPolicySettingsPermission();
			// this was from the request to grant location permissions that is done so check to see if location services are disabled
			} else if (hasLocationPermissions() && !DeviceUtils.isLocationEnabled(getContext()) && isDndEnabledForAnyVehicle()) {
				// location permissions are now granted but location service is still disabled
				showLocationDisabledDialog();
			}

		} else if (isUpdatingDndPermission) {
			isUpdatingDndPermission = false;
			// This is the return from the DND access screen; the location dialog is shown only
			// when both permissions are now granted and some vehicle has DND on.
			if (hasLocationPermissions() && hasNotificationPolicySettingsPermissions() &&
					!DeviceUtils.isLocationEnabled(getContext()) && isDndEnabledForAnyVehicle()) {
				showLocationDisabledDialog();
			}

		} else if (isUpdatingAppPermission) {
			// this was a request to open application settings, close any open dialogs that are waiting for permission to change
			isUpdatingAppPermission = false;
			AlertDialogFragment permissionsDisabledDialog =
					(AlertDialogFragment) getFragmentManager().findFragmentByTag(TAG_LOCATIONS_PERMISSIONS_DISABLED_DIALOG);
			if (permissionsDisabledDialog != null) {
				permissionsDisabledDialog.dismiss();
			}

			// This is the return from app settings; a granted permission with location services
			// still off leads straight to the location dialog.
			if (hasLocationPermissions() && !DeviceUtils.isLocationEnabled(getContext())) {
				// user just granted location permissions but location service is still disabled
				showLocationDisabledDialog();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(EXTRA_REQUESTING_PERMISSION, isRequestingLocationPermission);
		outState.putBoolean(EXTRA_UPDATING_PERMISSION, isUpdatingAppPermission);
		outState.putBoolean(EXTRA_UPDATING_DND_PERMISSION, isUpdatingDndPermission);
	}

	/* Overriden methods */

	@Override
	public void onSettingToggled(String vehicleId, boolean enabled) {
		trackEvent(enabled ? Event.SETTINGS_DISTRACTED_DRIVING_TAP_ON : Event.SETTINGS_DISTRACTED_DRIVING_TAP_ON);
		updateDndSetting(vehicleId, enabled);

		// if this has toggled that a user turned on or off DND, check for permissions and prompt where necessary
		if (enabled) {
			if (!hasLocationPermissions()) {
				// When the permission is missing and neither rationale flag is set, the system
				// dialog would not appear. The explanation dialog instead offers a route to app
				// settings.
				if (hasLocationPermissionsBeenDeniedForever()) {
					showPermissionExplanationDialog();
				} else {
					requestLocationPermissions();
				}
			} else if (!hasNotificationPolicySettingsPermissions()) {
				requestNotificationPolicySettingsPermission();
			} else if (!DeviceUtils.isLocationEnabled(getContext())) {
				showLocationDisabledDialog();
			}
		}
	}

	/**
	 *
	 * @param requestCode dialog/activity that was spawned from this fragment
	 * @param resultCode -1 to proceed with whatever is based on this requestCode
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_LOCATION_PERMISSION_DISABLED:
				if (resultCode == Activity.RESULT_OK) {
					// Set before leaving for app settings so that onResume on return re-checks the
					// permissions and closes the waiting dialog.
					isUpdatingAppPermission = true;
					startActivity(PermissionUtils.getAppSettingsIntent(getContext()));
				}
				break;
			case REQUEST_CODE_LOCATION_DISABLED:
				if (resultCode == Activity.RESULT_OK) {
					// user would like to open the Location Settings in order to turn Location services on device on
					trackEvent(Event.SETTINGS_DISTRACTED_DRIVING_LOCATION_SERVICES_TAP_SETTINGS);
					Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(locationSettingsIntent);
				} else {
					trackEvent(Event.SETTINGS_DISTRACTED_DRIVING_LOCATION_SERVICES_TAP_CANCEL);
				}
				break;
			case REQUEST_CODE_DND_PERMISSION_REQUIRED:
				if (resultCode == Activity.RESULT_OK) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// Only set on API 24 (N) and above. Below that, an OK result does nothing
						// and no follow-up runs on resume.
						isUpdatingDndPermission = true;
						Intent notificationSettingsIntent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
						startActivity(notificationSettingsIntent);
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override
	public int getTitleResId() {
		return R.string.settings_distracted_driving_title;
	}

	@Override
	public Screen getScreen() {
		return Screen.SETTINGS_DISTRACTED_DRIVING;
	}

	@Override
	public void onCancelRequest() {
		super.onCancelRequest();
		
		// reload DND settings data from the database
		getLoaderManager().restartLoader(LOADER_ID_DND_SETTINGS, null, dndSettingsLoaderCallbacks);
	}

	/* Private methods */

	/**
	 * Check for all location permissions.
	 * @return true only if fine and coarse permissions are granted
	 */
	private boolean hasLocationPermissions() {
		boolean hasPermissions = true;
		String[] permissions = getLocationPermissions();
		for (String permission : permissions) {
			// With &=, every permission is checked and any single denial makes the result false.
			// For example, fine granted and coarse denied gives false.
			hasPermissions &= PermissionUtils.hasPermission(getContext(), permission);
		}

		return hasPermissions;
	}

	/**
	 *
	 * @return Returns `false` if the user is on a device that implements DND (Android version 24+) **and**
	 * if user has not explicitly granted DND permissions. Otherwise returns `true` for remaining cases.
	 */
	private boolean hasNotificationPolicySettingsPermissions() {
		Context context = getContext();
		if (context != null) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Returns true when there is no context, and always returns true below API 24 (N), so
			// older devices never see the DND permission prompt.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * User may have denied previous requests to enable permissions (when the fine and coarse permission has been denied).
	 * @return This returns true when uses used the checkbox "Don't ask again" and has prompted a permission
	 * request at least once (if the user has not seen a permissions request, then they have no record of
	 * being denied, so they are not declining forever).
	 */
	private boolean hasLocationPermissionsBeenDeniedForever() {
		// shouldShowRequestPermissionRationale returns false when the user checks "Don't ask again" or if
		// the user has not yet prompted the user for a permissions request (e.g. they never declined)
		return !hasLocationPermissions() &&
				!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
				!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/**
	 *
	 * @return list of location permissions that should be requested
	 */
	private String[] getLocationPermissions() {
		return new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};
	}

	/**
	 * Ask to grant location permissions that the Do Not Disturb feature requires.
	 */
	private void requestLocationPermissions() {
		// Set before the request so that onResume, which runs when the system permission dialog
		// closes, continues with the DND permission or the location services prompt.
		isRequestingLocationPermission = true;
		requestPermissions(getLocationPermissions(), REQUEST_CODE_REQUEST_PERMISSIONS);
	}

	/**
	 * Do Not DIsturb requires explicit permission to change app status.
	 */
	private void requestNotificationPolicySettingsPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			AlertDialogFragment notificationPolicyPermissionDialog =
					AlertDialogFragment.newInstance(
							getString(R.string.settings_distracted_driving_dnd_disabled_title),
							getString(R.string.settings_distracted_driving_dnd_disabled_message),
							getString(R.string.settings_distracted_driving_dnd_disabled_go_to_settings),
							null,
							getString(R.string.cancel),
							true,
							Screen.SETTINGS_DISTRACTED_DRIVING_NOTIFICATION
					);
			notificationPolicyPermissionDialog.setTargetFragment(this, REQUEST_CODE_DND_PERMISSION_REQUIRED);
			notificationPolicyPermissionDialog.show(getFragmentManager(), TAG_DND_REQUIRED_DIALOG);
		}
	}

	/**
	 * Reaches out to the user to explain their location permissions were disabled
	 * and that DND feature requires it.
	 */
	private void showPermissionExplanationDialog() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance (
				getString(R.string.settings_distracted_driving_location_permission_disabled_title),
				getString(R.string.settings_distracted_driving_location_permission_disabled_message),
				getString(R.string.settings_distracted_driving_location_permission_disabled_go_to_settings),
				null,
				getString(R.string.cancel),
				true,
				Screen.SETTINGS_DISTRACTED_DRIVING_LOCATION_PERMISSION);
		dialog.setTargetFragment(this, REQUEST_CODE_LOCATION_PERMISSION_DISABLED);
		dialog.show(getFragmentManager(), TAG_LOCATIONS_PERMISSIONS_DISABLED_DIALOG);
	}

	/**
	 * Request for the user to enable location services.
	 */
	private void showLocationDisabledDialog() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance (
				getString(R.string.settings_distracted_driving_location_disabled_title),
				getString(R.string.settings_distracted_driving_location_disabled_message),
				getString(R.string.settings_distracted_driving_location_disabled_go_to_settings),
				null,
				getString(R.string.cancel),
				true,
				Screen.SETTINGS_DISTRACTED_DRIVING_LOCATION_REQUIRED
		);
		dialog.setTargetFragment(this, REQUEST_CODE_LOCATION_DISABLED);
		dialog.show(getFragmentManager(), TAG_LOCATIONS_DISABLED_DIALOG);
	}

	/**
	 * Async call to update the status for a vehicle on the backend.
	 * @param vehicleId the vehicle id that is being updated
	 * @param enabled the updated status of this vehicle
	 */
	private void updateDndSetting(String vehicleId, boolean enabled) {
		// A null vehicle id sends no request, so no refresh or tracking follows.
		if (vehicleId != null) {
			storageHelper
					.updateDndSetting(
							presenter.getVehicleDndSettings(),
							vehicleId,
							enabled,
							getRequestHelper(),
							new UpdateDndSettingsCallback(this, enabled),
							getString(R.string.settings_distracted_driving_progress_dialog_message)
					);
		}
	}

	private void onGetDndSettingsSuccess(Map<String, Boolean> dndSettings) {
		presenter.setVehicleDndSettings(dndSettings);
	}

	/**
	 * @return true if the DND setting is enabled for any of the user's vehicles
	 */
	private boolean isDndEnabledForAnyVehicle() {
		boolean hasDndSettingsOnVehicle = false;
		Map<String, Boolean> vehicleDndSettings = presenter.getVehicleDndSettings();

		if (vehicleDndSettings != null) {
			Set<String> vehicleIds = new HashSet<>();

			if (vehicleList != null) {
				for (Vehicle vehicle : vehicleList) {
					vehicleIds.add(vehicle.getId());
				}
			}

			for (Map.Entry<String, Boolean> dndSetting : vehicleDndSettings.entrySet()) {
				String vehicleId = dndSetting.getKey();
				Boolean enabled = dndSetting.getValue();
				// Only true entries for vehicles in the loaded list count. Null values and ids of
				// vehicles not in the list are ignored. For example, settings {a: true, b: false}
				// with vehicles [b] gives false. A null settings map or vehicle list also gives
				// false.
				if (enabled != null && enabled && vehicleIds.contains(vehicleId)) {
					hasDndSettingsOnVehicle = true;
					break;
				}
			}
		}

		return hasDndSettingsOnVehicle;
	}

	/**
	 * {@link #onGetDndSettingsSuccess(Map)} gets called consecutively to this method but {@link DataSyncStateMachine} allows us to wait until
	 * {@link StorageHelper#getAllUserStorageCall(String)} and {@link #vehicleLoaderCallbacks} both have returned.
	 */
	private void updateRefreshingStatus() {
		// The loader and the server callback both call this, so whichever arrives last does the
		// work. The spinner clears, and the prompt chain runs, only once the state machine reports
		// both sources synced and the vehicle list is loaded. The isRefreshing check stops the
		// chain from running a second time after the spinner is off.
		if (presenter.isRefreshing() && dndSettingsSyncStateMachine.isDataFullySynced() && vehicleList != null) {
			presenter.setRefreshing(false);
			if (isDndEnabledForAnyVehicle()) {
				// Denied-forever already implies a missing location permission, so checking it
				// first matches the order in onSettingToggled. Only the first unmet requirement is
				// prompted; onResume picks up the next one when the user returns.
				if (hasLocationPermissionsBeenDeniedForever()) {
					showPermissionExplanationDialog();
				} else if (!hasLocationPermissions()) {
					requestLocationPermissions();
				} else if (!hasNotificationPolicySettingsPermissions()) {
					requestNotificationPolicySettingsPermission();
				} else if (!DeviceUtils.isLocationEnabled(getContext())) {
					showLocationDisabledDialog();
				}
			}
		}
	}

	/**
	 * Re-retreive the latest DND data from the user's storage on the backend.
	 */
	private void refresh() {
		String userId = Preference.PRIMARY_USER.getValue(getContext());

		getRequestHelper().enqueue(
				StorageHelper.getAllUserStorageCall(userId),
				DataPersistingCallback.wrap(new GetDndSettingsCallback(this))
		);
	}

	/* Callbacks */

	/**
	 * Local callback for updating a vehicle's DND status on the backend.
	 */
	private static class UpdateDndSettingsCallback implements Callback<String> {
		/**
		 * The weak reference lets a pending request outlive the fragment without holding it; once
		 * the fragment is collected, the callbacks do nothing.
		 */
		private WeakReference<SettingsDistractDrivingFragment> parentRef;
		private boolean requestToEnable;

		UpdateDndSettingsCallback(SettingsDistractDrivingFragment parent, boolean enabled) {
			this.parentRef = new WeakReference<>(parent);
			this.requestToEnable = enabled;
		}

		@Override
		public void onResponse(Call<String> call, Response<String> response) {
			SettingsDistractDrivingFragment parent = parentRef.get();
			if (parent != null) {
				// Every response, success or failure, triggers a fresh read from the server.
				parent.refresh();

				// On 403 the DND prompt is closed, a modal error is shown, and the toggles are
				// reloaded from the local database so they show the stored values again.
				if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
					parent.getDialogHelper().dismiss(TAG_DND_REQUIRED_DIALOG);

					parent.getDialogHelper().showModalError(
							R.string.dialog_title_network_error,
							ErrorUtils.getErrorResId(App.getGson(),
									response,
									R.string.error_unauthorized),
							true
					);

					// reload DND settings from the database
					parent.getLoaderManager().restartLoader(LOADER_ID_DND_SETTINGS, null, parent.dndSettingsLoaderCallbacks);
				} else if (!response.isSuccessful()) {
					// Other unsuccessful codes show a non-modal error, and the toggles keep their
					// current state.
					parent.getDialogHelper().showError(false, response.code());
				}

				// track events
				if (requestToEnable) {
					parent.trackEvent(
							response.isSuccessful() ?
									Event.SETTINGS_DISTRACTED_DRIVING_ON_SUCCESS :
									Event.SETTINGS_DISTRACTED_DRIVING_ON_FAILURE);

				} else {
					parent.trackEvent(
							response.isSuccessful() ?
							Event.SETTINGS_DISTRACTED_DRIVING_OFF_SUCCESS :
							Event.SETTINGS_DISTRACTED_DRIVING_OFF_FAILURE);
				}
			}
		}

		@Override
		public void onFailure(Call<String> call, Throwable t) {
			SettingsDistractDrivingFragment parent = parentRef.get();
			if (parent != null) {
				// Network failures only show an error that reports whether the cause was a
				// timeout. Nothing is refreshed or reloaded.
				parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
			}
		}
	}

	/**
	 * Local callback which checks whether DND settings exist in the user's storage on the backend.
	 */
	private static class GetDndSettingsCallback implements Callback<DataResponse<StorageEntry>> {
		/**
		 * The weak reference lets a pending request outlive the fragment without holding it; once
		 * the fragment is collected, the callbacks do nothing.
		 */
		private WeakReference<SettingsDistractDrivingFragment> parentRef;

		GetDndSettingsCallback(SettingsDistractDrivingFragment parent) {
			this.parentRef = new WeakReference<>(parent);
		}

		@Override
		public void onResponse(Call<DataResponse<StorageEntry>> call, Response<DataResponse<StorageEntry>> response) {
			SettingsDistractDrivingFragment parent = parentRef.get();

			if (parent != null) {
				if (response.isSuccessful()) {
					boolean hasDndSettings = false;
					if (response.body() != null && response.body().getData() != null && !response.body().getData().isEmpty()) {
						for (StorageEntry keyValuePair : response.body().getData()) {
							// Only the presence of the key is checked here. The map itself reaches
							// the presenter through the database loader.
							if (keyValuePair.getKey() != null && keyValuePair.getKey().equals("MOTION_DND_SETTINGS_MAP")) {
								hasDndSettings = true;
								break;
							}
						}
					}

					parent.dndSettingsSyncStateMachine.loadedFromServer(hasDndSettings);
					parent.getDialogHelper().dismissProgress();
					parent.updateRefreshingStatus();

				} else if (!response.isSuccessful() && response.code() != HttpURLConnection.HTTP_NOT_FOUND) {
					parent.presenter.setRefreshing(false);
					parent.getDialogHelper().showError(response);
				}
			}
		}

		@Override
		public void onFailure(Call<DataResponse<StorageEntry>> call, Throwable t) {
			SettingsDistractDrivingFragment parent = parentRef.get();
			if (parent != null) {
				parent.presenter.setRefreshing(false);
				// The state machine is not updated on failure, so updateRefreshingStatus never
				// completes for this refresh.
				parent.getDialogHelper().showError();
			}
		}
	}
}
