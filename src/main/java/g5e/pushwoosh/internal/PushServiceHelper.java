/*
 * Checks that a push payload has text under its message key, then posts that text as a
 * notification that opens the app. generateNotification does no check of its own, so a payload
 * that would fail prehandleMessage is still posted if that check is skipped.
 */
package g5e.pushwoosh.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

/**
 * Turns a push message into a notification that opens the app.
 */
public class PushServiceHelper
{
	private static final String KEY_MESSAGE = "message";

	/**
	 * Throws on a message with no text, so no empty notification is posted.
	 */
	public static void prehandleMessage(Context context, Bundle data)
	{
		// A missing bundle and a missing or empty message both throw IllegalArgumentException; the
		// context is not used.
		if (data == null)
			throw new IllegalArgumentException("Push message has no data");
		String message = data.getString(KEY_MESSAGE);
		if (message == null || message.isEmpty())
			throw new IllegalArgumentException("Push message has no text: " + data);
	}

	/**
	 * Posts the message's text under the app's label. Tapping it opens the app's launch activity
	 * with the message's extras.
	 */
	public static void generateNotification(Context context, Bundle data)
	{
		ApplicationInfo appInfo = context.getApplicationInfo();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.putExtras(data);
		// With request code 0 and FLAG_UPDATE_CURRENT there is one pending intent, whose extras
		// each new message replaces. An older notification therefore opens with the newest data.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Id 0 is used every time, so a new message replaces the notification already shown
		// instead of adding a second one. Auto-cancel removes it when it is tapped.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(appInfo.icon)
				.setContentTitle(context.getPackageManager().getApplicationLabel(appInfo))
				.setContentText(data.getString(KEY_MESSAGE))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
	}
}
