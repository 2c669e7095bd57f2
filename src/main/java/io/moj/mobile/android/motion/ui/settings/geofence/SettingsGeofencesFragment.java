/*
 * Lists the user's geofences with their vehicle names, lets rows be picked for bulk deletion
 * through a contextual action bar, and opens the editor for a tapped row or for a new geofence.
 * Two loaders feed geofences and vehicles into the adapter. A delayed runnable fetches geofences
 * from the server through a DataPersistingCallback wrapper. DataSyncStateMachine records the local
 * and remote outcomes and decides when the refresh spinner stops. Deletion sends one request at a
 * time, taking ids from the front of selectedGeofenceIds until the list is empty, and then
 * schedules another server fetch.
 */
package io.moj.mobile.android.motion.ui.settings.geofence;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.DataSyncStateMachine;
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.DialogUtils;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.StringUtils;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;
import io.moj.mobile.android.motion.util.VehicleNameComparator;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsGeofencesFragment extends SettingsFragment implements SettingsGeofencesListAdapter.OnGeofenceClickedListener, View.OnClickListener, ActionMode.Callback {
	/**
	 * Request code linking the confirmation dialog's target to onActivityResult. Its value matches
	 * LOADER_ID_GEOFENCES, but request codes and loader ids are separate namespaces.
	 */
	private static final int REQUEST_CODE_REMOVE_GEOFENCES = 0;

	private static final String TAG_REMOVAL_CONFIRMATION_DIALOG = "TAG_REMOVAL_CONFIRMATION_DIALOG";

	private static final int LOADER_ID_GEOFENCES = 0;
	private static final int LOADER_ID_VEHICLES = 1;

	private SettingsGeofencesListAdapter adapter;
	private TextView geofenceSectionHeader;
	private SwipeRefreshLayout refreshLayout;

	private ActionMode contextualActionBar;
	/**
	 * Ids picked for deletion. The same list instance is handed to the adapter, so changes here
	 * show on its next bind. deleteGeofences empties it from the front.
	 */
	private List<String> selectedGeofenceIds = new ArrayList<>();
	private DataSyncStateMachine geofencesSyncMachine;
	/**
	 * Count of successful deletes in the current batch. The next setGeofenceList shows it in a
	 * snackbar and resets it to 0.
	 */
	private int geofencesRemoved = 0;

	private View root;
	/**
	 * Runs the delayed server fetches. Each runnable holds only a weak reference to this fragment,
	 * so a queued one does not keep a destroyed fragment alive.
	 */
	private final Handler handler = new Handler();

	public static Bundle newArguments() {
		return new Bundle();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_settings_geofences, container, false);
		ImageView iconPlus = (ImageView) root.findViewById(R.id.img_icon);
		iconPlus.setImageResource(R.drawable.ic_add_black_24dp);
		TypedValue outValue = new TypedValue();
		// Resolves the theme attribute to a color resource id, so the plus icon is tinted with the
		// theme's status color.
		getContext().getTheme().resolveAttribute(R.attr.statusOneColor, outValue, true);
		iconPlus.setColorFilter(ContextCompat.getColor(getContext(), outValue.resourceId));
		((TextView) root.findViewById(R.id.txt_title)).setText(R.string.settings_geofences_add_a_geofence);
		root.findViewById(R.id.container_add_geofence).setOnClickListener(this);

		geofenceSectionHeader = (TextView) root.findViewById(R.id.txt_geofence_section_header);

		RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

		adapter = new SettingsGeofencesListAdapter();
		adapter.setOnItemSelectedListener(this);
		recyclerView.setAdapter(adapter);

		refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
		SwipeRefreshLayoutUtils.setColorScheme(refreshLayout);
		// The spinner starts at once and stops only when updateLoadingStatus finds the sync
		// machine's check passing.
		SwipeRefreshLayoutUtils.startRefreshing(refreshLayout);

		// Created per view, so local and remote outcomes are tracked afresh each time the view is
		// built.
		geofencesSyncMachine = new DataSyncStateMachine();

		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getLoaderManager().initLoader(LOADER_ID_GEOFENCES, null, geofencesLoaderCallbacks);
		getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, vehiclesLoaderCallbacks);

		// The first server fetch waits geofence_max_db_update_time milliseconds after both loaders
		// are started.
		handler.postDelayed(new GetAllGeofencesRunnable(this), getResources().getInteger(R.integer.geofence_max_db_update_time));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sets this fragment as the target of a resumed confirmation dialog, so the dialog's
		// result arrives in onActivityResult under REQUEST_CODE_REMOVE_GEOFENCES.
		AlertDialogFragment locationsDialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(TAG_REMOVAL_CONFIRMATION_DIALOG);

		if (locationsDialog != null && locationsDialog.isResumed()) {
			locationsDialog.setTargetFragment(this, REQUEST_CODE_REMOVE_GEOFENCES);
		}
	}

	@Override
	public int getTitleResId() {
		return R.string.settings_geofences_title;
	}

	@Override
	public Screen getScreen() {
		return Screen.SETTINGS_GEOFENCE;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_delete:
				showDeleteConfirmationDialog();
				break;
			case R.id.container_add_geofence:
				// Adding a geofence clears any pending selection, which ends the action bar before
				// the editor opens with a null id.
				selectedGeofenceIds.clear();
				configureContextualActionBar();
				getSettingsActivity().onGeofenceSelected(null);
				break;
		}
	}

	@Override
	public void onGeofenceClicked(String geofenceId) {
		// finish() calls onDestroyActionMode, which clears a non-empty selection before the editor
		// opens.
		if (contextualActionBar != null) {
			contextualActionBar.finish();
			contextualActionBar = null;
		}

		getSettingsActivity().onGeofenceSelected(geofenceId);
	}

	@Override
	public List<String> onDeleteSelected(String geofenceId) {
		if (selectedGeofenceIds.contains(geofenceId)) {
			selectedGeofenceIds.remove(geofenceId);
		} else {
			selectedGeofenceIds.add(geofenceId);
		}

		configureContextualActionBar();

		return selectedGeofenceIds;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.menu_delete, menu);

		View actionView = menu.findItem(R.id.delete).getActionView();
		// The delete item uses a custom action view, so its clicks reach this fragment's onClick;
		// onActionItemClicked handles nothing.
		actionView.setOnClickListener(this);

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Only a non-empty selection is cleared and pushed to the adapter.
		if (!selectedGeofenceIds.isEmpty()) {
			selectedGeofenceIds.clear();
			adapter.setupSelectedGeofences(selectedGeofenceIds);
			contextualActionBar = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_REMOVE_GEOFENCES:
				if (resultCode == Activity.RESULT_OK) {
					// The progress dialog stays up until a later updateLoadingStatus call
					// dismisses it.
					getDialogHelper().showProgress(R.string.deleting, false);
					deleteGeofences();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setVehicleList(List<Vehicle> data) {
		adapter.populateVehicleList(data);
	}

	private void setGeofenceList(List<Geofence> data) {
		adapter.populateGeofenceList(data);
		adapter.setupSelectedGeofences(selectedGeofenceIds);
		configureContextualActionBar();
		// INVISIBLE rather than GONE keeps the header's space in the layout when the list is
		// empty.
		geofenceSectionHeader.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.INVISIBLE);

		// The count from a finished delete batch is shown once, when the next list arrives from
		// the loader.
		if (geofencesRemoved > 0) {
			ThemedSnackbar.PRIMARY.make(root, getString(R.string.settings_geofences_removed, geofencesRemoved), Snackbar.LENGTH_SHORT).show();
			geofencesRemoved = 0;
		}
	}

	private void showDeleteConfirmationDialog() {
		DialogFragment dialog = DialogUtils.newConfirmationDialog(getContext(),
				getString(R.string.settings_geofences_delete_confirmation_title),
				getString(R.string.settings_geofences_delete_confirmation_msg),
				getString(R.string.settings_geofences_delete_confirmation_button_positive),
				getString(R.string.settings_geofences_delete_confirmation_button_negative))
				.target(this, REQUEST_CODE_REMOVE_GEOFENCES)
				.build();

		getDialogHelper().show(dialog, TAG_REMOVAL_CONFIRMATION_DIALOG);
	}

	private void configureContextualActionBar() {
		if (selectedGeofenceIds.isEmpty()) {
			if (contextualActionBar != null) {
				contextualActionBar.finish();
				contextualActionBar = null;
			}
		} else {
			if (contextualActionBar == null) {
				contextualActionBar = getSettingsActivity().startSupportActionMode(this);
			}

			// The title shows the selection size; three picked ids format
			// settings_geofences_selected with 3.
			contextualActionBar.setTitle(getString(R.string.settings_geofences_selected, selectedGeofenceIds.size()));
		}
	}

	/**
	 * Deletes one id per call. remove(0) takes the first id, and a successful reply calls back
	 * into this method, so three ids mean three requests in sequence followed by finishedDelete.
	 */
	private void deleteGeofences() {
		if (!selectedGeofenceIds.isEmpty()) {
			Call<MessageResponse> call = App.getMojioClient().rest().deleteGeofence(selectedGeofenceIds.remove(0));
			getRequestHelper().enqueue(call, new DeleteGeofenceCallback(this));
		} else {
			finishedDelete();
		}
	}

	private void finishedDelete() {
		configureContextualActionBar();
		// Refetches from the server after the same delay used at start-up.
		handler.postDelayed(new GetAllGeofencesRunnable(this), getResources().getInteger(R.integer.geofence_max_db_update_time));
	}

	private void updateLoadingStatus() {
		// The spinner stops only when the sync machine's check passes, but the progress dialog is
		// dismissed on every call.
		if(geofencesSyncMachine.isDataRetrievedFromBothLocalAndRemoteButNotSynced()){
			refreshLayout.setRefreshing(false);
		}
		getDialogHelper().dismissProgress();
	}

	private static class DeleteGeofenceCallback implements Callback<MessageResponse> {
		private WeakReference<SettingsGeofencesFragment> parentRef;

		DeleteGeofenceCallback(SettingsGeofencesFragment parent) {
			parentRef = new WeakReference<>(parent);
		}

		@Override
		public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
			SettingsGeofencesFragment parent = parentRef.get();

			// Replies are ignored unless the fragment is still resumed; in that case no further
			// ids are sent.
			if (parent != null && parent.isResumed()) {
				if (response.isSuccessful()) {
					parent.geofencesRemoved++;
					parent.deleteGeofences();
				} else if (!parent.getDialogHelper().setEditDialogError(ErrorUtils.getErrorResId(App.getGson(), response, R.string.error_unknown))) {
					parent.getDialogHelper().showModalError(true);
					parent.finishedDelete();
				}
			}
		}

		@Override
		public void onFailure(Call<MessageResponse> call, Throwable t) {
			SettingsGeofencesFragment parent = parentRef.get();

			// Failures are handled as long as the fragment is added, even if it is not resumed.
			if (parent != null && parent.isAdded()) {
				parent.getDialogHelper().showModalError(true);
				parent.finishedDelete();
			}
		}
	}

	private final LoaderManager.LoaderCallbacks<List<Vehicle>> vehiclesLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Vehicle>>() {
		@Override
		public Loader<List<Vehicle>> onCreateLoader(int id, Bundle args) {
			return new ListLoader<>(getContext(), Vehicle.class);
		}

		@Override
		public void onLoadFinished(Loader<List<Vehicle>> loader, List<Vehicle> data) {
			// Sorted with VehicleNameComparator before it reaches the adapter; a null list is
			// passed on unchanged.
			if (data != null) {
				Collections.sort(data, new VehicleNameComparator(getContext()));
			}

			setVehicleList(data);

			updateLoadingStatus();
		}

		@Override
		public void onLoaderReset(Loader<List<Vehicle>> loader) {
		}
	};

	private final LoaderManager.LoaderCallbacks<List<Geofence>> geofencesLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Geofence>>() {
		@Override
		public Loader<List<Geofence>> onCreateLoader(int id, Bundle args) {
			return new ListLoader<>(getContext(), Geofence.class);
		}

		@Override
		public void onLoadFinished(Loader<List<Geofence>> loader, List<Geofence> data) {
			// A null or empty local result counts as no local data for the sync machine.
			geofencesSyncMachine.loadedFromDatabase(data != null && data.size() > 0);
			
			// Null data leaves the adapter's previous list in place. Names are ordered with
			// StringUtils.compare.
			if (data != null) {
				Collections.sort(data, new Comparator<Geofence>() {
					@Override
					public int compare(Geofence o1, Geofence o2) {
						return StringUtils.compare(o1.getName(), o2.getName());
					}
				});
				
				setGeofenceList(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<List<Geofence>> loader) {
		}
	};

	private static class GetAllGeofencesRunnable implements Runnable {
		private WeakReference<SettingsGeofencesFragment> parentRef;

		GetAllGeofencesRunnable(SettingsGeofencesFragment parent) {
			parentRef = new WeakReference<>(parent);
		}

		@Override
		public void run() {
			SettingsGeofencesFragment parent = parentRef.get();

			if (parent != null && parent.isResumed()) {
				// Asks for at most geofence_max_number geofences through the query's top value.
				Query query = new Query().top(parent.getResources().getInteger(R.integer.geofence_max_number));
				Call<ListResponse<Geofence>> call = App.getMojioClient().rest().getGeofences(query);
				Callback<ListResponse<Geofence>> callback = DataPersistingCallback.wrap(new GetGeofencesCallback(parent)).withDelete(Geofence.class);

				parent.getRequestHelper().enqueue(call, callback);
			}
		}
	}

	private static class GetGeofencesCallback implements Callback<ListResponse<Geofence>> {
		private WeakReference<SettingsGeofencesFragment> parentRef;

		GetGeofencesCallback(SettingsGeofencesFragment parent) {
			parentRef = new WeakReference<>(parent);
		}

		@Override
		public void onResponse(Call<ListResponse<Geofence>> call, Response<ListResponse<Geofence>> response) {
			SettingsGeofencesFragment parent = parentRef.get();

			if (parent != null) {
				if (response != null && response.isSuccessful()) {
					// Any non-empty data list counts as remote data; a missing body or a missing
					// list counts as none.
					parent.geofencesSyncMachine.loadedFromServer(response.body() != null && response.body().getData() != null && response.body().getData().size() > 0);
					parent.updateLoadingStatus();
				} else {
					// Null or unsuccessful responses are routed into onFailure with an exception
					// built from the response.
					onFailure(call, UnexpectedServerErrorException.fromResponse(response));
				}
			}
		}

		@Override
		public void onFailure(Call<ListResponse<Geofence>> call, Throwable t) {
			SettingsGeofencesFragment parent = parentRef.get();
			
			if (parent != null) {
				// The sync machine is updated even when the fragment is not resumed, but the error
				// and loading UI change only while it is.
				parent.geofencesSyncMachine.loadedFromServer(false);
				
				if (parent.isResumed()) {
					// A SocketTimeoutException is passed to showError as a separate flag.
					parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
					parent.updateLoadingStatus();
				}
			}
		}
	}
}
