package io.moj.mobile.android.motion.util;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.DiagnosticCode;

/**
 * Utility class for Vehicle Diagnostic Trouble Code
 */
public class DtcUtils {
    /**
     * @return number of visible (unignored) DTCs
     */
    public static int getVisibleDtcCount(final Vehicle vehicle) {
        // A null vehicle or a null code list gives 0. Null entries are skipped, and a code counts
        // unless SanityUtils.isTrue reports its ignored flag as set.
        int visibleDtcCount = 0;
        
        if (vehicle != null && vehicle.getDiagnosticCodes() != null) {
            // Step 1: Get the DiagnosticCode[]
            DiagnosticCode[] codes = vehicle.getDiagnosticCodes();
            // Step 2: Count the codes that are not ignored
            for (DiagnosticCode code : codes)
                if (code != null && !SanityUtils.isTrue(code.getIgnored()))
                    visibleDtcCount++;
        }
        
        return visibleDtcCount;
    }
}
