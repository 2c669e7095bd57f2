/*
 * Shows recall and service-bulletin counts for a VIN as two content rows on one card, with three
 * display states: hidden, shown in normal colours, and shown greyed. setVinData picks the state
 * from the flavour flags and the VinRecord, and setVisibility then builds fresh row presenters and
 * styles them, so values and labels can only be written after it. Click listeners for each row are
 * stored with their indexes and reapplied whenever the card is shown.
 */
package io.moj.mobile.android.motion.ui.car_status;

import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.VehicleStatus;
import io.moj.mobile.android.motion.data.model.VinRecord;
import io.moj.mobile.android.motion.ui.shared.CardItemContentPresenter;

/**
 * A presenter that displays information about the recalls and service bulletins issued for the
 * user's VIN via the {@link VinRecord} object.
 *
 */
class CarStatusNoticesPresenter extends CarStatusHelpItemPresenter {
    private CardItemContentPresenter.OnClickListener recallsListener;
    private CardItemContentPresenter.OnClickListener bulletinsListener;
    private int recallsClickIndex;
    private int bulletinsClickIndex;
    private CardItemContentPresenter recallsPresenter;
    private CardItemContentPresenter bulletinsPresenter;

    /**
     * SHOW_GREY draws the card with warm grey icons and values when no record is available.
     */
    private enum Visibility { HIDE, SHOW, SHOW_GREY }

    CarStatusNoticesPresenter(ViewStub stub) {
        super(stub);
    }

    /**
     * Hidden when both recalls and service bulletins are disabled; a null record shows greyed "-"
     * counts. With only one feature enabled, both counts are still shown.
     */
    void setVinData(VinRecord vinRecord) {
        if (
                (!App.getFlavourManager().isRecallEnabled() && !App.getFlavourManager().isServiceBulletinsEnabled())
        ) {
            setVisibility(Visibility.HIDE);
        } else {
            // setVisibility must run before the setValue and setLabel calls, since it creates
            // recallsPresenter and bulletinsPresenter.
            if (vinRecord == null) {
                setVisibility(Visibility.SHOW_GREY);
                recallsPresenter.setValue("-");
                bulletinsPresenter.setValue("-");
                // Labels use quantity 0 to match the missing counts.
                recallsPresenter.setLabel(getContext().getResources().getQuantityString(R.plurals.recalls, 0));
                bulletinsPresenter.setLabel(getContext().getResources().getQuantityString(R.plurals.service_bulletins, 0));
            } else if (
                    (vinRecord.getRecalls() == null || vinRecord.getRecalls().isEmpty()) &&
                            (vinRecord.getServiceBulletins() == null || vinRecord.getServiceBulletins().isEmpty())
                    ) {
                // A record with no recalls and no bulletins, whether the lists are null or empty,
                // hides the card.
                setVisibility(Visibility.HIDE);
            } else {
                // A null list counts as 0; for example two recalls and a null bulletin list give
                // values "2" and "0" and labels chosen for quantities 2 and 0.
                final int recallsCount = vinRecord.getRecalls() == null ? 0 : vinRecord.getRecalls().size();
                final int bulletinsCount = vinRecord.getServiceBulletins() == null ? 0 : vinRecord.getServiceBulletins().size();

                setVisibility(Visibility.SHOW);
                recallsPresenter.setValue(String.valueOf(recallsCount));
                bulletinsPresenter.setValue(String.valueOf(bulletinsCount));
                recallsPresenter.setLabel(getContext().getResources().getQuantityString(R.plurals.recalls, recallsCount));
                bulletinsPresenter.setLabel(getContext().getResources().getQuantityString(R.plurals.service_bulletins, bulletinsCount));
            }
        }
    }

    public void setVisibility(Visibility visibility) {
        final View root = getRoot();
        // Row presenters are rebuilt on each showing, which is why any stored listeners are
        // reapplied below.
        if (visibility == Visibility.SHOW || visibility == Visibility.SHOW_GREY) {
            final TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.bodyTextOneColor, outValue, true);

            // setValueColor takes a colour resource id, like R.color.warm_grey, while setIconColor
            // takes a resolved colour value.
            final int textColorResId = outValue.resourceId;

            recallsPresenter = new CardItemContentPresenter(root.findViewById(R.id.container_recalls));
            bulletinsPresenter = new CardItemContentPresenter(root.findViewById(R.id.container_service_bulletins));

            final int valueColor = visibility == Visibility.SHOW ? textColorResId : R.color.warm_grey;
            final int color = visibility == Visibility.SHOW ? VehicleStatus.BLUE.getColor(getContext()) : ContextCompat.getColor(getContext(), R.color.warm_grey);

            ((TextView)root.findViewById(R.id.txt_title)).setText(R.string.car_status_title_notices);
            recallsPresenter.setIcon(R.drawable.ic_car_health_recalls);
            recallsPresenter.setIconColor(color);
            recallsPresenter.setValueColor(valueColor);

            bulletinsPresenter.setIcon(R.drawable.ic_car_health_bulletins);
            bulletinsPresenter.setIconColor(color);
            bulletinsPresenter.setValueColor(valueColor);

            if (recallsListener != null) {
                setOnRecallsClickListener(recallsListener, recallsClickIndex);
            }

            if (bulletinsListener != null) {
                setOnBulletinsClickListener(bulletinsListener, bulletinsClickIndex);
            }
        }

        if (root != null) {
            // HIDE still inflates the stub through getRoot before setting GONE.
            root.setVisibility(visibility == Visibility.SHOW || visibility == Visibility.SHOW_GREY ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isVisible() {
        // Calling this also inflates the stub if it has not been inflated yet.
        final View root = getRoot();
        return root != null && root.getVisibility() == View.VISIBLE;
    }

    /**
     * Before the first showing this only records the listener and index, to be applied when the
     * rows are built.
     */
    void setOnRecallsClickListener(CardItemContentPresenter.OnClickListener listener, int index) {
        this.recallsListener = listener;
        this.recallsClickIndex = index;

        if (recallsPresenter != null) {
            recallsPresenter.setOnClickListener(listener, recallsClickIndex);
        }
    }

    void setOnBulletinsClickListener(CardItemContentPresenter.OnClickListener listener, int index) {
        this.bulletinsListener = listener;
        this.bulletinsClickIndex = index;

        if (bulletinsPresenter != null) {
            bulletinsPresenter.setOnClickListener(listener, bulletinsClickIndex);
        }
    }
}
