/*
 * Client credentials that App passes to the MojioClient builder in initEnvironment.
 */
package io.moj.mobile.android.motion;

/*
 Global Configurations & Required Keys
 */
public class Configs {
    public static final String MOJIO_CLIENT_ID = "YOUR_MOJIO_CLIENT_ID";
    public static final String MOJIO_CLIENT_SECRET = "YOUR_MOJIO_CLIENT_SECRET";
}
