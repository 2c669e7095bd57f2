package io.moj.mobile.android.motion.data.model.payment;

import io.moj.java.sdk.model.MojioObject;

/**
 * A saved card as the server describes it: only the masked number and the card brand's image URL
 * are kept, never the full card.
 */
public class PaymentMethod implements MojioObject {

    private String Id;
    private String MaskedNumber;
    private String ImageUrl;
    private String CountryCode;
    private boolean IsDefault;

    @Override
    public String getId() {
        return Id;
    }

    public String getMaskedNumber() {
        return MaskedNumber;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public boolean isDefault() {
        return IsDefault;
    }
}
