/*
 * Thin logging wrappers. info logs under the caller's tag; exception logs at error level with the
 * stack trace, always under one fixed tag.
 */
package g5e.pushwoosh.internal.utils;

import android.util.Log;

public class PWLog
{
	private static final String TAG = "Pushwoosh";

	public static void info(String tag, String message)
	{
		Log.i(tag, message);
	}

	public static void exception(Throwable e)
	{
		Log.e(TAG, e.toString(), e);
	}
}
