package com.jd.jdsports.facebook.callbacks;

/**
 * Tells a listener whether posting is currently possible.
 */
public interface StatusCallback {
	void onStatusChanged(boolean canPost);
}
