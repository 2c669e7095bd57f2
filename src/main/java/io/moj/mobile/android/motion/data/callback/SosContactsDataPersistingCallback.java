/*
 * Turns a fetched array of SosContact into a DataResponse whose data holds the same contacts as a
 * list.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.response.DataResponse;
import io.moj.mobile.android.motion.data.model.SosContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Callback;

public class SosContactsDataPersistingCallback extends DataCallback<SosContact[], DataResponse<SosContact>> {
    public SosContactsDataPersistingCallback() {
        super(null);
    }

    public SosContactsDataPersistingCallback(Callback<SosContact[]> wrapped) {
        super(wrapped);
    }

    @Override
    public DataResponse<SosContact> onTransform(SosContact[] data) {
        DataResponse<SosContact> contactsDataResponse = new DataResponse<>();
        List<SosContact> contacts;
        // A null array becomes an empty list, so the response data is never null; a non-null array
        // is wrapped by Arrays.asList, which gives a fixed-size list backed by that array.
        if (data == null) {
            contacts = new ArrayList<>();
        } else {
            contacts = Arrays.asList(data);
        }
        contactsDataResponse.setData(contacts);
        return contactsDataResponse;
    }
}
