/*
 * Keeps one merged VinDetails snapshot fed from two sources and redraws the card after each
 * update. setVinData overwrites fields with any non-null values it gets, while setVehicleVinData
 * only fills fields that are still null, so VinDetails values win over VehicleDetails values
 * whichever arrives first. Each update ends in invalidate, which hides the card when VinUtils
 * rejects the merged data and otherwise fills the title, label, icon and value.
 */
package io.moj.mobile.android.motion.ui.car_status;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewStub;

import io.moj.java.sdk.model.values.VehicleDetails;
import io.moj.java.sdk.model.values.VinDetails;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.VehicleStatus;
import io.moj.mobile.android.motion.ui.shared.CardItemContentPresenter;
import io.moj.mobile.android.motion.util.VehicleUtils;
import io.moj.mobile.android.motion.util.VinUtils;

/**
 * A presenter class that formats vehicle VIN data into a given {@link ViewStub}.
 *
 */
public class CarStatusInfoPresenter extends CarStatusItemPresenter {
    /**
     * Final and created empty, so fields accumulate across calls; a null argument to either setter
     * leaves it and the view unchanged.
     */
    private final VinDetails vinData = new VinDetails();

    public CarStatusInfoPresenter(ViewStub stub) {
        super(stub);
    }

    public void setVinData(VinDetails data) {
        if (data != null) {
            vinData.setMake(data.getMake() != null ?  data.getMake() : vinData.getMake());
            vinData.setVIN(data.getVIN() != null ? data.getVIN() : vinData.getVIN());
            vinData.setModel(data.getModel() != null ?  data.getModel() : vinData.getModel());
            vinData.setEngine(data.getEngine() != null ? data.getEngine() : vinData.getEngine());
            vinData.setYear(data.getYear() != null ? data.getYear() : vinData.getYear());
            invalidate();
        }
    }

    /**
     * Example: if setVinData already set make "A", a later call here with make "B" keeps "A";
     * engine is set only by setVinData.
     */
    public void setVehicleVinData(VehicleDetails data) {
        if (data != null) {
            vinData.setMake(vinData.getMake() == null ? data.getMake() : vinData.getMake());
            vinData.setVIN(vinData.getVIN() == null ? data.getVin() : vinData.getVIN());
            vinData.setModel(vinData.getModel() == null ?  data.getModel() : vinData.getModel());
            vinData.setYear(vinData.getYear() == null ? data.getYear() : vinData.getYear());
            invalidate();
        }
    }

    private void invalidate() {
        final boolean hasVinNumber = !TextUtils.isEmpty(vinData.getVIN());
        if (!VinUtils.isValid(vinData)) {
            setVisibility(false);
        } else {
            // Must come before setTitle and getContentPresenter, because the item presenter
            // creates its title view and content presenter only when made visible.
            setVisibility(true);
            setTitle(R.string.car_status_car_info_title);
            final CardItemContentPresenter presenter = getContentPresenter();
            presenter.setLabel(R.string.car_status_model);
            presenter.setIcon(R.drawable.ic_directions_car_black_24dp);
            // A record without a VIN that still passes VinUtils shows a grey "-" in place of the
            // make and model.
            if (!hasVinNumber) {
                presenter.setValue("-");
                presenter.setValueColor(R.color.warm_grey);
                presenter.setIconColor(ContextCompat.getColor(getContext(), R.color.warm_grey));
            } else {
                presenter.setIconColor(VehicleStatus.BLUE.getColor(getContext()));
                presenter.setValue(VehicleUtils.normalizeMakeAndModel(getContext(), vinData));
                final TypedValue outValue = new TypedValue();
                // The resolved resource id is passed on, since setValueColor here takes colour
                // resource ids while setIconColor takes resolved colour values.
                getContext().getTheme().resolveAttribute(R.attr.bodyTextOneColor, outValue, true);
                presenter.setValueColor(outValue.resourceId);
            }
        }
    }
}
