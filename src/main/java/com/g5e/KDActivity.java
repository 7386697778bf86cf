/*
 * Base activity with a fullscreen, title-less window on a black background, whose requested
 * orientation follows the system auto-rotate setting, plus an optional splash image overlaid until
 * dismissed. onCreate registers a settings observer and runs it once, so the starting orientation
 * already matches the setting, and onDestroy unregisters it. When the activity attaches to its
 * window, the splash is added straight to the window manager if a drawable named logo exists.
 * dismissSplash fades it out and removes it. m_Splash and m_SplashDismissed keep the overlay from
 * being added again while it is shown or after dismissal, and from being removed twice.
 */
package com.g5e;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

@SuppressLint("Registered")
public class KDActivity extends Activity
{
	/**
	 * The handler is created while the activity is constructed, so it posts to that thread's
	 * looper, and the settings observer delivers its onChange calls through it.
	 */
	protected final Handler m_Handler = new Handler();

	private ImageView m_Splash;
	/**
	 * This flag is set whenever dismissSplash runs, even if no splash was shown, so a later
	 * onAttachedToWindow won't create one.
	 */
	private boolean m_SplashDismissed;

	// allow toggling sensor orientation when the system setting changes
	private final ContentObserver m_SystemSettingsObserver = new ContentObserver(m_Handler)
	{
		@Override
		public boolean deliverSelfNotifications()
		{
			return true;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			// When auto-rotate is on, each fixed request is widened to its sensor variant:
			// LANDSCAPE becomes SENSOR_LANDSCAPE, and UNSPECIFIED becomes SENSOR. Any other
			// requested orientation is left untouched, and a missing setting reads as 0, which
			// counts as off.
			if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0)
			{
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
			else
			{
				// With auto-rotate off, the mapping is reversed, so SENSOR_LANDSCAPE goes back to
				// LANDSCAPE, and switching the setting on and then off restores the original
				// request.
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// The two-argument overload never reads the Uri, so passing null changes nothing.
			onChange(selfChange, null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Descendant URIs are observed too, and the immediate onChange call applies the current
		// setting at once instead of waiting for the first change.
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, m_SystemSettingsObserver);
		m_SystemSettingsObserver.onChange(true);

		// hide the title bar before calling the superclass
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// fullscreen window
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// black window background
		getWindow().setBackgroundDrawableResource(android.R.color.black);

		// below Lollipop the keyboard neither resizes nor pans the view
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}

		super.onCreate(savedInstanceState);

		// re-apply fullscreen UI visibility whenever the system UI visibility changes
		final View windowView = getWindow().getDecorView();
		windowView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				KDUtils.setFullscreenUiVisibility(windowView);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		getContentResolver().unregisterContentObserver(m_SystemSettingsObserver);
		// A splash not yet dismissed leaves with the activity, so its window isn't leaked.
		if (m_Splash != null)
		{
			getWindowManager().removeViewImmediate(m_Splash);
			m_Splash = null;
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Only regaining focus reapplies the KDUtils visibility flags, so returning from another
		// window restores the fullscreen state.
		if (hasFocus)
		{
			View windowView = getWindow().getDecorView();
			KDUtils.setFullscreenUiVisibility(windowView);
		}
	}

	public void dismissSplash()
	{
		m_SplashDismissed = true;

		// fade out the splash screen view, then remove it
		if (m_Splash != null)
		{
			// The field is cleared before the fade starts, so a second dismissSplash or an
			// onDestroy during the 600 ms animation won't remove the same view again. The local
			// copy keeps the view for the listener.
			final ImageView splash = m_Splash;
			m_Splash = null;

			// This animates alpha from its current value down to 0, and the accelerating
			// interpolator puts most of the visible fade near the end of the 600 ms.
			Animator anim = ObjectAnimator.ofFloat(splash, "alpha", 0);
			anim.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// The view is removed only once the fade ends, and clearing the drawable
					// afterwards drops the view's reference to the logo image.
					getWindowManager().removeView(splash);
					splash.setImageDrawable(null);
				}
			});
			anim.setDuration(600).setInterpolator(new AccelerateInterpolator());
			anim.start();
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		if (m_Splash == null && !m_SplashDismissed)
		{
			// getIdentifier returns 0 when the app has no drawable named logo, and in that case no
			// splash is created.
			int drawableId = getResources().getIdentifier("drawable/logo", null, getPackageName());
			if (drawableId != 0)
			{
				m_Splash = new ImageView(this);
				m_Splash.setImageResource(drawableId);
				m_Splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
				KDUtils.setFullscreenUiVisibility(m_Splash);
				// The splash is added as its own window of type LAST_APPLICATION_WINDOW, laid out
				// over the whole screen with a translucent pixel format, not inside the activity's
				// view tree.
				getWindowManager().addView(m_Splash,
						new WindowManager.LayoutParams(
								WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
								WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
								PixelFormat.TRANSLUCENT));
			}
		}

		super.onAttachedToWindow();
	}
}
