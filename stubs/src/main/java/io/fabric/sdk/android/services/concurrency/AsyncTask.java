// Stand-in for the Fabric SDK (not served here): only the members this app calls.
package io.fabric.sdk.android.services.concurrency;

/**
 * Behaves as the platform's AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
