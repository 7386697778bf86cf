/*
 * Robolectric tests of ActivityG5KD as the native game sees it. They cover: NativeInterface filled
 * before onCreate callbacks, a fullscreen black window with no title, lifecycle callbacks in
 * registration order, back presses and results that a callback returning true keeps to itself, the
 * splash fade, and orientation following auto-rotate. Each test launches a fresh activity through
 * AppStart.launch.
 */
package com.fentario.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.april.NativeInterface;
import com.g5e.KDNativeContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityG5KDTest
{
	@Test
	public void startFillsNativeInterfaceBeforeOnCreateCallbacksInAFullscreenBlackWindow() throws Exception
	{
		// NativeInterface is static and keeps its values from earlier tests, so clearing a field
		// here proves this launch writes it again.
		NativeInterface.packageName = null;
		ActivityController<ActivityG5KD> controller = AppStart.launch();
		final ActivityG5KD activity = controller.get();
		final List<String> seen = new ArrayList<>();
		// Registered after the activity is built but before setup drives onCreate, so the callback
		// sees exactly what exists when callbacks fire.
		activity.registerOnCreate(state -> {
			seen.add(NativeInterface.activity == activity ? "activity" : "no activity");
			seen.add(NativeInterface.packageName + " " + NativeInterface.versionCode + " " + NativeInterface.versionName);
			seen.add(NativeInterface.apkPath != null ? "apkPath" : "no apkPath");
			return null;
		});
		controller.setup();

		// Only whether apkPath is set is checked, not its value.
		assertEquals(Arrays.asList("activity", "com.g5e.motopg.android 1 1.0", "apkPath"), seen);
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The decor background must be a plain ColorDrawable; any other drawable fails the cast.
		assertEquals(0xFF000000, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
	}

	@Test
	public void lifecycleEventsRunTheirCallbacksInOrder() throws Exception
	{
		ActivityController<ActivityG5KD> controller = AppStart.launch();
		ActivityG5KD activity = controller.get();
		final List<String> events = new ArrayList<>();
		// Two callbacks per event, tagged a and b, so the expected list checks both that every
		// event fires and that callbacks run in registration order.
		for (final String tag : new String[] { "a", "b" })
		{
			activity.registerOnCreate(state -> { events.add("create " + tag); return null; });
			activity.registerOnStart(() -> { events.add("start " + tag); return null; });
			activity.registerOnResume(() -> { events.add("resume " + tag); return null; });
			activity.registerOnPause(() -> { events.add("pause " + tag); return null; });
			activity.registerOnStop(() -> { events.add("stop " + tag); return null; });
			activity.registerOnRestart(() -> { events.add("restart " + tag); return null; });
			activity.registerOnDestroy(() -> { events.add("destroy " + tag); return null; });
			activity.registerOnNewIntent(intent -> { events.add("intent " + intent.getAction() + " " + tag); return null; });
			activity.registerOnConfigurationChanged(config -> { events.add("config " + config.orientation + " " + tag); return null; });
		}
		controller.setup();
		controller.newIntent(new Intent("push"));
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// ORIENTATION_LANDSCAPE is 2, which is why the expected list reads "config 2".
		controller.configurationChange(landscape);
		// The manifest lets the activity handle the change, so it is not recreated.
		assertSame(activity, controller.get());
		// Going through stop and restart shows that onRestart fires before the second start, and
		// that resume, pause and stop run again for every callback.
		controller.pause().stop().restart().resume().pause().stop().destroy();

		assertEquals(Arrays.asList("create a", "create b", "start a", "start b", "resume a", "resume b",
				"intent push a", "intent push b", "config 2 a", "config 2 b",
				"pause a", "pause b", "stop a", "stop b", "restart a", "restart b", "start a", "start b",
				"resume a", "resume b", "pause a", "pause b", "stop a", "stop b", "destroy a", "destroy b"), events);
	}

	@Test
	public void backPressRunsTheDefaultOnlyWhenNoCallbackReturnsTrue() throws Exception
	{
		// Each half uses a fresh activity, because the first back press finishes its activity.
		ActivityG5KD activity = AppStart.launch().setup().get();
		final List<String> ran = new ArrayList<>();
		activity.registerOnBackPressed(() -> { ran.add("false"); return false; });
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		activity = AppStart.launch().setup().get();
		// Returning true stops the default, so the activity stays open, yet the callback
		// registered after it still runs, as "after" shows.
		activity.registerOnBackPressed(() -> { ran.add("true"); return true; });
		activity.registerOnBackPressed(() -> { ran.add("after"); return false; });
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(Arrays.asList("false", "true", "after"), ran);
	}

	@Test
	public void activityResultReachesTheContextListenersOnlyWhenNoCallbackReturnsTrue() throws Exception
	{
		ActivityG5KD activity = AppStart.launch().setup().get();
		final List<String> ran = new ArrayList<>();
		// A listener that removes itself while the result is handed out does not stop the next.
		activity.getNativeContext().onResultListeners.add(new KDNativeContext.OnResultListener()
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				ran.add("first " + requestCode);
				activity.getNativeContext().onResultListeners.remove(this);
			}
		});
		// Added after the listener that removes itself, so both run for request 1 and only this
		// one is left for request 3.
		activity.getNativeContext().onResultListeners.add((requestCode, resultCode, data) -> ran.add("second " + requestCode));
		// Returns true only for request code 2. That keeps that result from every context
		// listener, while both callbacks still run.
		activity.registerOnActivityResult((requestCode, resultCode, data) -> { ran.add("callback " + requestCode); return requestCode == 2; });
		activity.registerOnActivityResult((requestCode, resultCode, data) -> { ran.add("callback2 " + requestCode); return false; });

		activity.onActivityResult(1, Activity.RESULT_OK, null);
		activity.onActivityResult(2, Activity.RESULT_OK, null);
		activity.onActivityResult(3, Activity.RESULT_OK, null);

		// Request 1 runs both callbacks, then first, which removes itself, then second. Request 2
		// runs only the callbacks. Request 3 runs the callbacks and then second alone.
		assertEquals(Arrays.asList("callback 1", "callback2 1", "first 1", "second 1",
				"callback 2", "callback2 2",
				"callback 3", "callback2 3", "second 3"), ran);
	}

	@Test
	public void splashShowsTheLogoUntilDismissedThenFadesOutForGood() throws Exception
	{
		// Leaving while the game still loads takes the splash window with the activity.
		ActivityController<ActivityG5KD> left = AppStart.launch().setup();
		// Right after setup the splash is present: an ImageView window of type
		// LAST_APPLICATION_WINDOW.
		assertNotNull(AppStart.splash(left.get()));
		left.pause().stop().destroy();
		assertNull(AppStart.splash(left.get()));

		ActivityG5KD activity = AppStart.launch().setup().get();
		// The splash holds an image from the start, before any dismissal.
		assertNotNull(AppStart.splash(activity).getDrawable());

		// Frames come only as the clock passes them, so the fade takes its 600 ms.
		ShadowChoreographer.setPaused(true);
		activity.dismissSplash();
		// 300 ms in 20 ms steps is about half of the fade, so alpha is strictly between 0 and 1.
		idleInFrames(300);
		float alpha = AppStart.splash(activity).getAlpha();
		assertTrue(alpha > 0 && alpha < 1);
		// 340 ms more makes 640 ms, past the fade. The window is then removed, not left
		// transparent.
		idleInFrames(340);
		assertNull(AppStart.splash(activity));

		// Attaching again and dismissing again shows that neither brings the splash back.
		activity.onAttachedToWindow();
		activity.dismissSplash();
		assertNull(AppStart.splash(activity));
	}

	@Test
	public void orientationFollowsTheAutoRotateSetting() throws Exception
	{
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Auto-rotate is on before launch, so the activity starts with SCREEN_ORIENTATION_SENSOR.
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
		ActivityG5KD activity = AppStart.launch().setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

		// With auto-rotate off and nothing requested, the orientation falls back to UNSPECIFIED.
		setAutoRotate(resolver, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		// A requested LANDSCAPE becomes SENSOR_LANDSCAPE while auto-rotate is on, allowing both
		// landscape sides, and goes back to plain LANDSCAPE when it is off.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setAutoRotate(resolver, 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		setAutoRotate(resolver, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		// Portrait maps the same way: SENSOR_PORTRAIT with auto-rotate, PORTRAIT without it.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setAutoRotate(resolver, 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		setAutoRotate(resolver, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	/**
	 * Advances the main looper clock in 20 ms steps, rounded up to a whole step: 300 ms gives 15
	 * steps and 340 ms gives 17. The animation therefore sees time move one frame-sized step at a
	 * time.
	 */
	private static void idleInFrames(int milliseconds)
	{
		for (int elapsed = 0; elapsed < milliseconds; elapsed += 20)
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	private static void setAutoRotate(ContentResolver resolver, int value)
	{
		// As the system does: write the setting, then notify its observers.
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, value);
		resolver.notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
		// Idling the main looper lets any observer callback posted there run before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}
}
