/*
 * Wires a payment-methods RecyclerView to a PaymentMethodsAdapter, then passes list updates and
 * edit-mode changes on to that adapter. The constructor creates the adapter that both other
 * methods use, so it must run first.
 */
package io.moj.mobile.android.motion.ui.payment.payment_list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;

import java.util.List;

class PaymentMethodsPresenter {
    private PaymentMethodsAdapter adapter;

    /**
     * Expects container to hold payment_methods_recycler_view. Rows are laid out vertically with a
     * divider between them, and the click listener is handed straight to the adapter.
     */
    PaymentMethodsPresenter(Context context, View container, PaymentMethodsAdapter.OnPaymentItemClick listener) {
        RecyclerView recyclerView = (RecyclerView) container.findViewById(R.id.payment_methods_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context);
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new PaymentMethodsAdapter(context);
        adapter.setOnClickListener(listener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * isRemovable turns the adapter's edit mode on or off, and ids is passed along unchanged.
     */
    void onRemoveState(boolean isRemovable, List<String> ids) {
        adapter.setEditMode(isRemovable, ids);
    }

    public void update(List<PaymentMethod> paymentMethodList) {
        adapter.updateMethodsList(paymentMethodList);
    }
}
