// Stand-in for the Mobile Vision API of Google Play services (not served here): only the members this app calls.
package com.google.android.gms.vision;

/**
 * Follows one detected item over the frames.
 */
public class Tracker<T> {
}
