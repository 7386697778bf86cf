/*
 * Static fields holding the running activity and its package details. The tests show they are
 * filled before any onCreate callback runs.
 */
package com.april;

import android.app.Activity;

/**
 * What the native game reads of the running activity and its package. ActivityG5KD fills it.
 */
public class NativeInterface
{
	public static Activity activity;
	public static String packageName;
	public static String versionCode;
	public static String versionName;
	public static String apkPath;
}
