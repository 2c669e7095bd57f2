/*
 * Polyline with an Id attached so it can be stored as a MojioObject. The id is set only through
 * the constructor.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.values.Polyline;

public class TripPolyline extends Polyline implements MojioObject {
    private String Id;

    public TripPolyline() {

    }

    /**
     * Copies only the encoded polyline string from the source.
     */
    public TripPolyline(String id, Polyline polyline) {
        this.Id = id;
        this.setPolyline(polyline.getPolyline());
    }

    @Override
    public String getId() {
        return Id;
    }
}
