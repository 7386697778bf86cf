/*
 * Receives GCM push messages, logs each one, and passes it to the helper to pre-handle and then
 * show as a notification.
 */
package g5e.pushwoosh;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import g5e.pushwoosh.internal.PushServiceHelper;
import g5e.pushwoosh.internal.utils.PWLog;

public class GCMListenerService extends GcmListenerService
{
	private static final String TAG = GCMListenerService.class.getName();

	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		PWLog.info(TAG, "Received message: " + ((data != null) ? data.toString() : "<null>") + " from: " + from);

		// Exceptions from either step are logged, not rethrown, so they do not escape the service.
		try {
			PushServiceHelper.prehandleMessage(getApplicationContext(), data);

			PushServiceHelper.generateNotification(getApplicationContext(), data);
		} catch (Exception e) {
			PWLog.exception(e);
		}
	}
}
