/*
 * Implements a store provider on top of the in-app billing service bound over AIDL. Every service
 * call runs on one background worker thread, so product lookups, purchases, restores and consumes
 * execute one after another in the order they were queued. Product lookups are polled: GetProduct
 * queues a fetch and throws error 5 until a later call finds the stored Bundle and turns it into a
 * ProductImpl. A purchase launches an IntentSender with a request code from a rotating range, and
 * onActivityResult uses that code to find the RequestImpl in m_Requests, verifies the RSA
 * signature, and records the receipt in a SharedPreferences file until FinishPurchase removes or
 * consumes it. Results reach the native side through context.onRequestStateChanged.
 */
package com.g5e;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KDStore implements
		KDNativeStore.Provider, KDNativeContext.OnResultListener, ServiceConnection
{
	/**
	 * Zero core threads and at most one worker, which exits after one idle second. The unbounded
	 * queue accepts every task before shutdown and runs them in FIFO order. The code depends on
	 * this order: the startup task that waits for the service runs before any later task touches
	 * m_Service.
	 */
	final ExecutorService m_WorkQueue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * These codes arrive in the "RESPONSE_CODE" extra. getResponseDesc turns them into messages,
	 * and GetProduct maps them to native error numbers.
	 */
	public final static int BILLING_RESPONSE_RESULT_OK = 0, // success
			BILLING_RESPONSE_RESULT_USER_CANCELED = 1, // User pressed back or
														// canceled a dialog
			BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2, // Network
																// connection is
																// down
			BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3, // Billing API
																// version is
																// not supported
																// for the type
																// requested
			BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4, // Requested product
															// is not available
															// for purchase
			BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5, // Invalid arguments
															// provided to the
															// API
			BILLING_RESPONSE_RESULT_ERROR = 6, // Fatal error during the API
												// action
			BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7, // Failure to
																// purchase since
																// item is
																// already owned
			BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume
															// since item is not
															// owned
	
	private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222, ACTIVITY_REQUEST_CODE_LAST = 3333;
	// TODO synhronize and save state
	private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;
	/**
	 * Fetch state per product. A key mapped to null means a fetch is queued or running. A non-null
	 * Bundle means the answer has arrived and waits for GetProduct to use it. A missing key means
	 * no fetch is pending.
	 */
	final Map<String, Bundle> m_ProductRequests = new HashMap<String, Bundle>();
	/**
	 * Cache of resolved products. A null value records a details entry that failed to parse, so
	 * later GetProduct calls throw error 24 instead of fetching again.
	 */
	final Map<String, ProductImpl> m_Products = new HashMap<String, ProductImpl>();
	/**
	 * Lets onActivityResult update the same object the caller holds. Entries are only ever added
	 * here. Because codes cycle through a fixed range, a new request replaces any older one that
	 * had the same code.
	 */
	final Map<Integer, RequestImpl> m_Requests = new HashMap<Integer, RequestImpl>();
	/**
	 * Each inner list is one group of subscription SKUs from the SUBS_GROUPS config. Buying a
	 * subscription in a group passes the owned subscriptions of that group as skusToReplace.
	 */
	final List<ArrayList<String>> m_SubscriptionGroups = new ArrayList<ArrayList<String>>();

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected. Worker tasks read
	 * this field directly.
	 */
	private IInAppBillingService m_Service;
	/**
	 * Base64 text of the RSA public key used for purchase signatures and the license check. The
	 * RSA_KEY config entry can override it.
	 */
	private String m_PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiinHQVaxfdZDARaOmKRyAqI+QOx1VMmpvD8uTf3+emI1rwp8XUVPStP3MgkN3uUD033b57OmonB7JfD8YDie9S2217wdvtGfSIihzLvtjFi5e6rYGWaiThcTmlCeeKyruXDWvdH8Kst1etvb0ZY9fWhjde1/gN+xUeVfsd8EgabBmUF7LRKjjxZ/PflC0tUW1uZ/yiubaPkwOabQGhEfckgnDF4BIPK/iFlz1r9hde7vtZgD5zUlpVTaBg6ciZ2z+mAFUHvbWu2Qtvv4Pwwatve89g5l9eL7KxZaYNCd71uAnJExzV5XY7KeFr/oEcXitfU3KsFIyymhL6R0CJ4VMwIDAQAB";
	private static final String KEY_FACTORY_ALGORITHM = "RSA", SIGNATURE_ALGORITHM = "SHA1withRSA";

	private final KDNativeStore.Context context;
	/**
	 * Each key is the raw purchase JSON string. The value is true when the purchase must still be
	 * consumed and false when it only awaits FinishPurchase. Because the file persists across
	 * restarts, the constructor can replay these entries.
	 */
	final SharedPreferences m_UnfinishedPurchases;
	
	public KDStore(final KDNativeStore.Context context) throws JSONException
	{
		this.context = context;
		this.m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", android.content.Context.MODE_PRIVATE);

		{
			JSONObject config = context.getConfig();
			
			if (config != null)
			{
				// optString keeps the built-in key when RSA_KEY is absent.
				m_PublicKey = config.optString("RSA_KEY", m_PublicKey);
				JSONArray SUBS_GROUPS = config.optJSONArray("SUBS_GROUPS");
				if (SUBS_GROUPS != null)
				{
					// The expected shape is an array of string arrays; for example
					// [["a","b"],["c"]] yields two groups. An entry that is not an array makes
					// getJSONArray throw JSONException out of the constructor.
					for (int i = 0; i != SUBS_GROUPS.length(); i++)
					{
						JSONArray jsonSubsGroup = SUBS_GROUPS.getJSONArray(i);
						ArrayList<String> subsGroup = new ArrayList<String>();
						
						for (int j = 0; j != jsonSubsGroup.length(); j++)
							subsGroup.add(jsonSubsGroup.getString(j));
						
						m_SubscriptionGroups.add(subsGroup);
					}
				}
			}
		}
		
		final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// Checks that the store package provides a billing service before trying to bind to it.
		List<ResolveInfo> intentServices = context.getNative().getActivity().getPackageManager().queryIntentServices(intent, 0);
		
		if (intentServices == null || intentServices.isEmpty())
		{
			// With no service to bind, construction fails with native error 27, the same code
			// GetProduct uses when billing is unavailable.
			throw new KDNativeError(27);
		}
		else
		{
			// Binding is asynchronous. m_Service is set later by onServiceConnected, and the
			// queued task below waits for that.
			context.getNative().getActivity().bindService(intent, this, android.content.Context.BIND_AUTO_CREATE);
			// Registers for activity results so that purchase flows started with
			// startIntentSenderForResult come back to onActivityResult.
			context.getNative().onResultListeners.add(this);
	
	        m_WorkQueue.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// Spins on the worker thread until the service connects or Close shuts the
					// queue down. With a single worker, every task queued after this one waits
					// behind it.
					while (!m_WorkQueue.isShutdown() && m_Service == null)
						Thread.yield();
					
					// Replays purchases left from an earlier session. Entries marked true are
					// consumed again. Entries marked false are reported again in state 0 so the
					// native side can call FinishPurchase.
					for (String purchaseData : m_UnfinishedPurchases.getAll().keySet())
					{
						try
						{
							String productId = new JSONObject(purchaseData).getString("productId");
							RequestImpl purchaseRequest = new RequestImpl(productId);
							// State 0 is the same state onActivityResult sets for a verified
							// purchase that is not yet finished.
							purchaseRequest.SetState(0, purchaseData, null);
							boolean consumePurchase = m_UnfinishedPurchases.getBoolean(purchaseData, false);
							if (consumePurchase)
								FinishPurchase(purchaseRequest, true);
							else
								context.onRequestStateChanged(purchaseRequest);
						}
						catch (Throwable t)
						{
							// An entry that cannot be parsed or handled is dropped from storage so
							// it is not retried on every launch.
							t.printStackTrace();
							m_UnfinishedPurchases.edit().remove(purchaseData).commit();
						}
					}
				}
	        });
		}
	}
	
	@Override
	public void Close()
	{
		// shutdown still lets queued tasks run, but the loops that check isShutdown (the startup
		// wait and the consume retry) stop.
		m_WorkQueue.shutdown();
		context.getNative().onResultListeners.remove(this);
		context.getNative().getActivity().unbindService(this);
	}

	@Override
	public String GetAppLink()
	{
		return "http://play.google.com/store/apps/details?id=" + context.getNative().getActivity().getPackageName();
	}

	@Override
	public String GetTitle()
	{
		return "Play Store";
	}

	@Override
	public KDNativeStore.Product GetProduct(final String productID)
	{
		// Meant to be called repeatedly. The first call queues a fetch and throws 5, and calls
		// made while the fetch runs also throw 5. The next call after the Bundle is stored either
		// caches the product and still throws 5, or throws a mapped error and leaves nothing
		// cached, so the call after that starts a new fetch. Once a product is cached, calls
		// return it.
		if (!m_Products.containsKey(productID))
		{
			Bundle skusDetailsResult = m_ProductRequests.get(productID);

			if (skusDetailsResult != null)
			{
				m_ProductRequests.remove(productID);

				final int responseCode = getResponseCodeFromBundle(skusDetailsResult);
				                
				if (responseCode == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)
					throw new KDNativeError(27);
				else
				if (responseCode == BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE)
					throw new KDNativeError(36);
				else
				if (responseCode == BILLING_RESPONSE_RESULT_ERROR)
					throw new KDNativeError(28);
				else
				if (responseCode == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE)
					throw new KDNativeError(24);
				else
				{	
					try
					{
						// Each DETAILS_LIST entry is stored under the requested ID, so if there
						// are several entries the last one wins. A parse failure caches null,
						// which turns later calls into error 24.
						for (String productDetailsJson : skusDetailsResult.getStringArrayList("DETAILS_LIST"))
							m_Products.put(productID, new ProductImpl(new JSONObject(productDetailsJson)));
					}
					catch (Throwable t)
					{
						t.printStackTrace();
						m_Products.put(productID, null);
					}
				}
			}
			else if (!m_ProductRequests.containsKey(productID))
			{
				final ArrayList<String> skus = new ArrayList<String>();
				skus.add(productID);
				final Bundle skusBundle = new Bundle();
				skusBundle.putStringArrayList("ITEM_ID_LIST", skus);

				// The null placeholder marks the fetch as in flight, so repeated calls before the
				// answer arrives do not queue duplicate fetches.
				m_ProductRequests.put(productID, null);
				m_WorkQueue.execute(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Tries one-time products first (API 3), then subscriptions (API 6).
							// If neither returns details, the response code is replaced by the
							// isBillingSupported result, with OK turned into ITEM_UNAVAILABLE. For
							// example, billing supported gives 0, which becomes 4 and then error
							// 24; billing unavailable gives 3 and error 27.
							Bundle details = m_Service.getSkuDetails(3, context.getNative().getActivity().getPackageName(), "inapp", skusBundle);
							if (!areDetailsInBundle(details))
							{
								details = m_Service.getSkuDetails(6, context.getNative().getActivity().getPackageName(), "subs", skusBundle);
								if (!areDetailsInBundle(details))
								{
									int billingSupported = m_Service.isBillingSupported(3, context.getNative().getActivity().getPackageName(), "inapp");
									if (billingSupported == BILLING_RESPONSE_RESULT_OK)
										billingSupported = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
									details.putInt("RESPONSE_CODE", billingSupported);
								}
							}
							m_ProductRequests.put(productID, details);
						}
						catch (Throwable t)
						{
							t.printStackTrace();
							// Removing the placeholder lets a later GetProduct call retry the
							// fetch.
							m_ProductRequests.remove(productID);
						}
					}
				});
			}
			throw new KDNativeError(5);
		}
		else
		{
			KDNativeStore.Product ret = m_Products.get(productID);

			if (ret == null)
				throw new KDNativeError(24);
			
			return ret;
		}
	}

	@Override
	public KDNativeStore.Request BeginPurchase(final KDNativeStore.Product product)
	{
        // The same number serves as the key in m_Requests and as the request code for
        // startIntentSenderForResult, which ties the activity result back to this request.
        final int requestId = generateRequestId();
        RequestImpl request = new RequestImpl(product.GetID())
		{
			@Override
			public void run()
			{
				try
				{
					Bundle buyIntentBundle = null;
					
					final Bundle buyIntentExtraParams;
					{
						// For a product listed in a subscription group, this collects the
						// subscriptions already owned from that group. It passes them as
						// skusToReplace in the extra parameters.
						final ArrayList<String> productSubsGroup = findStringGroup(m_SubscriptionGroups, product.GetID());
						if (productSubsGroup != null)
						{
							final ArrayList<String> ownedSubsInProductSubsGroup = new ArrayList<String>();
							final Bundle purchases = m_Service.getPurchases(6, context.getNative().getActivity().getPackageName(), "subs", null);
							for (String ownedSku : purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"))
								if (productSubsGroup.contains(ownedSku))
									ownedSubsInProductSubsGroup.add(ownedSku);
							buyIntentExtraParams = new Bundle();
							buyIntentExtraParams.putStringArrayList("skusToReplace", ownedSubsInProductSubsGroup);
						}
						else
							buyIntentExtraParams = null;
					}
	                
					// The product JSON's type field selects the call. "inapp", also the default
					// when the field is missing, uses getBuyIntent with API 3. Any other value is
					// bought as a subscription through getBuyIntentExtraParams with API 6, which
					// is the only call that uses buyIntentExtraParams.
					final String productType = ((JSONObject)product.GetNativeObject()).optString("type", "inapp");
					if (productType.equals("inapp"))
						buyIntentBundle = m_Service.getBuyIntent(3, context.getNative().getActivity().getPackageName(),
						product.GetID(), "inapp", null);
					else buyIntentBundle = m_Service.getBuyIntentExtraParams(6, context.getNative().getActivity().getPackageName(),
							product.GetID(), "subs", null, buyIntentExtraParams);
					
					int responseCode = getResponseCodeFromBundle(buyIntentBundle);
					if (responseCode == BILLING_RESPONSE_RESULT_OK)
					{
	                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	                    // Starts the purchase UI. The worker returns without notifying, and
	                    // onActivityResult completes the request later.
	                    context.getNative().getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), requestId, new Intent(), 0, 0, 0);
	                    // the outcome is reported from onActivityResult
	                    return;
					}
					else SetState(1, getResponseDesc(responseCode));
				}
				catch (Throwable t)
				{
					// Any exception, including a null m_Service, ends the request in state 1 with
					// the exception text.
					t.printStackTrace();
					SetState(1, t.getLocalizedMessage());
				}
				// Reached only on the failure paths; on success the method returned above.
				context.onRequestStateChanged(this);
			}
		};
		// The request is registered before it is queued so that a result arriving for this code
		// finds the same object.
		m_Requests.put(requestId, request);
		m_WorkQueue.execute(request);

		return request;
	}

	@Override
	public void FinishPurchase(final KDNativeStore.Request purchaseRequest, final boolean consumePurchase)
	{
		// The receipt is the purchase JSON stored by SetState. A request without one, such as a
		// failed or canceled purchase, does nothing here.
		final String purchaseData = purchaseRequest.GetReceipt();
		
		if (purchaseData != null)
		{
			// Without consuming, the local record is simply dropped.
			if (!consumePurchase)
				m_UnfinishedPurchases.edit().remove(purchaseData).commit();
			else
			try
			{
				// The entry is flagged true before the asynchronous consume, so that if the
				// process ends first, the constructor replays the consume.
				m_UnfinishedPurchases.edit().putBoolean(purchaseData, true).commit();
				ConsumePurchaseAsync(purchaseData);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				// Only marking the entry or parsing the purchase JSON can fail here, since the
				// consume itself runs later on the worker. Either failure is reported as native
				// error 18.
				throw new KDNativeError(18);
			}
		}
	}

	private void ConsumePurchaseAsync(final String purchaseData) throws JSONException
	{
		final JSONObject purchaseJson = new JSONObject(purchaseData);
		// Reads "token" first and falls back to "purchaseToken". If neither is present, the token
		// is an empty string.
		final String purchaseToken = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));
		
		m_WorkQueue.execute(new Runnable()
		{
			@Override
			public void run()
			{
		        // Retries until the consume succeeds or the queue shuts down. Each failed attempt
		        // sleeps one second, then throws into the catch, which logs and loops.
		        // ITEM_NOT_OWNED also ends the loop and clears the record.
		        while (!m_WorkQueue.isShutdown())
		        try
		        {
					int responseCode = m_Service.consumePurchase(3,
							context.getNative().getActivity().getPackageName(), purchaseToken);
					if (responseCode == BILLING_RESPONSE_RESULT_OK || responseCode == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED)
					{
						// Only a consume that ends the loop removes the persisted record.
						m_UnfinishedPurchases.edit().remove(purchaseData).commit();
						break;
					}
					else
					{
						Thread.sleep(1000);
						throw new Exception("Error consuming '" + purchaseData + "': " + getResponseDesc(responseCode));
					}
		        }
				catch (Throwable t)
		        {
					t.printStackTrace();
		        }
			}
		});
	}

	@Override
	public KDNativeStore.Request RestorePurchases()
	{
        final int requestId = generateRequestId();
        // The null product ID means this request only carries overall success or failure. Each
        // owned purchase is reported as a separate RequestImpl.
        RequestImpl request = new RequestImpl(null)
		{
			@Override
			public void run()
			{
				try
				{
					{
						// Subscriptions are queried first and their response code is ignored. Only
						// the in-app query decides whether the restore ends in state 2 or state 1.
						final Bundle purchases = m_Service.getPurchases(6, context.getNative().getActivity().getPackageName(), "subs", null);
						run(purchases);
					}
					{
						final Bundle purchases = m_Service.getPurchases(3, context.getNative().getActivity().getPackageName(), "inapp", null);
						final int responseCode = run(purchases);
						
						if (responseCode == BILLING_RESPONSE_RESULT_OK)
							SetState(2, null);
						else
							SetState(1, getResponseDesc(responseCode));
					}
					
					// For packages whose name ends in ".full", a blocking license check follows.
					// It can overwrite the restore state with a failure or report an extra
					// ".unlock" purchase.
					if (context.getNative().getActivity().getPackageName().endsWith(".full"))
						CheckAppLicense(this);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
					SetState(1, t.getLocalizedMessage());
				}
				context.onRequestStateChanged(this);
			}
			
			// Walks three parallel lists at the same index, so entry i of the item, data and
			// signature lists describes one purchase. Only entries with purchaseState 0 (a missing
			// field also reads as 0) and a valid signature are reported, in state 2. A failing
			// entry is logged and skipped without affecting the others or the returned code.
			private int run(Bundle purchases)
			{
				int responseCode = getResponseCodeFromBundle(purchases);
				
				if (responseCode == BILLING_RESPONSE_RESULT_OK)
				{
					ArrayList<String> purchasesData = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> itemsList = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> signatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					for (int i = 0; i != purchasesData.size(); i++)
					{
						try
						{
							String productId = itemsList.get(i);
							String purchaseData = purchasesData.get(i);
							String signature = signatures.get(i);
							JSONObject purchaseDataJson = new JSONObject(purchaseData);
							if (purchaseDataJson.optInt("purchaseState") == 0)
							{
								verifyPurchase(m_PublicKey, purchaseData, signature);
								RequestImpl purchaseRequest = new RequestImpl(productId);
								purchaseRequest.SetState(2, purchaseData, signature);
								context.onRequestStateChanged(purchaseRequest);
							}
						}
						catch (Throwable t)
						{
							t.printStackTrace();
						}
					}
				}
				return responseCode;
			}
		};
		m_Requests.put(requestId, request);
		m_WorkQueue.execute(request);
		return request;
	}
	
	private void CheckAppLicense(final RequestImpl request) throws InterruptedException
	{
		// The caller's worker thread blocks until one of these callbacks calls notify. checkAccess
		// is invoked while holding this object's monitor, and wait releases that monitor. As a
		// result, a callback arriving on another thread can only enter its synchronized method
		// once the wait has begun.
		final LicenseCheckerCallback licenseCheckerCallback = new LicenseCheckerCallback()
		{
			@Override
			public synchronized void allow(int reason)
			{
				// 256: licensed
				if (reason == 256)
				{
					// A licensed result is reported as a separate purchase of "<package>.unlock"
					// in state 2, and the restore request's own state is left unchanged.
					RequestImpl purchaseRequest = new RequestImpl(context.getNative().getActivity().getPackageName() + ".unlock");
					purchaseRequest.SetState(2, null);
					context.onRequestStateChanged(purchaseRequest);
				}
				notify();
			}
	
			@Override
			public synchronized void dontAllow(int reason)
			{
				// 561: not licensed
				if (reason == 561)
					request.SetState(1, context.getString("purchase_from_%s").replaceAll("%s", GetTitle()));
				else
					request.SetState(1, context.getString("service_offline"));
				notify();
			}
	
			@Override
			public synchronized void applicationError(int errorCode)
			{
				String[] messages = {
						"Unknown error",
						"Invalid package name",
						"Non-matching UID",
						"Not market-managed",
						"Check in-progress",
						"Invalid public key",
						"Missing permission",
				};
				// errorCode indexes the table directly, so it is valid only for codes 0 through 6.
				request.SetState(1, messages[errorCode]);
				notify();
			}
		};
		// Uses the same m_PublicKey that verifies purchase signatures.
		final LicenseChecker licenseChecker = new LicenseChecker(context.getNative().getActivity(), new StrictPolicy(), m_PublicKey);
		synchronized (licenseCheckerCallback)
		{
			licenseChecker.checkAccess(licenseCheckerCallback);
			licenseCheckerCallback.wait();
		}
		// Runs only after a callback has released the wait.
		licenseChecker.onDestroy();
	}
	
	/**
	 * A read-only view over one DETAILS_LIST JSON object. optString returns an empty string for a
	 * missing field, so among these getters only GetIconURL returns null.
	 */
	static class ProductImpl extends KDNativeStore.Product
	{
		final JSONObject m_json;
		
		ProductImpl(JSONObject json)
		{
			m_json = json;
		}

		@Override
		public Object GetNativeObject()
		{
			return m_json;
		}

		@Override
		public String GetID()
		{
			return m_json.optString("productId");
		}

		@Override
		public String GetLocalizedTitle()
		{
			return m_json.optString("title");
		}

		@Override
		public String GetLocalizedDescription()
		{
			return m_json.optString("description");
		}

		@Override
		public String GetLocalizedPrice()
		{
			return m_json.optString("price");
		}

		@Override
		public String GetIconURL()
		{
			return null;
		}

		@Override
		public int GetRewardAmount()
		{
			return 0;
		}

		@Override
		public String GetCurrencyCode()
		{
			return m_json.optString("price_currency_code");
		}

	}

	/**
	 * State values set in this file: -1 not started, 0 purchased but unfinished, 1 failed with a
	 * message, 2 done or restored, 3 canceled. The receipt and signature are kept in m_data under
	 * the service's own key names, and GetNativeObject exposes that Bundle. Subclasses override
	 * run to do their work on the worker thread; the base run does nothing.
	 */
	static class RequestImpl extends KDNativeStore.Request implements Runnable
	{
		final Bundle m_data = new Bundle();
		private String m_error;
		private int m_state = -1;
		final String m_productId;
		
		RequestImpl(String productId)
		{
			m_productId = productId;
		}
		
		@Override
		public Object GetNativeObject()
		{
			return m_data;
		}
		
		@Override
		public void run()
		{
		}
		
		/**
		 * The error form clears any receipt, so GetReceipt then returns null and FinishPurchase
		 * ignores the request.
		 */
		final synchronized void SetState(int state, final String error)
		{
			m_state = state;
			m_error = error;
			m_data.remove("INAPP_PURCHASE_DATA");
			m_data.remove("INAPP_DATA_SIGNATURE");
		}
		
		/**
		 * The success form clears the error and stores the receipt pair. A null signature is
		 * stored as given, which is what the startup replay does.
		 */
		final synchronized void SetState(int state, final String receipt,final String receiptSignature)
		{
			m_state = state;
			m_error = null;
			m_data.putString("INAPP_PURCHASE_DATA", receipt);
			m_data.putString("INAPP_DATA_SIGNATURE", receiptSignature);
		}
		
		@Override
		public synchronized String GetOrderID() throws JSONException
		{
			// Requires a stored receipt that contains orderId; otherwise this call throws.
			return new JSONObject(this.GetReceipt()).getString("orderId");
		}

		@Override
		public synchronized String GetProductID()
		{
			return m_productId;
		}

		@Override
		public synchronized String GetReceipt()
		{
			return m_data.getString("INAPP_PURCHASE_DATA");
		}

		@Override
		public synchronized int GetState()
		{
			return m_state;
		}

		@Override
		public synchronized String GetLocalizedError()
		{
			return m_error;
		}
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// Once this field is set, the constructor's startup task stops waiting and the queued work
		// can proceed.
		m_Service = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Request tasks that run after this point catch the resulting exception and take their
		// failure paths.
		m_Service = null;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data)
	{
		// Only codes from generateRequestId's range are handled; results for other activities are
		// ignored.
		if (requestCode >= ACTIVITY_REQUEST_CODE_FIRST && requestCode < ACTIVITY_REQUEST_CODE_LAST)
		{
			// An unknown code, for example a flow this instance did not start, gets a new request.
			// Its product ID comes from the returned purchase JSON, or is null if reading it
			// fails.
			if (!m_Requests.containsKey(requestCode))
			{
				String tmpProductId = null;
				try
				{
					tmpProductId = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId");
				}
				catch (Throwable t1)
				{
				}
				m_Requests.put(requestCode, new RequestImpl(tmpProductId));
			}
			final RequestImpl request = m_Requests.get(requestCode);
			try
			{
				// A canceled activity result counts as USER_CANCELED without reading the extras.
				// Otherwise a missing RESPONSE_CODE counts as OK. For example, RESULT_OK with
				// RESPONSE_CODE 7 ends in state 1 with the already-owned message.
				int responseCode = resultCode != Activity.RESULT_CANCELED ? getResponseCodeFromBundle(data.getExtras()) : BILLING_RESPONSE_RESULT_USER_CANCELED;
				if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
				{
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					verifyPurchase(m_PublicKey, purchaseData, signature);
					// Reached only after verification passes; a bad signature goes to the catch
					// and fails the request. The entry is stored as false before the state
					// changes, so a purchase the native side never finishes is replayed by the
					// next constructor.
					m_UnfinishedPurchases.edit().putBoolean(purchaseData, false).commit();
					request.SetState(0, purchaseData, signature);
				}
				else
				if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED)
					request.SetState(3, getResponseDesc(responseCode));
				else
					request.SetState(1, getResponseDesc(responseCode));
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				request.SetState(1, t.getLocalizedMessage());
			}
			context.onRequestStateChanged(request);
		}
	}

	/**
	 * Yields codes 2222 through 3332 in a cycle. The counter starts at 3333, so the first call
	 * wraps to 2222, and after 3332 the next call wraps to 2222 again. The counter is static, so
	 * all instances share it.
	 */
	private static int generateRequestId()
    {
        int ret = m_RequestSerialNo + 1;
        if (ret >= ACTIVITY_REQUEST_CODE_LAST)
            ret = ACTIVITY_REQUEST_CODE_FIRST;
        m_RequestSerialNo = ret;
        return ret;
    }
    
    /**
     * A missing RESPONSE_CODE reads as OK. Integer and Long values are accepted, and any other
     * type throws.
     */
    private static int getResponseCodeFromBundle(Bundle data)
    {
		Object responseCode = data.get("RESPONSE_CODE");
		int ret;
		
		if (responseCode == null)
			ret = BILLING_RESPONSE_RESULT_OK;
		else
		if (responseCode instanceof Integer)
			ret = ((Integer) responseCode).intValue();
		else
		if (responseCode instanceof Long)
			ret = (int) ((Long) responseCode).longValue();
		else
			throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
		
		return ret;
    }
    
    /**
     * Returns null for OK. Codes tied to user-facing situations use localized strings from the
     * context, the others use fixed English text, and an unlisted code such as 12 gives "Unknown
     * error 12".
     */
    private String getResponseDesc(int code)
    {
        // Converts response codes to readable strings
    	String responseString = null;
        switch (code)
        {
        case BILLING_RESPONSE_RESULT_OK:
        	responseString = null;
        	break;
        case BILLING_RESPONSE_RESULT_USER_CANCELED:
        	responseString = context.getString("purchase_canceled");
        	break;
        case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
        	responseString = context.getString("purchase_denied");
            break;
        case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
        	responseString = context.getString("service_offline");
            break;
        case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
        	responseString = context.getString("service_unavailable");
            break;
        case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
        	responseString = "Invalid arguments provided to the API";
            break;
        case BILLING_RESPONSE_RESULT_ERROR:
        	responseString = "Fatal error during the API action";
            break;
        case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
        	responseString = "Failure to purchase since item is already owned";
            break;
        case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
        	responseString = "Failure to consume since item is not owned";
            break;
        default:
        	responseString = "Unknown error " + code;
        	break;
        }
        return responseString;
    }
    
    /**
     * True only when the bundle is non-null and holds a non-empty DETAILS_LIST.
     */
    private static boolean areDetailsInBundle(Bundle skusDetailsResult)
    {
    	boolean ret = false;
    	
    	if (skusDetailsResult != null)
    	{
    		ArrayList<String> responseList = skusDetailsResult.getStringArrayList("DETAILS_LIST");
    		
            if (responseList != null && !responseList.isEmpty())
            	ret = true;
    	}
    	
    	return ret;
    }
    
    /**
     * Returns the first group containing the string, so a SKU listed in two groups belongs to the
     * earlier one.
     */
    private static ArrayList<String> findStringGroup(final List<ArrayList<String>> stringGroups, final String string)
    {
    	for (ArrayList<String> stringGroup : stringGroups)
    		if (stringGroup.contains(string))
    			return stringGroup;
    	return null;
    }
    
    /**
     * Signals failure only by throwing SignatureException, for empty input or a mismatched
     * signature. Callers treat a normal return as verified.
     */
    private static void verifyPurchase(String base64PublicKey, String signedData, String signature) throws GeneralSecurityException
    {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature))
            throw new SignatureException("Purchase verification failed: missing data.");

        PublicKey key = generatePublicKey(base64PublicKey);
        verify(key, signedData, signature);    
    }
    
    /**
     * The key text is Base64 of an X.509 SubjectPublicKeyInfo encoding and is parsed as an RSA
     * key.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws GeneralSecurityException
    {
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }
    
    private static void verify(PublicKey publicKey, String signedData, String signature) throws GeneralSecurityException
    {
        Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        sig.initVerify(publicKey);
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        sig.update(signedData.getBytes());

        if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
            throw new SignatureException("Signature verification failed.");
    }
}
