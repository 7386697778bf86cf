/*
 * An activity that owns one KDNativeContext for its whole life. It passes each activity result to
 * that context's listeners after the framework's own handling.
 */
package com.g5e;

import android.content.Intent;

/**
 * The activity the native game runs in. It holds the KDNativeContext that the game hands to its
 * Java parts.
 */
public class KDNativeActivity extends KDActivity
{
	private final KDNativeContext m_NativeContext = new KDNativeContext(this);

	public KDNativeContext getNativeContext()
	{
		return m_NativeContext;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The list copies on write, so a listener that removes itself during this loop does not
		// break the loop.
		for (KDNativeContext.OnResultListener listener : m_NativeContext.onResultListeners)
			listener.onActivityResult(requestCode, resultCode, data);
	}
}
