/*
 * Checks whether decoded VIN details carry any content and whether a VIN string is present.
 */
package io.moj.mobile.android.motion.util;

import android.text.TextUtils;

import io.moj.java.sdk.model.values.VinDetails;

public final class VinUtils {


    private VinUtils(){
        //static
    }
    public static boolean isValid(final VinDetails vinData){
        if(vinData == null){
            return false;
        }
        // One filled field is enough: make, model, a year above zero via SanityUtils.getValue, or
        // a non-null engine.
        return !TextUtils.isEmpty(vinData.getMake()) || !TextUtils.isEmpty(vinData.getModel()) || SanityUtils.getValue(vinData.getYear()) > 0 || vinData.getEngine() != null;
    }

    public static boolean hasVIN(final VinDetails vinData){
        return vinData != null && !TextUtils.isEmpty(vinData.getVIN());
    }
}
