/*
 * Shared helpers plus one printing run. launch resolves the activity class from the launch intent.
 * splash finds the splash window. installBillingService makes the billing bind intent resolve to a
 * BillingServiceStandIn. pollProduct retries a product lookup. The start test follows the game's
 * first steps in order: launch, dismiss the splash, then open the store and look up a product,
 * printing each result.
 */
package com.fentario.xpromo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.vending.billing.BillingServiceStandIn;
import com.april.NativeInterface;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: launches the app as Android's launcher does and prints what the screen holds, then
 * plays the native game's part once. Not named like a test, so the test run skips it; README.md
 * gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	/**
	 * Builds the activity for the package's launch intent, resolved from the manifest, as Android's
	 * launcher starts it. The caller drives it on, to resumed and visible with setup().
	 */
	@SuppressWarnings("unchecked")
	public static ActivityController<ActivityG5KD> launch() throws ClassNotFoundException
	{
		Context app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage finds the manifest's MAIN/LAUNCHER activity, so the test uses
		// whatever activity the manifest names.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The cast is unchecked; if the named class is not on the classpath, Class.forName throws
		// ClassNotFoundException.
		Class<ActivityG5KD> activityClass = (Class<ActivityG5KD>) Class.forName(intent.getComponent().getClassName());
		// onCreate has not run yet, so a test can register callbacks before it calls setup().
		return Robolectric.buildActivity(activityClass, intent);
	}

	/**
	 * The splash window over the activity's content, or null when none is shown.
	 */
	public static ImageView splash(ActivityG5KD activity)
	{
		// Goes through every view Robolectric's window manager holds for the activity. The first
		// ImageView whose window type is LAST_APPLICATION_WINDOW counts as the splash.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
			if (view instanceof ImageView && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.LAST_APPLICATION_WINDOW)
				return (ImageView) view;
		return null;
	}

	/**
	 * Installs the Play billing stand-in as the Play Store app would offer it: a service that
	 * answers the billing bind intent, and binds to the given stand-in.
	 */
	public static void installBillingService(BillingServiceStandIn billing)
	{
		Application app = RuntimeEnvironment.getApplication();
		// The intent names the package explicitly, because bindService needs an explicit intent.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// Calling this twice adds the service only once. The intent filter lets the package
		// manager resolve the bind action to this component.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(bind.getAction()));
		// Binding with this intent now connects to the given billing object, so each test can
		// install its own.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, billing);
	}

	/**
	 * Polls GetProduct as the game does, while it throws 5 (details not there yet).
	 */
	public static KDNativeStore.Product pollProduct(KDNativeStore.Provider store, String productID) throws InterruptedException
	{
		// Makes at most 501 calls: tries counts from 0, and the error is rethrown when tries
		// reaches 500. Any code other than 5 is rethrown at once.
		for (int tries = 0; ; tries++)
		{
			try
			{
				return store.GetProduct(productID);
			}
			catch (KDNativeError e)
			{
				if (e.code != 5 || tries == 500)
					throw e;
			}
			// The billing connection arrives on the main looper.
			ShadowLooper.idleMainLooper();
			// The sleep gives background billing work time between polls, about 5 s in all.
			Thread.sleep(10);
		}
	}

	@Test
	public void start() throws Exception
	{
		// Drives the activity to resumed and visible, as a launched app would be.
		ActivityG5KD activity = launch().setup().get();
		Window window = activity.getWindow();
		System.out.println("Launched: " + activity.getClass().getName());
		System.out.println("Fullscreen: " + ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
				+ ", title bar: " + !window.hasFeature(Window.FEATURE_NO_TITLE));
		System.out.println("Splash shown: " + (splash(activity) != null));
		System.out.println("NativeInterface: activity=" + NativeInterface.activity.getClass().getSimpleName()
				+ " packageName=" + NativeInterface.packageName + " versionCode=" + NativeInterface.versionCode
				+ " versionName=" + NativeInterface.versionName + " apkPath=" + NativeInterface.apkPath);

		// The native game dismisses the splash once it has drawn its first frame.
		activity.dismissSplash();
		// 700 ms covers the 600 ms fade with time to spare, so the splash should print as gone.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		System.out.println("Splash after dismissSplash: " + (splash(activity) != null ? "shown" : "gone"));

		// The game opens the store and looks a product up.
		BillingServiceStandIn billing = new BillingServiceStandIn(activity);
		installBillingService(billing);
		billing.addSku("coins_100", "inapp", "$0.99", "USD", "100 coins", "A bag of 100 coins");
		// A null config is accepted. Without a billing service the constructor throws
		// KDNativeError, so installBillingService must come first.
		KDNativeStore store = new KDNativeStore(activity.getNativeContext(), null);
		// The first lookups throw code 5 until the billing details arrive, and pollProduct waits
		// them out.
		KDNativeStore.Product product = pollProduct(store.getProvider(), "coins_100");
		System.out.println("Store " + store.getProvider().GetTitle() + ": " + product.GetID() + " \"" + product.GetLocalizedTitle()
				+ "\" (" + product.GetLocalizedDescription() + ") " + product.GetLocalizedPrice() + " " + product.GetCurrencyCode());
		// Close unbinds the billing service and removes the provider from the result listeners, as
		// KDStoreTest checks.
		store.getProvider().Close();
	}
}
