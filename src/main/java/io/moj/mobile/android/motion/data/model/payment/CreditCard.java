package io.moj.mobile.android.motion.data.model.payment;

/**
 * Request body for adding a card. The server answers with the PaymentMethod it created.
 */
public class CreditCard {

    private String CardNumber;
    private String ExpirationMonth;
    private String ExpirationYear;
    private String Cvv;
    private String CountryCode;
    private String PostalCode;

    public CreditCard(String cardNumber, String expirationMonth, String expirationYear, String cvv,
                      String countryCode, String postalCode) {
        CardNumber = cardNumber;
        ExpirationMonth = expirationMonth;
        ExpirationYear = expirationYear;
        Cvv = cvv;
        CountryCode = countryCode;
        PostalCode = postalCode;
    }
}
