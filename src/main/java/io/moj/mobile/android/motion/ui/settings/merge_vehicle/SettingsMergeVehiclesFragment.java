/*
 * Lets the user pick another of their vehicles to merge into the vehicle whose id comes in the
 * arguments. A loader supplies all vehicles; a sorted copy without the current vehicle goes to the
 * adapter, and picking a row enables the merge button. The button opens a confirmation dialog
 * whose result returns through onActivityResult, which queues the merge request. On success, the
 * remaining vehicle is marked dirty and the vehicle list is fetched again before the settings
 * activity is told; failures show a dialog. Arguments are read in onCreate, the adapter is built
 * in onCreateView, and the comparator is created in onActivityCreated before the loader starts,
 * because onLoadFinished sorts with it.
 */
package io.moj.mobile.android.motion.ui.settings.merge_vehicle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.DualKeyPreference;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.VehicleNameComparator;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsMergeVehiclesFragment extends SettingsFragment
    implements SettingsMergeVehiclesAdapter.OnItemSelectedListener, View.OnClickListener {

  private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";
  private static final String EXTRA_SELECTED_VEHICLE_ID = "EXTRA_SELECTED_VEHICLE_ID";
  private static final String TAG_CONFIRM_MERGE_DIALOG = "TAG_CONFIRM_MERGE_DIALOG";
  private static final String TAG_MERGE_FAILED_DIALOG = "TAG_MERGE_FAILED_DIALOG";
  private static final int REQUEST_CODE_CONFIRM_MERGE = 0;

  private static final int LOADER_ID_VEHICLES = 0;

  private SettingsMergeVehiclesAdapter adapter;

  private View mergeButton;
  /**
   * Holds the full loaded list, including the current vehicle, so getVehicleById can find both the
   * kept and the selected vehicle for the dialog text.
   */
  private List<Vehicle> allVehicles = Collections.emptyList();

  /**
   * The vehicle that remains after the merge; it is left out of the selectable list.
   */
  private String vehicleId;
  /**
   * Null until the user picks a row; it is saved and restored across recreation.
   */
  private String selectedVehicleId;
  private Comparator<Vehicle> vehicleComparator;

  private final LoaderManager.LoaderCallbacks<List<Vehicle>> vehicleLoaderCallbacks =
      new LoaderManager.LoaderCallbacks<List<Vehicle>>() {


        @Override
        public Loader<List<Vehicle>> onCreateLoader(int id, Bundle args) {
          return new ListLoader<>(getContext(), Vehicle.class);
        }

        @Override
        public void onLoadFinished(Loader<List<Vehicle>> loader, List<Vehicle> data) {
          // allVehicles keeps the loaded list as is, while sorting and removal work on a copy so
          // they do not change it.
          allVehicles = data == null ? Collections.<Vehicle>emptyList() : data;
          final List<Vehicle> list = data == null ? null : new ArrayList<>(data);
          if (list != null) {
            Collections.sort(list, vehicleComparator);

            // Only the first vehicle whose id equals vehicleId is removed. Example: if the sorted
            // list is [X, current, Y], the adapter gets [X, Y].
            for (Iterator<Vehicle> iterator = list.iterator(); iterator.hasNext(); ) {
              final Vehicle v = iterator.next();
              if (v != null && TextUtils.equals(v.getId(), vehicleId)) {
                iterator.remove();
                break;
              }
            }
          }
          // When data is null, list is null and the adapter shows an empty list.
          adapter.setVehicles(list);
        }

        @Override
        public void onLoaderReset(Loader<List<Vehicle>> loader) {
          // no-op
        }

      };

  public SettingsMergeVehiclesFragment() {
  }

  /**
   * Builds the same arguments newInstance uses, for callers that create the fragment themselves.
   */
  public static Bundle newArguments(String vehicleId) {
    final Bundle args = new Bundle();
    args.putString(ARG_VEHICLE_ID, vehicleId);
    return args;
  }

  public static SettingsMergeVehiclesFragment newInstance(String vehicleId) {
    final SettingsMergeVehiclesFragment frag = new SettingsMergeVehiclesFragment();
    frag.setArguments(newArguments(vehicleId));
    return frag;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Requires arguments to be set, as newInstance does; otherwise getArguments returns null here.
    vehicleId = getArguments().getString(ARG_VEHICLE_ID);
    selectedVehicleId =
        savedInstanceState == null ? null : savedInstanceState.getString(EXTRA_SELECTED_VEHICLE_ID);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fragment_settings_merge_vehicles, container, false);

    // Set up header
    {
      final View headerView = root.findViewById(R.id.container_select_car_header);
      final TextView txtHeader = (TextView) headerView.findViewById(R.id.txt_title);
      txtHeader.setText(R.string.settings_merge_car_header_select);
    }

    final RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

    adapter = new SettingsMergeVehiclesAdapter();
    // Applies any restored selection before the adapter is attached, and the button below starts
    // enabled only when such a selection exists.
    adapter.setSelectedVehicle(selectedVehicleId);
    adapter.setOnItemSelectedListener(this);
    recyclerView.setAdapter(adapter);

    mergeButton = root.findViewById(R.id.btn_merge);
    mergeButton.setOnClickListener(this);
    mergeButton.setEnabled(selectedVehicleId != null);

    return root;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(EXTRA_SELECTED_VEHICLE_ID, selectedVehicleId);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_CONFIRM_MERGE:
        if (resultCode == Activity.RESULT_OK) {
          // Runs only when the confirmation dialog returns RESULT_OK; cancelling leaves everything
          // unchanged.
          final Request<MessageResponse> request = new Request<>(App.getMojioClient().rest()
              // The selected vehicle is merged into this one; vehicleId is the vehicle that remains.
              .mergeVehicle(selectedVehicleId, vehicleId))
              .withCallback(new MergeVehiclesCallback(this, vehicleId))
              .withMessage(getString(R.string.settings_merge_car_progress_merging));

          // The request carries a progress message, and the merge handlers below call
          // dismissProgress when the result arrives.
          getRequestHelper().enqueue(request);
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_merge:
        // Confirm the merge
        final Vehicle vehicle = getVehicleById(vehicleId);
        final Vehicle selectedVehicle = getVehicleById(selectedVehicleId);

        final String kept = VehicleUtils.normalizeVehicleName(getContext(), vehicle);
        final String deleted = VehicleUtils.normalizeVehicleName(getContext(), selectedVehicle);
        // The target request code routes the dialog's result back to onActivityResult, which
        // starts the merge.
        final AlertDialogFragment confirmDialog = new AlertDialogFragment.Builder(getContext())
            .title(R.string.settings_merge_car_dialog_title)
            .message(getString(R.string.settings_merge_car_dialog_message, kept, deleted))
            .negativeButton(R.string.cancel)
            .positiveButton(R.string.settings_merge_car_dialog_positive)
            .target(this, REQUEST_CODE_CONFIRM_MERGE)
            .build();

        confirmDialog.show(getFragmentManager(), TAG_CONFIRM_MERGE_DIALOG);
        break;
      default:// no-op
    }
  }

  @Override
  public int getTitleResId() {
    return R.string.settings_merge_car_title;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Created here, before initLoader, so the comparator exists by the time onLoadFinished sorts.
    vehicleComparator = new VehicleNameComparator(getContext());

    getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, vehicleLoaderCallbacks);
  }

  @Override
  public Screen getScreen() {
    return null;
  }

  @Override
  public void onItemSelected(String vehicleId) {
    // The parameter shadows the field that holds the remaining vehicle; only selectedVehicleId
    // changes.
    this.selectedVehicleId = vehicleId;
    mergeButton.setEnabled(true);
  }

  public SettingsMergeVehiclesAdapter getAdapter() {
    return adapter;
  }

  /**
   * Linear search over allVehicles that skips null entries; TextUtils.equals treats two null ids
   * as equal.
   */
  private Vehicle getVehicleById(String vehicleId) {
    for (Vehicle vehicle : allVehicles) {
      if (vehicle != null && TextUtils.equals(vehicle.getId(), vehicleId)) {
        return vehicle;
      }
    }

    return null;
  }

  /**
   * If the fragment is not resumed, nothing is dismissed or shown and the result is dropped.
   */
  private void onMergeSuccess() {
    if (isResumed()) {
      getDialogHelper().dismissProgress();
      getSettingsActivity().onMergeVehicleSuccess();
    }
  }

  private void onMergeFailure(Response errorResponse) {
    if (isResumed()) {
      getDialogHelper().dismissProgress();
      // Maps the error response to a message resource, falling back to the generic failure text.
      final int err = ErrorUtils.getErrorResId(App.getGson(), errorResponse, R.string.settings_merge_car_failure_generic);
      new AlertDialogFragment.Builder(getContext())
          .title(R.string.settings_merge_car_failure_title)
          .message(err)
          .positiveButton(R.string.ok)
          .build()
          .show(getFragmentManager(), TAG_MERGE_FAILED_DIALOG);
    }
  }

  /**
   * Runs after the merge has already succeeded, and both of its paths report success whether or
   * not the refresh worked.
   */
  private static class GetVehiclesCallback implements Callback<ListResponse<Vehicle>> {
    /**
     * A weak reference lets the fragment be collected while the call is pending; a collected
     * parent means the result is ignored.
     */
    private WeakReference<SettingsMergeVehiclesFragment> parentRef;

    GetVehiclesCallback(SettingsMergeVehiclesFragment parent) {
      this.parentRef = new WeakReference<SettingsMergeVehiclesFragment>(parent);
    }

    @Override
    public void onResponse(Call<ListResponse<Vehicle>> call, Response<ListResponse<Vehicle>> response) {
      final SettingsMergeVehiclesFragment parent = parentRef.get();
      if (parent != null) {
        parent.onMergeSuccess();
      }
    }

    @Override
    public void onFailure(Call<ListResponse<Vehicle>> call, Throwable t) {
      final SettingsMergeVehiclesFragment parent = parentRef.get();
      if (parent != null) {
        parent.onMergeSuccess();
      }
    }
  }

  /**
   * Handles the merge call's result; vehicleId is the remaining vehicle that gets marked dirty.
   */
  static class MergeVehiclesCallback implements Callback<MessageResponse> {

    private String vehicleId;

    private WeakReference<SettingsMergeVehiclesFragment> parentRef;

    MergeVehiclesCallback(SettingsMergeVehiclesFragment parent, String vehicleId) {
      this.parentRef = new WeakReference<>(parent);
      this.vehicleId = vehicleId;
    }

    @Override
    public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
      final SettingsMergeVehiclesFragment parent = this.parentRef.get();
      if (parent == null) {
        return;
      }

      // A null or unsuccessful response shows the failure dialog; only a successful one continues
      // to the refresh.
      if (response == null || !response.isSuccessful()) {
        parent.onMergeFailure(response);
      } else {
        // Mark the remaining vehicle dirty and refresh the stored vehicle list.
        DualKeyPreference.DIRTY_VEHICLE.setValue(parent.getContext(), vehicleId, true);

        // top limits how many vehicles are fetched to the count in a resource integer.
        final Query query = new Query()
            .top(parent.getResources().getInteger(R.integer.vehicles_to_sync));

        // The fetch goes through DataPersistingCallback, with withDelete for Vehicle, before
        // GetVehiclesCallback reports the outcome.
        App.getMojioClient().rest().getVehicles(query)
            .enqueue(DataPersistingCallback.wrap(new GetVehiclesCallback(parent))
                .withDelete(Vehicle.class));
      }
    }

    @Override
    public void onFailure(Call<MessageResponse> call, Throwable t) {
      final SettingsMergeVehiclesFragment parent = this.parentRef.get();
      if (parent == null) {
        return;
      }

      // The second flag is true only when the call failed with a SocketTimeoutException.
      parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
    }
  }

}
