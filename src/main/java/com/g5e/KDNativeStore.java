/*
 * Opens the store for the native game. The constructor parses the config text, then builds a
 * KDStore provider that reaches back through the inner Context for the activity, the config,
 * string resources and state-change reports. Reported requests go into a concurrent queue, so the
 * provider can report from any thread while the game drains the queue with pollRequest on its own
 * thread. The game calls the provider through getProvider and learns outcomes only by polling.
 */
package com.g5e;

import android.app.Activity;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store as the native game opens it: from its KDNativeContext and its config JSON text. Its
 * provider does the work; each request whose state changes waits here until the game polls it.
 */
public class KDNativeStore
{
	public interface Provider
	{
		void Close();
		String GetAppLink();
		String GetTitle();
		Product GetProduct(String productID);
		Request BeginPurchase(Product product);
		void FinishPurchase(Request purchaseRequest, boolean consumePurchase);
		Request RestorePurchases();
	}

	public interface Context
	{
		KDNativeContext getNative();
		JSONObject getConfig();
		void onRequestStateChanged(Request request);
		String getString(String name);
	}

	public static abstract class Product
	{
		public abstract Object GetNativeObject();
		public abstract String GetID();
		public abstract String GetLocalizedTitle();
		public abstract String GetLocalizedDescription();
		public abstract String GetLocalizedPrice();
		public abstract String GetIconURL();
		public abstract int GetRewardAmount();
		public abstract String GetCurrencyCode();
	}

	public static abstract class Request
	{
		public abstract Object GetNativeObject();
		public abstract String GetOrderID() throws JSONException;
		public abstract String GetProductID();
		public abstract String GetReceipt();
		public abstract int GetState();
		public abstract String GetLocalizedError();
	}

	private final KDNativeContext m_Native;
	private final JSONObject m_Config;
	/**
	 * The queue is unbounded; a request reported twice is queued twice, and nothing leaves the
	 * queue until it is polled.
	 */
	private final Queue<Request> m_ChangedRequests = new ConcurrentLinkedQueue<Request>();
	private final Provider m_Provider;

	// A class cannot implement an interface nested in itself, so the store is its Context through
	// this object.
	private final Context m_Context = new Context()
	{
		@Override
		public KDNativeContext getNative()
		{
			return m_Native;
		}

		@Override
		public JSONObject getConfig()
		{
			return m_Config;
		}

		@Override
		public void onRequestStateChanged(Request request)
		{
			m_ChangedRequests.add(request);
		}

		@Override
		public String getString(String name)
		{
			// A name with no string resource comes back as given.
			Activity activity = m_Native.getActivity();
			int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
			// getString returns the text for the current locale, looked up by name in the
			// activity's own package at run time.
			return id != 0 ? activity.getString(id) : name;
		}
	};

	public KDNativeStore(KDNativeContext nativeContext, String config) throws JSONException
	{
		m_Native = nativeContext;
		// A null config gives a null JSONObject, not an empty one; malformed text throws
		// JSONException before any provider exists.
		m_Config = config != null ? new JSONObject(config) : null;
		// Built last, so m_Native and m_Config already answer any Context call made while it is
		// constructed. If it throws, as it does with code 27 when no billing service is installed,
		// no store is created.
		m_Provider = new KDStore(m_Context);
	}

	public Provider getProvider()
	{
		return m_Provider;
	}

	/**
	 * The next request whose state changed, or null when none waits.
	 */
	public Request pollRequest()
	{
		return m_ChangedRequests.poll();
	}
}
