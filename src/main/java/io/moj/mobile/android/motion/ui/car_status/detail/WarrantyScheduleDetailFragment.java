/*
 * Shows a vehicle's warranties as one block of HTML-formatted text. onCreate reads the VIN
 * argument, and onActivityCreated starts a VinRecordLoader for it. Each finished load goes through
 * setVinRecord into buildContentData, whose markup is parsed with Html.fromHtml into the single
 * content TextView. The vehicle id is put in the arguments, but only the VIN is read back here.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.model.values.Warranty;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.loader.VinRecordLoader;
import io.moj.mobile.android.motion.data.model.VinRecord;
import io.moj.mobile.android.motion.ui.car_status.CarStatusBaseFragment;
import io.moj.mobile.android.motion.util.WarrantyUtils;

import java.util.List;

public class WarrantyScheduleDetailFragment extends CarStatusBaseFragment {

    @SuppressWarnings("unused")
    private static final String TAG = WarrantyScheduleDetailFragment.class.getSimpleName();

    private static final int LOADER_ID_VIN_DETAILS = 0;

    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";
    private static final String ARG_VIN        = "ARG_VIN";

    /**
     * Read once in onCreate and used as the loader's key; getArguments() must be non-null, so the
     * fragment is expected to come from newInstance or carry newArguments.
     */
    private String vin;

    private TextView contentTextView;

    public static Bundle newArguments(String vehicleId, String vin) {
        Bundle args = new Bundle();
        args.putString(ARG_VEHICLE_ID, vehicleId);
        args.putString(ARG_VIN, vin);
        return args;
    }

    public static WarrantyScheduleDetailFragment newInstance(String vehicleId, String vin) {
        Bundle args = newArguments(vehicleId, vin);
        WarrantyScheduleDetailFragment frag = new WarrantyScheduleDetailFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vin = getArguments().getString(ARG_VIN);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail_warranty_schedule, container, false);

        contentTextView = (TextView)root.findViewById(R.id.txt_content);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader keeps an existing loader with the same id across configuration changes, so a
        // recreated fragment receives the earlier result again instead of starting a fresh load.
        getLoaderManager().initLoader(LOADER_ID_VIN_DETAILS, null, vinLoaderCallbacks);
    }

    @Override
    public String getTitle() {
        return getString(R.string.car_status_title_warranty_schedule);
    }

    @Nullable
    @Override
    public Screen getScreen() {
        return null;
    }

    /**
     * A null record leaves whatever text is already shown untouched.
     */
    private void setVinRecord(VinRecord data) {
        if (data != null) {
            contentTextView.setText(Html.fromHtml(buildContentData(data.getWarranties())));
        }
    }

    /**
     * Sorts the list through WarrantyUtils first, then emits one block per warranty: the name in
     * bold, a line break, the title from WarrantyUtils and two line breaks as spacing. For a
     * single warranty named N with title T, the result is "<strong>N</strong><br/>T<br/><br/>".
     * The loop is skipped when the list is null, which leaves an empty string.
     */
    private String buildContentData(List<Warranty> warranties) {
        WarrantyUtils.sort(warranties);

        StringBuilder sb = new StringBuilder();
        if (warranties != null) {
            for (Warranty warranty : warranties) {
                sb.append("<strong>");
                sb.append(warranty.getName());
                sb.append("</strong><br/>");

                sb.append(WarrantyUtils.getWarrantyTitle(getContext(), warranty));
                sb.append("<br/><br/>");
            }
        }
        return sb.toString();
    }

    private LoaderManager.LoaderCallbacks<VinRecord> vinLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<VinRecord>() {

                @Override
                public Loader<VinRecord> onCreateLoader(int id, Bundle args) {
                    return new VinRecordLoader(getContext(), vin);
                }

                @Override
                public void onLoadFinished(Loader<VinRecord> loader, VinRecord data) {
                    setVinRecord(data);
                }

                @Override
                public void onLoaderReset(Loader<VinRecord> loader) {

                }
            };

}
