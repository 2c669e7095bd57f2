/*
 * Retrofit interface for billing. It lists, fetches, adds and deletes payment methods and posts
 * transactions. Adding a credit card returns the payment method created from it.
 */
package io.moj.mobile.android.motion.data.api;

import io.moj.java.sdk.model.response.DataResponse;
import io.moj.mobile.android.motion.data.model.payment.CreditCard;
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod;
import io.moj.mobile.android.motion.data.model.payment.Transaction;
import io.moj.mobile.android.motion.data.model.payment.TransactionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PaymentApi {

    @GET("v2/billing/paymentmethods")
    Call<DataResponse<PaymentMethod>> getPaymentMethods();

    @GET("v2/billing/paymentmethods/{id}")
    Call<PaymentMethod> getPaymentMethod(@Path("id") String id);

    /**
     * The card is sent as the body, and the response is parsed as a PaymentMethod rather than as a
     * CreditCard.
     */
    @POST("v2/billing/creditcard")
    Call<PaymentMethod> postCreditCard(@Body CreditCard creditCard);

    @POST("v2/billing/transaction")
    Call<TransactionResponse> postTransaction(@Body Transaction transaction);

    /**
     * Void means only the status code matters, and no body is parsed.
     */
    @DELETE("v2/billing/paymentmethods/{id}")
    Call<Void> deletePaymentMethod(@Path("id") String id);

}
