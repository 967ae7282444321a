/*
 * Builds a status-bar notification, then posts or refreshes it under one fixed id so that tapping
 * it reopens the calling activity; Remove cancels it by that same id, and Add alone shows nothing
 * until Update posts it.
 */
package com.elnerel.Notify;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class Notify {
	static Notification Add(Activity activity, String ticker, int iconId, boolean show_lights) {
		Notification notification = new Notification(iconId, ticker, System.currentTimeMillis());

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Clear-all does not remove it, but auto-cancel still dismisses it when tapped.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		if (show_lights)
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		return notification;		
	}

	static void Update(Activity activity, Notification notification, String title, String message) {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// Must equal the id in Remove, since the manager replaces and cancels notifications by id.
		final int notification_id = 1; // Arbitrary
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0,
				new Intent(activity, activity.getClass()), 0);

		notification.setLatestEventInfo(activity, title, message, contentIntent);
		manager.notify(notification_id, notification);		
	}

	static void Remove(Activity activity) {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		final int notification_id = 1; // Arbitrary
		manager.cancel(notification_id);
	}
}
