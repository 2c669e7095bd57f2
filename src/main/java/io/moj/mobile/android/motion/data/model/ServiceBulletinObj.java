/*
 * Service bulletin record extended with a storage Id and a VIN. One constructor copies a plain
 * ServiceBulletin into this object, and toServiceBulletin copies the bulletin fields back out.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.values.ServiceBulletin;

public class ServiceBulletinObj extends ServiceBulletin implements MojioObject {

    private String Id;
    /**
     * Not assigned anywhere in this class; it is only printed by toString.
     */
    private Long _id;
    private String vin;

    public ServiceBulletinObj() {}

    public ServiceBulletinObj(String vin, ServiceBulletin bulletin) {
        // The Id joins the VIN and bulletin number with an underscore, so VIN "ABC" and bulletin
        // "123" give "ABC_123". Bulletins with the same number under the same VIN therefore share
        // an Id.
        setId(vin + "_" + bulletin.getBulletinNumber());
        this.vin = vin;
        setItemNumber(bulletin.getItemNumber());
        setBulletinNumber(bulletin.getBulletinNumber());
        setReplacementBulletinNumber(bulletin.getReplacementBulletinNumber());
        setDateAdded(bulletin.getDateAdded());
        setComponent(bulletin.getComponent());
        setBulletinDate(bulletin.getBulletinDate());
        setSummary(bulletin.getSummary());
    }

    @Override
    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    /**
     * Builds a fresh ServiceBulletin with only the seven bulletin fields. Id and vin are not
     * carried over, so that information is lost on the round trip.
     */
    public ServiceBulletin toServiceBulletin() {
        ServiceBulletin bulletin = new ServiceBulletin();
        bulletin.setItemNumber(getItemNumber());
        bulletin.setBulletinNumber(getBulletinNumber());
        bulletin.setReplacementBulletinNumber(getReplacementBulletinNumber());
        bulletin.setDateAdded(getDateAdded());
        bulletin.setComponent(getComponent());
        bulletin.setBulletinDate(getBulletinDate());
        bulletin.setSummary(getSummary());
        return bulletin;
    }

    @Override
    public String toString() {
        return "ServiceBulletinObj{" +
                "Id='" + Id + '\'' +
                ", _id=" + _id +
                ", vin='" + vin + '\'' +
                "} " + super.toString();
    }

}
