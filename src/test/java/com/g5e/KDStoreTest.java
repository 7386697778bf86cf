/*
 * Robolectric tests of KDStore, driven through KDNativeStore as the native game drives it: open,
 * look up, buy, finish, restore, then poll for changed requests. setUp launches the activity and
 * creates a BillingServiceStandIn with one SKU. open installs it and keeps the store so tearDown
 * can Close it. Results need both background billing work and the main looper, so the helpers loop
 * in await instead of asserting at once.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.BillingServiceStandIn;
import com.fentario.xpromo.ActivityG5KD;
import com.fentario.xpromo.AppStart;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The store as the native game drives it: opened through KDNativeStore, with Play billing's
 * stand-in bound as the Play Store app would offer it.
 */
@RunWith(RobolectricTestRunner.class)
public class KDStoreTest
{
	/**
	 * Purchase JSON as billing returns it; the same strings are the keys of the
	 * unfinished-purchases preferences.
	 */
	private static final String COINS = "{\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\",\"orderId\":\"order-1\",\"purchaseState\":0}";
	private static final String GEMS = "{\"productId\":\"gems_10\",\"purchaseToken\":\"token-2\",\"orderId\":\"order-2\",\"purchaseState\":0}";

	private ActivityG5KD activity;
	private BillingServiceStandIn billing;
	private KDNativeStore store;

	@Before
	public void setUp() throws Exception
	{
		activity = AppStart.launch().setup().get();
		billing = new BillingServiceStandIn(activity);
		billing.addSku("coins_100", "inapp", "$0.99", "USD", "100 coins", "A bag of 100 coins");
	}

	@After
	public void tearDown()
	{
		// Tests that close the store themselves set it to null, so it is not closed twice.
		if (store != null)
			store.getProvider().Close();
	}

	private KDNativeStore open(KDNativeContext nativeContext) throws Exception
	{
		// Installed only here, so a test can replace billing before opening. Without it the
		// constructor throws 27.
		AppStart.installBillingService(billing);
		store = new KDNativeStore(nativeContext, null);
		return store;
	}

	private KDNativeStore open() throws Exception
	{
		return open(activity.getNativeContext());
	}

	/**
	 * The next request the store reports, as the game polls it.
	 */
	private KDNativeStore.Request nextRequest() throws InterruptedException
	{
		final KDNativeStore.Request[] request = new KDNativeStore.Request[1];
		// The array lets the lambda keep the polled request, and await stops as soon as there is
		// one.
		await(() -> (request[0] = store.pollRequest()) != null);
		// await returns quietly on timeout, so this assertion is what reports the failure.
		assertNotNull("no request reported", request[0]);
		return request[0];
	}

	/**
	 * Lets the billing worker and the main looper run until the condition holds, for 5 s at most.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// At most 500 rounds of idling the main looper and sleeping 10 ms, about 5 s. The
		// condition is checked before each round, so one that already holds costs nothing.
		for (int tries = 0; tries < 500 && !condition.getAsBoolean(); tries++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	private SharedPreferences unfinishedPurchases()
	{
		// The file is named after KDStore's class plus ".unfinished"; mode 0 is MODE_PRIVATE.
		return activity.getSharedPreferences(KDStore.class.getName() + ".unfinished", 0);
	}

	private void awaitUnfinished(int count) throws InterruptedException
	{
		// Waits for the exact count, then asserts it, so a timeout fails here.
		await(() -> unfinishedPurchases().getAll().size() == count);
		assertEquals(count, unfinishedPurchases().getAll().size());
	}

	@Test
	public void openFailsWith27WithoutBillingThenBindsAndCloseUnbinds() throws Exception
	{
		try
		{
			// No billing service is installed yet, so opening fails with code 27.
			new KDNativeStore(activity.getNativeContext(), null);
			fail();
		}
		catch (KDNativeError e)
		{
			assertEquals(27, e.code);
		}
		// The failed open leaves no listener on the native context.
		assertTrue(activity.getNativeContext().onResultListeners.isEmpty());

		KDNativeStore.Provider provider = open().getProvider();
		// The provider is itself both the ServiceConnection and the OnResultListener: open binds
		// it and adds it to the context's listeners.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(provider));
		assertTrue(activity.getNativeContext().onResultListeners.contains(provider));
		provider.Close();
		// Cleared so tearDown does not close it again.
		store = null;
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(provider));
		assertFalse(activity.getNativeContext().onResultListeners.contains(provider));
	}

	@Test
	public void getProductIsPolledUntilTheDetailsArriveAndAnUnknownSkuEndsIn24() throws Exception
	{
		KDNativeStore.Provider provider = open().getProvider();
		try
		{
			// The first call starts the lookup and throws 5, because the details are not there
			// yet.
			provider.GetProduct("coins_100");
			fail();
		}
		catch (KDNativeError e)
		{
			assertEquals(5, e.code);
		}
		KDNativeStore.Product product = AppStart.pollProduct(provider, "coins_100");
		assertEquals("coins_100", product.GetID());
		assertEquals("100 coins", product.GetLocalizedTitle());
		assertEquals("A bag of 100 coins", product.GetLocalizedDescription());
		assertEquals("$0.99", product.GetLocalizedPrice());
		assertEquals("USD", product.GetCurrencyCode());

		// An unknown SKU ends in 24 instead of 5.
		assertLookupFails(provider, "missing", 24);
		// Once known to be unavailable, it stays so.
		assertLookupFails(provider, "missing", 24);
	}

	@Test
	public void aFailedLookupMapsTheBillingResponseToItsError() throws Exception
	{
		final int[] billingSupported = new int[1];
		// isBillingSupported answers whatever the loop sets, so one provider meets each billing
		// response in turn.
		billing = new BillingServiceStandIn(activity)
		{
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type)
			{
				return billingSupported[0];
			}
		};
		KDNativeStore.Provider provider = open().getProvider();
		// Each pair is a billing response and the KDNativeError code the lookup must end in: 3
		// gives 27, 2 gives 36 and 6 gives 28.
		int[][] expected = { { 3, 27 }, { 2, 36 }, { 6, 28 } };
		for (int[] pair : expected)
		{
			billingSupported[0] = pair[0];
			// Each error is thrown once; the next call starts a fresh lookup.
			assertLookupFails(provider, "missing", pair[1]);
		}
	}

	private static void assertLookupFails(KDNativeStore.Provider provider, String productID, int code) throws InterruptedException
	{
		try
		{
			AppStart.pollProduct(provider, productID);
			fail();
		}
		catch (KDNativeError e)
		{
			assertEquals(code, e.code);
		}
	}

	@Test
	public void aPurchaseResultIsCanceledOrRefusedByTheSignatureCheck() throws Exception
	{
		KDNativeStore.Provider provider = open().getProvider();
		KDNativeStore.Product product = AppStart.pollProduct(provider, "coins_100");

		// BeginPurchase returns its request at once; the purchase screen starts later, which is
		// why awaitBuyIntent waits for it.
		KDNativeStore.Request canceled = provider.BeginPurchase(product);
		ShadowActivity.IntentSenderRequest buyIntent = awaitBuyIntent(null);
		// A canceled result with the buy intent's request code reaches the provider through the
		// context listeners, and the request reports state 3.
		activity.onActivityResult(buyIntent.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(canceled, nextRequest());
		assertEquals(3, canceled.GetState());
		assertEquals("Purchase canceled.", canceled.GetLocalizedError());

		KDNativeStore.Request refused = provider.BeginPurchase(product);
		// Response 0 with purchase data but a signature the check refuses. The request ends in
		// state 1, with no receipt and nothing stored as unfinished.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", COINS)
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// Passing the previous request makes awaitBuyIntent wait for this second screen instead of
		// returning the first.
		activity.onActivityResult(awaitBuyIntent(buyIntent).requestCode, Activity.RESULT_OK, data);
		assertEquals(refused, nextRequest());
		assertEquals(1, refused.GetState());
		assertNull(refused.GetReceipt());
		assertTrue(unfinishedPurchases().getAll().isEmpty());
	}

	/**
	 * The purchase screen that the store starts for result after the previous one.
	 */
	private ShadowActivity.IntentSenderRequest awaitBuyIntent(ShadowActivity.IntentSenderRequest previous) throws InterruptedException
	{
		ShadowActivity shadow = shadowOf(activity);
		// Compares by identity: a new IntentSenderRequest object means a new screen was started.
		await(() -> shadow.getLastIntentSenderRequest() != previous);
		assertTrue(shadow.getLastIntentSenderRequest() != previous);
		return shadow.getLastIntentSenderRequest();
	}

	@Test
	public void finishPurchaseConsumesThroughBillingOrOnlyForgets() throws Exception
	{
		// Two owned purchases with empty signatures, both marked false in the unfinished file, so
		// open reports each of them as a request.
		billing.addOwnedPurchase("inapp", COINS, "");
		billing.addOwnedPurchase("inapp", GEMS, "");
		unfinishedPurchases().edit().putBoolean(COINS, false).putBoolean(GEMS, false).commit();
		KDNativeStore.Provider provider = open().getProvider();
		// The two requests arrive in either order, so they are matched by product ID.
		KDNativeStore.Request first = nextRequest(), second = nextRequest();
		KDNativeStore.Request coins = first.GetProductID().equals("coins_100") ? first : second;
		KDNativeStore.Request gems = coins == first ? second : first;
		assertEquals(0, coins.GetState());
		assertEquals("order-1", coins.GetOrderID());

		// Consuming removes coins from billing and from the unfinished file, which drops to one
		// entry.
		provider.FinishPurchase(coins, true);
		awaitUnfinished(1);
		// With consume false, gems is only forgotten locally, so billing still owns it, as the
		// last check shows.
		provider.FinishPurchase(gems, false);
		awaitUnfinished(0);
		assertEquals(Arrays.asList("gems_10"), billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
	}

	@Test
	public void openRetriesAStartedConsumeAndDropsAnUnreadableEntry() throws Exception
	{
		billing.addOwnedPurchase("inapp", COINS, "");
		// true marks a consume already started, which open finishes without reporting. "not json"
		// cannot be parsed and is dropped.
		unfinishedPurchases().edit().putBoolean(COINS, true).putBoolean("not json", false).commit();
		open();
		awaitUnfinished(0);
		assertTrue(billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		// Neither entry produced a request for the game.
		assertNull(store.pollRequest());
	}

	@Test
	public void restoreReportsNothingUnpaidOrUnsigned() throws Exception
	{
		KDNativeStore.Provider provider = open().getProvider();
		// With nothing owned, the restore still ends, in state 2.
		KDNativeStore.Request restore = provider.RestorePurchases();
		assertEquals(restore, nextRequest());
		assertEquals(2, restore.GetState());

		// An owned purchase whose signature fails the check is not reported, so the restore again
		// ends in state 2.
		billing.addOwnedPurchase("inapp", COINS, "c2lnbmF0dXJl");
		restore = provider.RestorePurchases();
		assertEquals(restore, nextRequest());
		assertEquals(2, restore.GetState());
	}

	/** An activity of the full version's package, which RestorePurchases checks the licence of. */
	public static class FullVersionActivity extends Activity
	{
		@Override
		public String getPackageName()
		{
			// Appending ".full" makes the store see this context as the full version's package.
			return super.getPackageName() + ".full";
		}
	}

	@Test
	public void restoreOfTheFullVersionIsRefusedByTheLicenceCheck() throws Exception
	{
		// Uses a plain activity in its own KDNativeContext, not ActivityG5KD's, so the store sees
		// the full package name.
		KDNativeStore.Provider provider = open(new KDNativeContext(Robolectric.buildActivity(FullVersionActivity.class).setup().get())).getProvider();
		KDNativeStore.Request restore = provider.RestorePurchases();
		assertEquals(restore, nextRequest());
		// State 1, the same state a refused signature check gives.
		assertEquals(1, restore.GetState());
		assertEquals("purchase_from_Play Store", restore.GetLocalizedError());
	}

	@Test
	public void appLinkAndTitle() throws Exception
	{
		KDNativeStore.Provider provider = open().getProvider();
		assertEquals("http://play.google.com/store/apps/details?id=com.g5e.motopg.android", provider.GetAppLink());
		assertEquals("Play Store", provider.GetTitle());
	}
}
