/*
 * Turns VIN lookup details into a MojioObject by copying every VinDetails field into this subclass
 * and using the VIN as the object id.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.values.VinDetails;

public class VinRecord extends VinDetails implements MojioObject {

    private Long _id;
    private String Id;

    public VinRecord() {
    }

    /**
     * Each getter result goes to the matching setter. The VIN is stored twice, as the id and as
     * the VIN field, so getId returns the VIN of the source details.
     */
    public VinRecord(VinDetails vinDetails) {
        setId(vinDetails.getVIN());

        setBodyType(vinDetails.getBodyType());
        setDriveType(vinDetails.getDriveType());
        setEngine(vinDetails.getEngine());
        setEPAFuelEfficiency(vinDetails.getEPAFuelEfficiency());
        setFuelTankSize(vinDetails.getFuelTankSize());
        setMake(vinDetails.getMake());
        setMarket(vinDetails.getMarket());
        setModel(vinDetails.getModel());
        setRecalls(vinDetails.getRecalls());
        setServiceBulletins(vinDetails.getServiceBulletins());
        setTimestamp(vinDetails.getTimestamp());
        setTransmission(vinDetails.getTransmission());
        setVehicleType(vinDetails.getVehicleType());
        setVIN(vinDetails.getVIN());
        setWarranties(vinDetails.getWarranties());
        setYear(vinDetails.getYear());
    }

    @Override
    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    @Override
    public String toString() {
        // Prints both ids, then appends the inherited VinDetails text.
        return "VinRecord{" +
                "_id=" + _id +
                ", Id='" + Id + '\'' +
                "} " + super.toString();
    }
}
