/*
 * Callback reporting whether a contacts synchronization completed or failed.
 */
package com.norvaro.pica.util;

public interface SynchronizeContactsListener {
	public void onComplete();

	public void onFailed();
}
