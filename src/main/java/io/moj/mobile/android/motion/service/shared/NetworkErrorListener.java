/*
 * Receives failed vehicle updates; a null code means no HTTP response.
 */
package io.moj.mobile.android.motion.service.shared;

public interface NetworkErrorListener {
	void onUpdateError(Integer responseCode);
}
