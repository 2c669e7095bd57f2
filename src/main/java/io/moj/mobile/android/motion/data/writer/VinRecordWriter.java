/*
 * Stores a VinRecord and splits its service bulletins into separate ServiceBulletinObj rows keyed
 * by VIN. Each write first replaces that VIN's bulletins, then stores the record without them
 * under a cached URI that is reused across non-delete writes.
 */
package io.moj.mobile.android.motion.data.writer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.moj.java.sdk.model.values.ServiceBulletin;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.model.ServiceBulletinObj;
import io.moj.mobile.android.motion.data.model.VinRecord;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.ProviderCompartment;

public class VinRecordWriter extends Writer<VinRecord> {
    private boolean lastDelete;
    private Uri lastUri;
    /**
     * Matches bulletin rows by VIN; the record's VIN is passed as the only argument.
     */
    private static final String BULLETIN_DELETE_SELECTION = "vin = ?";

    public VinRecordWriter(Context context, ProviderCompartment provider) {
        super(context, provider);
    }

    @Override
    public void write(@NonNull VinRecord data, Class deleteUriClass, @Nullable Selection selection) {
        boolean shouldDelete = deleteUriClass != null;

        // The class is always VinRecord, so only the delete flag is tracked. A delete URI is
        // rebuilt on every write, since its selection may differ.
        if (lastUri == null || shouldDelete != lastDelete || shouldDelete) {
            lastDelete = shouldDelete;
            lastUri = getUri(VinRecord.class, shouldDelete, selection);
        }

        if (data.getVIN() != null) {
            // Old bulletins for this VIN are deleted even when the new record has none, so a null
            // bulletin list leaves the VIN with no bulletins.
            getProvider().delete(ContentUri.forEntity(ServiceBulletinObj.class),
                    BULLETIN_DELETE_SELECTION, data.getVIN());

            if (data.getServiceBulletins() != null) {
                List<ServiceBulletinObj> bulletinObjs = new ArrayList<>();

                for (ServiceBulletin serviceBulletin : data.getServiceBulletins()) {
                    bulletinObjs.add(new ServiceBulletinObj(data.getVIN(), serviceBulletin));
                }

                getProvider().put(ContentUri.forEntity(ServiceBulletinObj.class),
                        ServiceBulletinObj.class, bulletinObjs);
            }
        }

        // Bulletins live in their own rows, so they are cleared from the record before it is
        // stored; this also changes the caller's object.
        data.setServiceBulletins(null);
        getProvider().put(lastUri, data);
    }
}
