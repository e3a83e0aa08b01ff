/*
 * Keeps a list of observers for each int id and hands each post to the observers of that id that
 * implement NotificationCenterDelegate, on the main thread. addObserver and removeObserver change
 * the shared map under the instance lock. postNotificationName either runs deliver at once or
 * posts it to a main-looper Handler. deliver copies the list under the lock and calls the
 * observers outside it.
 */
package com.norvaro.pica.app;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * In-process observer bus: observers register per int id and get the posts on the UI thread.
 */
public class NotificationCenter {

	public interface NotificationCenterDelegate {
		void didReceivedNotification(int id, Object... args);
	}

	private static final NotificationCenter sInstance = new NotificationCenter();
	private final SparseArray<ArrayList<Object>> mObservers = new SparseArray<ArrayList<Object>>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static NotificationCenter getInstance() {
		return sInstance;
	}

	public synchronized void addObserver(Object observer, int id) {
		ArrayList<Object> list = mObservers.get(id);
		if (list == null) {
			list = new ArrayList<Object>();
			mObservers.put(id, list);
		}
		// Registering the same observer twice for one id is ignored, so it gets each post only
		// once.
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	public synchronized void removeObserver(Object observer, int id) {
		ArrayList<Object> list = mObservers.get(id);
		if (list != null) {
			list.remove(observer);
		}
	}

	/** Delivers at once when called on the UI thread, otherwise posts the delivery to it. */
	public void postNotificationName(final int id, final Object... args) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(id, args);
		} else {
			mHandler.post(new Runnable() {
				public void run() {
					deliver(id, args);
				}
			});
		}
	}

	private void deliver(int id, Object... args) {
		ArrayList<Object> copy;
		synchronized (this) {
			ArrayList<Object> list = mObservers.get(id);
			if (list == null) {
				return;
			}
			// Observers may add or remove observers while they are being called; iterating a copy
			// avoids a ConcurrentModificationException, and no lock is held during the calls.
			copy = new ArrayList<Object>(list);
		}
		for (Object observer : copy) {
			// Observers that do not implement the delegate interface are skipped silently.
			if (observer instanceof NotificationCenterDelegate) {
				((NotificationCenterDelegate) observer).didReceivedNotification(id, args);
			}
		}
	}
}
