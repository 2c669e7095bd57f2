package io.moj.mobile.android.motion.ui.car_status;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;

import io.moj.mobile.android.motion.ui.shared.CardItemTitleIconPresenter;

/**
 * A base presenter class whose root {@link View} is lazily inflated from a {@link ViewStub}.
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class CarStatusHelpItemPresenter extends CardItemTitleIconPresenter {
    /**
     * Kept after inflation so getContext works whether or not the card has been shown.
     */
    private ViewStub stub;

    CarStatusHelpItemPresenter(ViewStub stub) {
        this.stub = stub;
    }

    @Override
    public View getRoot() {
        // Cache the root: ViewStub.inflate removes the stub from its parent, so a second call
        // would fail.
        if (root == null) {
            root = stub.inflate();
        }
        return root;
    }

    @Override
    protected Context getContext() {
        // Readable before the stub is inflated.
        return stub.getContext();
    }
}
