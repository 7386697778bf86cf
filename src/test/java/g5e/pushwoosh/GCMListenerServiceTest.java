/*
 * Checks under Robolectric that a GCM message delivered to GCMListenerService posts exactly one
 * notification, whose text is the message and whose tap opens ActivityG5KD carrying that message,
 * and that the service then stops itself. It also checks that a message carrying only a title, or
 * no extras at all, posts nothing. Each test starts the service through deliver and then reads
 * what was posted from the shadowed NotificationManager.
 */
package g5e.pushwoosh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fentario.xpromo.ActivityG5KD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMListenerServiceTest
{
	/**
	 * Starts the listener service as GCM delivers a message: its sender and data as extras.
	 */
	private static GCMListenerService deliver(Intent message)
	{
		// startCommand(0, 1) passes flags 0 and start id 1, so a service that calls stopSelf with
		// its start id is seen as stopped by itself.
		return Robolectric.buildService(GCMListenerService.class, message).create().startCommand(0, 1).get();
	}

	private static NotificationManager notifications()
	{
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aMessagePostsANotificationThatOpensTheApp()
	{
		GCMListenerService service = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", "1234").putExtra("message", "New races are waiting"));

		assertEquals(1, shadowOf(notifications()).size());
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("New races are waiting", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The message carries no title extra, so "Game" is the title the service is expected to
		// supply on its own.
		assertEquals("Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// getSavedIntent gives the intent wrapped by the content PendingIntent, which is the
		// activity and extras a tap on the notification would start.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityG5KD.class.getName(), opens.getComponent().getClassName());
		assertEquals("New races are waiting", opens.getStringExtra("message"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aMessageWithoutTextOrDataPostsNothing()
	{
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234").putExtra("title", "no text"));
		// This is the empty case: the intent has no extras at all, neither a sender nor data.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		assertEquals(0, shadowOf(notifications()).size());
	}
}
