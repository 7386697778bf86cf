/*
 * Ties one activity to the listeners that receive its activity results. KDNativeActivity walks
 * this list on every result, and the store provider adds itself on open and removes itself on
 * Close.
 */
package com.g5e;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the game's Java parts share of one activity: the activity itself and the listeners for
 * its activity results.
 */
public class KDNativeContext
{
	public interface OnResultListener
	{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Listeners may add or remove themselves at any time, also while a result is handed out.
	 */
	public final List<OnResultListener> onResultListeners = new CopyOnWriteArrayList<OnResultListener>();

	/**
	 * Set once in the constructor and never replaced.
	 */
	private final Activity m_Activity;

	public KDNativeContext(Activity activity)
	{
		m_Activity = activity;
	}

	public Activity getActivity()
	{
		return m_Activity;
	}
}
