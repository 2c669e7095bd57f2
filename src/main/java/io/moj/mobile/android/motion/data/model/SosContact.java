package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;

/**
 * An emergency contact. Id stays null until the server has saved the contact.
 */
public class SosContact implements MojioObject {

    private String Id;
    private String Name;
    private String PhoneNumber;

    @Override
    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }
}
