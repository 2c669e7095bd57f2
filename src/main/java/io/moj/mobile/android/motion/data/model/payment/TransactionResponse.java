package io.moj.mobile.android.motion.data.model.payment;

/**
 * Response body of PaymentApi.postTransaction; the app reads none of it, so it declares no fields.
 */
public class TransactionResponse {
}
