// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.model;

import io.moj.java.sdk.model.values.Email;
import io.moj.java.sdk.model.values.PhoneNumber;

public class User implements MojioObject {
    private String Id;
    private String UserName;
    private String FirstName;
    private String LastName;
    private Email[] Emails;
    private PhoneNumber[] PhoneNumbers;

    public String getId() {
        return Id;
    }

    public String getUserName() {
        return UserName;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public Email[] getEmails() {
        return Emails;
    }

    public PhoneNumber[] getPhoneNumbers() {
        return PhoneNumbers;
    }
}
