package io.moj.mobile.android.motion.data.model.payment;

/**
 * Request body of PaymentApi.postTransaction; the app sends none, so it declares no fields.
 */
public class Transaction {
}
