/*
 * Checks that parseIMEI returns a trimmed 15-digit IMEI, and that null, a wrong last digit or a
 * letter is rejected with a typed exception whose error offset marks where the input failed.
 */
package io.moj.mobile.android.motion.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The IMEI rules that manual device entry (onboarding) rests on. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeUtilsTest {

    @Test
    public void acceptsValidImeiAndTrimsIt() throws Exception {
        assertEquals("490154203237518", BarcodeUtils.parseIMEI(" 490154203237518 "));
        // debug numbers skip the check digit
        assertEquals("999000000000001", BarcodeUtils.parseIMEI("999000000000001"));
    }

    @Test
    public void rejectsWrongLengthBadCheckDigitAndNonDigits() {
        try {
            BarcodeUtils.parseIMEI(null);
            fail();
        } catch (BarcodeUtils.InvalidLengthException e) {
            assertEquals(0, e.getErrorOffset());
        } catch (Exception e) {
            fail(e.toString());
        }
        try {
            // These are the digits of the valid IMEI above with the last digit raised from 8 to 9,
            // so offset 14 is the index of that final digit in the 15-character string.
            BarcodeUtils.parseIMEI("490154203237519");
            fail();
        } catch (BarcodeUtils.CheckDigitException e) {
            assertEquals(14, e.getErrorOffset());
        } catch (Exception e) {
            fail(e.toString());
        }
        try {
            // A letter in the final position is expected to fail as a check-digit error at offset
            // 14.
            BarcodeUtils.parseIMEI("49015420323751a");
            fail();
        } catch (BarcodeUtils.CheckDigitException e) {
            assertEquals(14, e.getErrorOffset());
        } catch (Exception e) {
            fail(e.toString());
        }
    }
}
