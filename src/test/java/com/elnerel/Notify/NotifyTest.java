/*
 * Checks Notify against Robolectric's shadow NotificationManager. Add builds a notification
 * without posting it, Update posts it under id 1 with a title, a text and an intent that opens
 * Slick, and Remove cancels it.
 */
package com.elnerel.Notify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.elnerel.Slick.R;
import com.elnerel.Slick.Slick;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
	Slick slick;
	NotificationManager manager;

	@Before
	public void setUp() {
		slick = Robolectric.buildActivity(Slick.class).setup().get();
		manager = (NotificationManager) slick.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void addBuildsAndUpdatePostsNotification() {
		Notification notification = Notify.Add(slick, "New mail", R.drawable.icon, true);
		assertEquals("New mail", notification.tickerText);
		assertEquals(R.drawable.icon, notification.icon);
		// Masking compares only these three bits, so other flags that Add may set do not affect
		// the check.
		int flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR | Notification.FLAG_SHOW_LIGHTS;
		assertEquals(flags, notification.flags & flags);
		// Passing false leaves FLAG_SHOW_LIGHTS clear.
		assertEquals(0, Notify.Add(slick, "Quiet", R.drawable.icon, false).flags & Notification.FLAG_SHOW_LIGHTS);
		// Add alone has posted nothing under id 1.
		assertNull(shadowOf(manager).getNotification(1));

		Notify.Update(slick, notification, "Slick", "3 messages");
		Notification posted = shadowOf(manager).getNotification(1);
		assertEquals("Slick", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("3 messages", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the posted notification targets the Slick activity.
		assertEquals(Slick.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void removeCancelsPostedNotification() {
		Notify.Update(slick, Notify.Add(slick, "New mail", R.drawable.icon, false), "Slick", "1 message");
		Notify.Remove(slick);
		assertNull(shadowOf(manager).getNotification(1));
		// A size of 0 shows that no other notification is left either.
		assertEquals(0, shadowOf(manager).size());
	}
}
