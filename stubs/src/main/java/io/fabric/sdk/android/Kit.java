// Stand-in for the Fabric SDK (not served here): only the members this app calls.
package io.fabric.sdk.android;

/**
 * A component started by Fabric.with.
 */
public abstract class Kit {
}
