/*
 * Holds a static helper that puts a view's window into immersive full screen.
 */
package com.g5e;

import android.view.View;

public class KDUtils
{
	/**
	 * Hides the status and navigation bars in sticky immersive mode, laid out as if they were
	 * never there.
	 */
	public static void setFullscreenUiVisibility(View view)
	{
		// In sticky mode a swipe shows the bars briefly and they hide again; the layout flags keep
		// the content from resizing when that happens.
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
