/*
 * Reads and writes per-user key/value entries through the Mojio storage API and parses the string
 * values the app keeps there. A connection entry uses the key "connection-" plus a Mojio id, and
 * its value is a comma-separated state key, local time and already-connected flag.
 * buildConnectionString writes that value and the parse methods read it back field by field. When
 * UpdateStorageCallback sees a successful server response, it updates the local Storage table
 * before the caller's callback runs. The do-not-disturb setting and the sound settings are stored
 * as Gson JSON maps with string keys.
 */
package io.moj.mobile.android.motion.data.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.moj.java.sdk.Resource;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.values.StorageEntry;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.MojioClient;
import io.moj.mobile.android.motion.data.AsyncDeleterTask;
import io.moj.mobile.android.motion.data.AsyncWriterTask;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback;
import io.moj.mobile.android.motion.data.model.SoundSetting;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.VehicleSound;
import io.moj.mobile.android.motion.service.connection.state.ConnectionState;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StorageHelper {

    public static final String KEY_MOTION_SOUND_VEHICLES = "Motion.Sound.Vehicles";
    public static final String KEY_MOTION_SOUND_GEOFENCES = "Motion.Sound.Geofences";
    public static final String KEY_PREFIX_CONNECTION = "connection-";
    public static final String KEY_DND_SETTINGS_MAP = "MOTION_DND_SETTINGS_MAP";
    public static final String KEY_BADGE_COUNT_TIMESTAMP = "MOTION_COUNT_BADGE_TIMESTAMP";
    public static final String KEY_MOTION_ALLSTATE = "Motion.TMUS.AllState.1";

    /**
     * Sent as the limit query parameter with DEFAULT_STORAGE_LIMIT, so getAllUserStorageCall asks
     * for at most 1000 entries in one call.
     */
    private static final String QUERY_LIMIT = "limit";
    private static final String VALUE_MOTION_ALLSTATE_DECLINED = "declined";
    private static final String VALUE_MOTION_ALLSTATE_ACCEPTED = "accepted";
    private static final int DEFAULT_STORAGE_LIMIT = 1000;
    /**
     * Built once, because the anonymous TypeToken subclass keeps the generic Map<String, Boolean>
     * type that Gson needs at runtime.
     */
    private static final Type DND_SETTINGS_TYPE_TOKEN = new TypeToken<Map<String, Boolean>>() {}.getType();

    private Context context;
    private MojioClient mojioClient;
    private Gson gson;

    public StorageHelper(Context context, MojioClient mojioClient, Gson gson){
        this.context = context;
        this.mojioClient = mojioClient;
        this.gson = gson;
    }

    /**
     * Scans the body's entries for KEY_DND_SETTINGS_MAP and parses the first match; returns null
     * if the body is null or no entry has that key.
     */
    public Map<String, Boolean> parseDndSettings(Response<DataResponse<StorageEntry>> response){
        DataResponse<StorageEntry> dataResponse = response.body();
        if (dataResponse != null) {
            for(StorageEntry entry : dataResponse.getData()){
                if (entry.getKey().equals(KEY_DND_SETTINGS_MAP)) {
                    return parseDndSettings(entry);
                }
            }
        }
        return null;
    }

    public Map<String, Boolean> parseDndSettings(StorageEntry storageValue){
        // Gson returns null for a null value and throws JsonSyntaxException for malformed JSON;
        // neither case is caught here.
        return gson.fromJson(storageValue.getValue(), DND_SETTINGS_TYPE_TOKEN);
    }

    /**
     * The value layout is "stateKey,time,alreadyConnected"; a value without any comma gives null,
     * even if it holds a lone state key.
     */
    public ConnectionState parseConnectionState(@NonNull Storage storage){
        String stateTimeAndMigrationFlag = storage.getValue();
        if (stateTimeAndMigrationFlag != null && stateTimeAndMigrationFlag.contains(",")) {
            String[] parts = stateTimeAndMigrationFlag.split(",");

            // split drops trailing empty strings, so a value of just "," gives an empty array, and
            // this check keeps parts[0] from failing.
            if (parts.length > 0) {
                return ConnectionState.fromKey(parts[0]);
            } // else this is left as null
        }
        return null;
    }

    public long parseConnectionTimestamp(@NonNull Storage storage){
        long timestamp = 0;

        String stateTimeAndMigrationFlag = storage.getValue();
        if (stateTimeAndMigrationFlag != null && stateTimeAndMigrationFlag.contains(",")) {
            String[] parts = stateTimeAndMigrationFlag.split(",");

            if (parts.length > 1) {
                // Reads the second field, so "k,1500,true" gives 1500; Long.valueOf throws
                // NumberFormatException if that field is not a whole number, and a missing field
                // leaves 0.
                timestamp = Long.valueOf(parts[1]);
            }
        }
        return timestamp;
    }


    public boolean parseAlreadyConnectedStatus(@NonNull Storage storage){
        boolean alreadyConnectedStatus = false;

        String stateTimeAndMigrationFlag = storage.getValue();
        if (stateTimeAndMigrationFlag != null && stateTimeAndMigrationFlag.contains(",")) {
            String[] parts = stateTimeAndMigrationFlag.split(",");

            if (parts.length > 2) {
                // Boolean.valueOf is true only for "true" in any letter case; any other text, or a
                // missing third field, gives false.
                alreadyConnectedStatus = Boolean.valueOf(parts[2]);
            }
        }

        return alreadyConnectedStatus;
    }

    public boolean parseAllstateSetting(@NonNull Storage storage){
        // Only a value equal to "accepted", ignoring case, counts as enabled; "declined", null or
        // any other value gives false.
        return storage.getValue() != null && storage.getValue().equalsIgnoreCase(VALUE_MOTION_ALLSTATE_ACCEPTED);
    }

    public String parseConnectionMojioId(@NonNull Storage storage){
        String mojioId = null;
        if (!TextUtils.isEmpty(storage.getKey())) {
            // replaceFirst removes the first "connection-" wherever it occurs, so "connection-abc"
            // gives "abc"; an empty or null key returns null.
            mojioId = storage.getKey().replaceFirst(KEY_PREFIX_CONNECTION, "");
        }
        return mojioId;
    }

    public void clearConnectionState(String mojioId, Callback<String> callback){
        String userId = Preference.PRIMARY_USER.getValue(context);
        String storageId = getConnectionKey(mojioId);

        // Deletes the connection entry on the server; the matching local Storage row is removed
        // only after the server reports success.
        mojioClient.storage()
                .deleteStorage(Resource.USER.getPath(), userId, storageId)
                .enqueue(new UpdateStorageCallback(callback, storageId, true));
    }

    public void updateConnectionState(String mojioId, ConnectionState connectionState, boolean isMigration, Callback<String> callback){
        String userId = Preference.PRIMARY_USER.getValue(context);
        String storageId = getConnectionKey(mojioId);

        // With a null state nothing is sent and callback is never called.
        if (connectionState != null) {
            // isMigration is written as the third, already-connected field of the value.
            mojioClient.storage()
                    .updateStorage(Resource.USER.getPath(), userId, storageId,
                            buildConnectionString(context, connectionState, isMigration))
                    .enqueue(new UpdateStorageCallback(callback, storageId, false));
        }
    }

    public void updateDndSetting(Map<String, Boolean> dndSettings, String mojioId, boolean newValue, RequestHelper requestHelper, Callback<String> callback, String requestMessage){
        // A null mojioId sends nothing and leaves callback uncalled.
        if (mojioId != null) {
            String userId = Preference.PRIMARY_USER.getValue(context);

            // Copies the given map so the caller's map is not modified; the entry for mojioId is
            // added or overwritten, and the whole map is stored as JSON under
            // KEY_DND_SETTINGS_MAP.
            Map<String, Boolean> newDndSettings = new HashMap<>(dndSettings);
            newDndSettings.put(mojioId, newValue);
            String jsonDndSettings = App.getGson().toJson(newDndSettings);
            Request<String> updateDndRequest;
            updateDndRequest = new Request<>(App.getMojioClient().storage()
                    .updateStorage(Resource.USER.getPath(), userId, KEY_DND_SETTINGS_MAP, jsonDndSettings))
                    .withCallback(callback)
                    .withMessage(requestMessage
                    );
            // Routed through requestHelper, so this request becomes that helper's last batch and
            // can be sent again with retry.
            requestHelper.enqueue(updateDndRequest);
        }
    }

    public void updateAllstateSetting(boolean enable){
        String userId = Preference.PRIMARY_USER.getValue(context);

        // Writes "accepted" or "declined"; the response goes to a
        // StorageUpdateDataPersistingCallback created for this key.
        App.getMojioClient().storage()
                .updateStorage(Resource.USER.getPath(), userId, KEY_MOTION_ALLSTATE,
                        enable ? VALUE_MOTION_ALLSTATE_ACCEPTED : VALUE_MOTION_ALLSTATE_DECLINED)
                .enqueue(new StorageUpdateDataPersistingCallback(KEY_MOTION_ALLSTATE));
    }

    // STATIC

    public static String getConnectionKey(String mojioId){
        return KEY_PREFIX_CONNECTION + mojioId;
    }

    public static Call<DataResponse<StorageEntry>> getAllUserStorageCall(String userId){
        Map<String, Integer> queries = new HashMap<>();
        queries.put(QUERY_LIMIT, DEFAULT_STORAGE_LIMIT);
        // Only builds the Call; the caller must enqueue or execute it.
        return App.getMojioClient().storage().getStorage(Resource.USER.getPath(), userId, queries);
    }

    /**
     * Has three outcomes: a null storage or value gives null, JSON that Gson maps to null (such as
     * "null" or an empty string) gives an empty map, and malformed JSON gives null.
     */
    public static Map<String, VehicleSound> getVehicleSoundMap(Storage storage){
        Map<String, VehicleSound> map = null;

        if (storage != null && storage.getValue() != null) {
            Type stringVehicleSoundMap = new TypeToken<Map<String, VehicleSound>>(){}.getType();

            try {
                map = App.getGson().fromJson(storage.getValue(), stringVehicleSoundMap);
                if (map == null) {
                    map = new HashMap<>();
                }
            } catch (JsonSyntaxException jse) {
                // Value was malformed for some reason
                map = null;
            }
        }
        return map;
    }

    /**
     * Same rules as getVehicleSoundMap, with SoundSetting values.
     */
    public static Map<String, SoundSetting> getGeofenceSoundMap(Storage storage){
        Map<String, SoundSetting> map = null;

        if (storage != null && storage.getValue() != null) {
            Type stringVehicleSoundMap = new TypeToken<Map<String, SoundSetting>>(){}.getType();

            try {
                map = App.getGson().fromJson(storage.getValue(), stringVehicleSoundMap);
                if (map == null) {
                    map = new HashMap<>();
                }
            } catch (JsonSyntaxException jse) {
                // Value was malformed for some reason
                map = null;
            }
        }

        return map;
    }

    public static String buildConnectionString(Context context, ConnectionState connectionState, boolean alreadyConnected){
        // Joins the state key, the current local time and the flag with commas, so key "k" gives
        // "k,<time>,false"; a null state returns null. The field order must match the order the
        // parse methods read.
        return connectionState != null ? connectionState.getKey() + ","
                + TimeUtils.getCurrentLocalTime(context) + ","
                + String.valueOf(alreadyConnected) : null;
    }

    // CALLBACK

    private static class UpdateStorageCallback implements Callback<String>{

        /**
         * May be null; each forward to it is null-checked.
         */
        private final Callback<String> wrappedCallback;
        private final String storageId;
        private final boolean isDelete;

        public UpdateStorageCallback(Callback<String> wrapped, String id, boolean deletion) {
            wrappedCallback = wrapped;
            storageId = id;
            isDelete = deletion;
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if (response.isSuccessful()) {
                if (!isDelete) {
                    // After a successful update, the response body is stored locally as the value
                    // for storageId through an AsyncWriterTask.
                    Storage storage = new Storage(storageId, response.body());
                    new AsyncWriterTask(storage).execute();
                } else {
                    // After a successful delete, the Storage rows whose Id equals storageId are
                    // removed.
                    new AsyncDeleterTask(Storage.class, Selection.equals("Id"), new String[]{storageId}).execute();
                }
                if (wrappedCallback != null) {
                    wrappedCallback.onResponse(call, response);
                }
            } else {
                if (wrappedCallback != null) {
                    // Unsuccessful responses are forwarded through onResponse rather than
                    // onFailure, and nothing is written or deleted locally.
                    wrappedCallback.onResponse(null, response); // Passing a null call here
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            if (wrappedCallback != null) {
                // A failed call leaves the local Storage table unchanged.
                wrappedCallback.onFailure(null, t); // Passing a null call here
            }
        }
    }
}
