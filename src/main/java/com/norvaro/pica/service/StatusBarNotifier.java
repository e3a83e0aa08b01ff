package com.norvaro.pica.service;

/**
 * Ids of the app's status-bar notifications; the student event screen cancels the event one when
 * it opens.
 */
public class StatusBarNotifier {
	/** The id of the student event notification (an event question or invitation). */
	public static final int event_notify_start_id = 3000;
}
