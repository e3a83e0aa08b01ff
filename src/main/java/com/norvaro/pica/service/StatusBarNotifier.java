package com.norvaro.pica.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.norvaro.pica.R;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.ui.MainTabNavigationActivity;
import com.norvaro.pica.views.ChatView;

/**
 * The app's status-bar notifications: an incoming chat message (id chat_notify_start_id + the
 * chat's id) and a received friend request, each opening the main screen on its place; the
 * student event screen cancels the event one when it opens.
 */
public class StatusBarNotifier {
	/** The id of the student event notification (an event question or invitation). */
	public static final int event_notify_start_id = 3000;
	public static final int request_notify_id = 2000;
	public static final int chat_notify_start_id = 10000;

	/**
	 * Tells of a message stored in the chat; nothing when a selected ChatView shows it, message alerts
	 * are off or the chat's notifications are turned off (its "notification" is 1).
	 */
	public static void notifyChat(Context context, long chatId, String body) {
		Uri chat = ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId);
		Cursor c = context.getContentResolver().query(chat, new String[] {"notification"}, null, null, null);
		boolean off = c != null && c.moveToFirst() && c.getInt(0) == 1;
		if (c != null) c.close();
		if (off || ChatView.isChatSelected(chatId) || "false".equals(Imps.ProviderSettings.getStringValue(context.getContentResolver(), 1,
				Imps.ProviderSettings.ENABLE_NOTIFICATION))) {
			return;
		}
		c = context.getContentResolver().query(ContentUris.withAppendedId(Imps.Contacts.CONTENT_URI, chatId),
				new String[] {"nickname"}, null, null, null);
		String name = c != null && c.moveToFirst() ? c.getString(0) : null;
		if (c != null) c.close();
		Intent open = new Intent(Intent.ACTION_VIEW, chat);
		notify(context, (int) (chat_notify_start_id + chatId), R.drawable.groupchat_icon, name, body, open);
	}

	/** Tells of a friend request from the address; the tap opens the Find tab's requests. */
	public static void notifyRequest(Context context, long providerId, String from, String name) {
		Intent open = new Intent("android.intent.action.IM_MANAGE_SUBSCRIPTION");
		open.putExtra("providerId", providerId);
		open.putExtra("from", from);
		open.putExtra("subscriptionType", 3);
		notify(context, request_notify_id, R.drawable.more_plus_friend, context.getString(R.string.friend_requests), name,
				open);
	}

	public static void cancelChat(Context context, long chatId) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) (chat_notify_start_id + chatId));
	}

	/** Posts the notification with the tone chosen in the settings, else the default sound. */
	private static void notify(Context context, int id, int icon, String title, String text, Intent open) {
		String sound = Imps.ProviderSettings.getStringValue(context.getContentResolver(), 1, Imps.ProviderSettings.RINGTONE);
		open.setClass(context, MainTabNavigationActivity.class);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon).setAutoCancel(true)
				.setContentTitle(title).setContentText(text)
				.setContentIntent(PendingIntent.getActivity(context, id, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (sound != null) {
			builder.setSound(Uri.parse(sound));
		} else {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.getNotification());
	}
}
