/*
 * Loads one VIN record by ID and, when it has a VIN, attaches the service bulletins stored for
 * that VIN, converted to the SDK's ServiceBulletin type. Only the VinRecord URI is observed, so a
 * change to bulletin rows alone does not reload. Errors inside the try are logged, and whatever
 * record was loaded is still returned.
 */
package io.moj.mobile.android.motion.data.loader;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.values.ServiceBulletin;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.model.ServiceBulletinObj;
import io.moj.mobile.android.motion.data.model.VinRecord;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.ProviderCompartment;

public class VinRecordLoader extends AbstractLoader<VinRecord> {

    private static final String TAG = VinRecordLoader.class.getSimpleName();

    /**
     * Matches bulletin rows on their vin column, with the record's VIN as the only argument.
     */
    private static final String SERVICE_BULLETIN_SELECTION = "vin = ?";

    private String selection;
    private String[] selectionArgs;

    public VinRecordLoader(Context context, String id) {
        this(context, Selection.equals("Id"), id == null ? "" : id);
    }

    /**
     * Private, so outside code can only build loaders that look up by ID.
     */
    private VinRecordLoader(Context context, String selection, String... selectionArgs) {
        super(context, ContentUri.forEntity(VinRecord.class));
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public VinRecord loadInBackground() {
        ProviderCompartment provider = App.getDataManager().withContext(getContext());

        // Starts as null so the method can return after the catch block whether or not the record
        // query ran.
        VinRecord vinRecord = null;
        try {
                vinRecord = provider.query(ContentUri.forEntity(VinRecord.class), VinRecord.class)
                        .withSelection(selection, selectionArgs)
                        .get();

            if(vinRecord != null && vinRecord.getVIN() != null){
                List<ServiceBulletinObj> bulletins = provider.query(ContentUri.forEntity(ServiceBulletinObj.class),
                        ServiceBulletinObj.class).withSelection(SERVICE_BULLETIN_SELECTION, vinRecord.getVIN()).list();
                // Bulletins are set only when at least one is found; otherwise the record's
                // bulletin list is left untouched.
                if(bulletins != null && !bulletins.isEmpty()) {
                    List<ServiceBulletin> returnObj = new ArrayList<>();
                    for(ServiceBulletinObj bulletin : bulletins){
                        // Null rows are skipped, so the list may be shorter than the query result.
                        if(bulletin != null) {
                            returnObj.add(bulletin.toServiceBulletin());
                        }
                    }
                    vinRecord.setServiceBulletins(returnObj);
                }
            }
        } catch (IllegalStateException | NullPointerException e) {
            // If the bulletin query throws after the record was loaded, the record is still
            // returned, just without bulletins.
            Log.e(TAG, "Could not load entity", e);
        }

        return vinRecord;
    }
}
