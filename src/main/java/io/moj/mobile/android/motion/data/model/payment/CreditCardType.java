/*
 * Ties each card brand to an icon drawable and an image filename that identifies it in a URL; NONE
 * has neither.
 */
package io.moj.mobile.android.motion.data.model.payment;

import io.moj.mobile.android.motion.R;

public enum CreditCardType {
    VISA(R.drawable.ic_cc_visa, "visa.png"),
    MASTERCARD(R.drawable.ic_cc_mastercard, "mastercard.png"),
    AMERICAN_EXPRESS(R.drawable.ic_cc_american_express, "american_express.png"),
    DISCOVER(R.drawable.ic_cc_discover, "discover.png"),
    JCB(R.drawable.ic_cc_jcb, "jcb.png"),
    DINERS_CLUB(R.drawable.ic_cc_diners_club, "diners_club.png"),
    MAESTRO(R.drawable.ic_cc_maestro, "maestro.png"),
    NONE(0, null);

    private int drawableResId;
    private String filename;

    private CreditCardType(int drawableResId, String filename) {
        this.drawableResId = drawableResId;
        this.filename = filename;
    }

    public int getDrawableResId() {
        return drawableResId;
    }



    /**
     * Returns the first brand, in declaration order, whose filename occurs in the URL, e.g.
     * ".../visa.png" gives VISA. The zero-id check skips NONE, so its null filename never reaches
     * contains; a null or unmatched URL gives NONE.
     */
    public static CreditCardType fromImageUrl(String url) {
        if (url != null) {
            for (CreditCardType creditCardType : values()) {
                if (creditCardType.drawableResId != 0 && url.contains(creditCardType.filename)) {
                    return creditCardType;
                }
            }
        }

        return NONE;
    }
}
