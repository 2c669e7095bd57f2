/*
 * Opens the app's local database through SQLCipher's SQLiteOpenHelper and sets up the Cupboard
 * object mapper for the listed model classes. A static block runs once when the class loads,
 * before any helper instance exists. It builds the entity set, registers each class with a
 * Cupboard that uses a Gson-backed field converter factory, and installs that Cupboard as the
 * process-wide one. Creating and rebuilding tables is delegated to DatabaseWrapper from onCreate
 * and onUpgrade.
 */
package io.moj.mobile.android.motion.data.helper;

import android.content.Context;
import android.util.SparseArray;

import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.DataMigration;
import io.moj.mobile.android.motion.data.DatabaseWrapper;
import io.moj.mobile.android.motion.data.GsonFieldConverterFactory;
import io.moj.mobile.android.motion.data.migration.StorageMigration;
import io.moj.mobile.android.motion.data.model.DeviceConfigurationLocal;
import io.moj.mobile.android.motion.data.model.LocalNextServiceSchedule;
import io.moj.mobile.android.motion.data.model.LocalServiceSchedule;
import io.moj.mobile.android.motion.data.model.ServiceBulletinObj;
import io.moj.mobile.android.motion.data.model.SosContact;
import io.moj.mobile.android.motion.data.model.SosMessage;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.TripPolyline;
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;
import io.moj.mobile.android.motion.data.model.VehicleAggregate;
import io.moj.mobile.android.motion.data.model.VehicleStatistics;
import io.moj.mobile.android.motion.data.model.VehicleTripState;
import io.moj.mobile.android.motion.data.model.VinRecord;
import io.moj.mobile.android.motion.data.model.parking.PastParkingReservation;
import io.moj.mobile.android.motion.data.model.parking.UpcomingParkingReservation;
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod;
import io.moj.mobile.android.motion.ui.notification.ActivityObjectExtended;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "motion.db";
    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade on the next open, and
     * onUpgrade here drops and recreates every table, so raising it discards all locally stored
     * rows.
     */
    private static final int DATABASE_VERSION = 55;
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Fixed at class load and exposed read-only through getEntities; a model class not added below
     * is not registered with Cupboard.
     */
    private static final Set<Class<? extends MojioObject>> ENTITIES;

    static {
        Set<Class<? extends MojioObject>> entities = new HashSet<>();

        entities.add(User.class);
        entities.add(Mojio.class);
        entities.add(Vehicle.class);
        entities.add(VinRecord.class);
        entities.add(Trip.class);
        entities.add(VehicleTripState.class);

        entities.add(LocalNextServiceSchedule.class);
        entities.add(LocalServiceSchedule.class);
        entities.add(ActivityObject.class);
        entities.add(ActivityObjectExtended.class);
        entities.add(VehicleActivitySettings.class);
        entities.add(Geofence.class);

        entities.add(Storage.class);

        entities.add(VehicleAggregate.class);
        entities.add(VehicleStatistics.class);

        entities.add(TripPolyline.class);

        entities.add(UpcomingParkingReservation.class);
        entities.add(PastParkingReservation.class);
        entities.add(PaymentMethod.class);

        entities.add(SosContact.class);
        entities.add(SosMessage.class);

        entities.add(ServiceBulletinObj.class);
        entities.add(DeviceConfigurationLocal.class);

        // Wrapped unmodifiable so callers of getEntities cannot add or remove entity classes after
        // registration.
        ENTITIES = Collections.unmodifiableSet(entities);

        // The Gson-backed converter factory must be registered before build() for the built
        // Cupboard to use it, and App.getGson() must already return a usable Gson when this class
        // is first loaded.
        CupboardBuilder builder = new CupboardBuilder();
        builder.registerFieldConverterFactory(
                new GsonFieldConverterFactory(App.getGson()));
        Cupboard cupboard = builder.build();

        for (Class<? extends MojioObject> entity : ENTITIES) {
            cupboard.register(entity);
        }

        // Installs this Cupboard globally, so code that gets the shared Cupboard from
        // CupboardFactory sees these registrations once this class has loaded.
        CupboardFactory.setCupboard(cupboard);
    }


    /**
     * Kept so close() can resolve the database file path.
     */
    private Context context;

    public DatabaseHelper(Context context) {
        // A null cursor factory selects the default cursor; the name and version decide which file
        // is opened and whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by SQLiteOpenHelper only when the database is first created.
        DatabaseWrapper.wrap(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored: every upgrade, from any version, drops all tables
        // and rebuilds them empty, so no data is migrated here.
        DatabaseWrapper.wrap(db).dropAllTables();
        DatabaseWrapper.wrap(db).createTables();
    }

    @Override
    public synchronized void close() {
        // The database is closed first, and only then is the file at the path resolved from
        // DATABASE_NAME deleted if it exists, so the next open starts from an empty database and
        // runs onCreate.
        super.close();

        String version = context.getDatabasePath(DATABASE_NAME).getPath();
        File dbPathFile = new File(version);
        if (dbPathFile.exists()) {
            dbPathFile.delete();
        }
    }

    /**
     * Returns the same unmodifiable set on every call.
     */
    public static Set<Class<? extends MojioObject>> getEntities() {
        return ENTITIES;
    }

    private static SparseArray<DataMigration> getMigrations() {
        SparseArray<DataMigration> migrations = new SparseArray<>();

        StorageMigration storageMigration = new StorageMigration();
        migrations.put(storageMigration.getFromVersion(), storageMigration);

        return migrations;
    }

}
