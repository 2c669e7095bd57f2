package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import io.moj.mobile.android.motion.R;

/**
 * A utility class for providing credit card images for card numbers.
 */
public class CreditCardUtils {

    /**
     * After its prefix each pattern accepts digits plus commas and asterisks, so formatted or
     * masked numbers like "4111,****" still match. A number needs at least two characters before
     * any type can match.
     */
    private static final String PATTERN_FOR_VISA_CARD = "^4[0-9][0-9,*]*$";
    private static final String PATTERN_FOR_MASTER_CARD = "^5[1-5][0-9,*]*$";
    private static final String PATTERN_FOR_DISCOVER_CARD = "^6(?:011|5[0-9]{2})[0-9,*]*$";
    private static final String PATTERN_FOR_AMEX_CARD = "^3[47][0-9,*]*$";
    private static final String PATTERN_FOR_DINERS_CLUB_CARD = "^3(?:0[0-5]|[68][0-9])[0-9,*]*$";
    private static final String PATTERN_FOR_JCB_CARD = "^(?:2131|1800|35)[0-9,*]*$";

    private static final int COMPOUND_DRAWABLE_WIDTH_DP = 35;
    private static final int COMPOUND_DRAWABLE_HEIGHT_DP = 24;
    
    /**
     * Card types, each with the pattern its numbers match and its icon.
     */
    public enum CardPattern {

        /**
         * Declaration order is the match order in matchPatternWithCardNumber. None of these
         * prefixes overlap, so a new type whose prefix overlaps an existing one must be placed by
         * which should win.
         */
        VISA_CARD_PATTERN(PATTERN_FOR_VISA_CARD, R.drawable.ic_cc_visa),
        MASTER_CARD_PATTERN(PATTERN_FOR_MASTER_CARD ,  R.drawable.ic_cc_mastercard),
        DISCOVER_CARD_PATTERN(PATTERN_FOR_DISCOVER_CARD , R.drawable.ic_cc_discover),
        AME_EXP_CARD_PATTERN(PATTERN_FOR_AMEX_CARD , R.drawable.ic_cc_american_express),
        DINNERS_CLUB_PATTERN(PATTERN_FOR_DINERS_CLUB_CARD , R.drawable.ic_cc_diners_club),
        JCB_PATTERN(PATTERN_FOR_JCB_CARD, R.drawable.ic_cc_jcb);

        private final String pattern;

        private final int icon;

        CardPattern(final String pattern , final int icon) {
            this.pattern = pattern;
            this.icon = icon;
        }

        public String getPattern() {
            return this.pattern;
        }

        public int getIcon() {
            return this.icon;
        }

        public Drawable getDrawable(final Context context) {
            return getDrawable(context, COMPOUND_DRAWABLE_WIDTH_DP, COMPOUND_DRAWABLE_HEIGHT_DP);
        }

        public Drawable getDrawable(final Context context , final int widthDp , final int heightDp) {
            final Resources resources = context.getResources();
            final Drawable compoundDrawable = ContextCompat.getDrawable(context, this.icon);
            // Bounds are set here because compound drawables are drawn at their bounds. The dp
            // sizes are converted to pixels, and the int cast drops any fraction.
            compoundDrawable.setBounds(0, 0, (int) ViewUtils.dpToPx(resources, widthDp), (int) ViewUtils.dpToPx(resources, heightDp));
            return compoundDrawable;
        }
    }

    /**
     * Returns the first type whose pattern matches the whole number. Empty, unknown or one-digit
     * input gives null. cardNumber must not be null, since matches is called on it directly.
     */
    private static CardPattern matchPatternWithCardNumber(final String cardNumber) {
        for (final CardPattern cardPattern : CardPattern.values()) {
            if (cardNumber.matches(cardPattern.getPattern())) {
                return cardPattern;
            }
        }

        return null;
    }


    /**
     * Given a card number return the corresponding {@link Drawable} for that card type
     * @param context the context
     * @param cardNumber
     * @return the {@link Drawable} for the corresponding card number.
     */
    public static Drawable getCardDrawableForNumber(final Context context , final String cardNumber) {
        final CardPattern cardPattern = matchPatternWithCardNumber(cardNumber);
        if (cardPattern != null) {
            return cardPattern.getDrawable(context);
        } else {
            return null;
        }
    }

    /**
     * Given a card number return the corresponding resource Id of the image for that card type
     * @param cardNumber
     * @return the int representing the resource Id for the corresponding card number.
     */
    public static int getCardImageResourceForNumber(final String cardNumber) {
        final CardPattern cardPattern = matchPatternWithCardNumber(cardNumber);
        // 0 stands for no matching type, because Android never assigns 0 as a resource id.
        return cardPattern != null ? cardPattern.getIcon() : 0;
    }

}
