package io.moj.mobile.android.motion.ui.shared;

/**
 * This is used by activities that have two methods of retrieving data asynchronously,
 * such as from a local database and a remote server.
 * The order of these data retrieval from each source is indeterminate.
 * It's important to know NOT to assume that data is actually empty (requiring a server refresh), even if one source returns no data,
 * but to actually wait for the source that had data to return it.
 */
public class DataSyncStateMachine {

    private DataSyncState state;

    /**
     * The constructor goes through reset() so a new instance and a reset one both start in
     * NOT_SYNCED.
     */
    public DataSyncStateMachine() {
        reset();
    }

    public void reset() {
        state = DataSyncState.NOT_SYNCED;
    }
    /**
     * Updates the state after data was loaded from the local database.
     *
     * @param hasData true if the local database returned data.
     */
    public void loadedFromDatabase(boolean hasData) {
        //all states need to ensure they can be visited from both "starting points", that is loadedFromDatabase or loadedFromServer
        switch(state) {
            // Until the server has answered, a database load only records whether local data
            // exists, and a repeated load overwrites the earlier result.
            case NOT_SYNCED:
            case SYNCED_LOCALLY_ONLY_WITH_DATA:
            case SYNCED_LOCALLY_ONLY_WITHOUT_DATA:
                state = hasData ? DataSyncState.SYNCED_LOCALLY_ONLY_WITH_DATA :  DataSyncState.SYNCED_LOCALLY_ONLY_WITHOUT_DATA;
                break;
            // Once the server has answered, a database load ends in a fully synced state picked by
            // this load's hasData, except that an empty load after the server reported data still waits for it.
            case REMOTE_RESPONDED_WITH_DATA:
                state = hasData ? DataSyncState.FULLY_SYNCED_WITH_DATA : DataSyncState.SYNCED_LOCALLY_WITHOUT_DATA_AND_REMOTE_RESPONDED;
                break;
            case REMOTE_RESPONDED_WITHOUT_DATA:
            case SYNCED_LOCALLY_WITH_DATA_AND_REMOTE_RESPONDED:
            case SYNCED_LOCALLY_WITHOUT_DATA_AND_REMOTE_RESPONDED:
            case FULLY_SYNCED_WITH_DATA:
            case FULLY_SYNCED_WITHOUT_DATA:
                state = hasData ? DataSyncState.FULLY_SYNCED_WITH_DATA :  DataSyncState.FULLY_SYNCED_WITHOUT_DATA;
                break;
        }
    }

    public void loadedFromServer(boolean hasData) {
        // States not listed here (server already answered, or fully synced) are left unchanged by
        // a further server response.
        switch(state) {
            case NOT_SYNCED:
                state = hasData ? DataSyncState.REMOTE_RESPONDED_WITH_DATA : DataSyncState.REMOTE_RESPONDED_WITHOUT_DATA;
                break;
            // hasData is not read in this case, so both answers lead to the same state.
            case SYNCED_LOCALLY_ONLY_WITH_DATA:
                //remote data right after using cached local data
                state = DataSyncState.SYNCED_LOCALLY_WITH_DATA_AND_REMOTE_RESPONDED;
                break;
            case SYNCED_LOCALLY_ONLY_WITHOUT_DATA:
                //if the server reports data, there is still data left to retrieve
                state = hasData ? DataSyncState.SYNCED_LOCALLY_WITHOUT_DATA_AND_REMOTE_RESPONDED : DataSyncState.FULLY_SYNCED_WITHOUT_DATA;
                break;
        }
    }

    /**
     * Check that both local and remote data is retrieved.
     * NOTE: This doesn't necessarily mean that the constituent datasets were correctly and fully saved to the client,
     *
     * @return true if data was fetched from both local db and remote source.
     */
    public boolean isDataRetrievedFromBothLocalAndRemoteButNotSynced() {
        // This is false for NOT_SYNCED and for every state where only one source has reported, and
        // true for both fully synced states as well.
        return  (state == DataSyncState.SYNCED_LOCALLY_WITH_DATA_AND_REMOTE_RESPONDED ||
                state == DataSyncState.SYNCED_LOCALLY_WITHOUT_DATA_AND_REMOTE_RESPONDED ||
                state == DataSyncState.FULLY_SYNCED_WITH_DATA ||
                state == DataSyncState.FULLY_SYNCED_WITHOUT_DATA);
    }
    /**
     * Check that both local and remote data is retrieved.
     * NOTE: This means that the constituent datasets were correctly and fully saved to the client,
     * and no outstanding work is pending in regards to merging the local and remote datasets.
     *
     * @return true if data is in a fully synced state.
     */
    public boolean isDataFullySynced() {
        return (state == DataSyncState.FULLY_SYNCED_WITH_DATA || state == DataSyncState.FULLY_SYNCED_WITHOUT_DATA);
    }

    /**
     * Check if this dataset is guaranteed to be empty from both the local db and remote store.
     *
     * @return true if both sources are synced and hold no data.
     */
    public boolean isDataGuaranteedEmpty() {
        return      (state == DataSyncState.FULLY_SYNCED_WITHOUT_DATA);
    }

    /**
     * The enum is private, so callers only observe the state through the query methods.
     */
    private enum DataSyncState {
        NOT_SYNCED,
        SYNCED_LOCALLY_ONLY_WITH_DATA,
        SYNCED_LOCALLY_ONLY_WITHOUT_DATA,
        REMOTE_RESPONDED_WITH_DATA,
        REMOTE_RESPONDED_WITHOUT_DATA,
        SYNCED_LOCALLY_WITH_DATA_AND_REMOTE_RESPONDED,
        SYNCED_LOCALLY_WITHOUT_DATA_AND_REMOTE_RESPONDED,
        FULLY_SYNCED_WITH_DATA,
        FULLY_SYNCED_WITHOUT_DATA
    }
}
