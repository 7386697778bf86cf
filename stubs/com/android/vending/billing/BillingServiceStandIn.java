/*
 * Stand-in for Google Play's billing service. Its user fills the catalogue of SKU details; owned
 * purchases start empty (unpaid), and only a test's own call adds one. It makes no key and signs
 * nothing, so a signature check refuses every purchase it hands back.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	static final int RESULT_OK = 0, RESULT_ITEM_UNAVAILABLE = 4, RESULT_DEVELOPER_ERROR = 5,
			RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_Context;
	private final Map<String, JSONObject> m_Catalogue = new ConcurrentHashMap<String, JSONObject>();
	private final List<OwnedPurchase> m_Owned = new CopyOnWriteArrayList<OwnedPurchase>();

	private static class OwnedPurchase
	{
		final String type, productId, purchaseToken, data, signature;

		OwnedPurchase(String type, String data, String signature) throws JSONException
		{
			JSONObject json = new JSONObject(data);
			this.type = type;
			this.productId = json.getString("productId");
			this.purchaseToken = json.optString("purchaseToken");
			this.data = data;
			this.signature = signature;
		}
	}

	public BillingServiceStandIn(Context context)
	{
		m_Context = context;
	}

	public void addSku(String productId, String type, String price, String currencyCode, String title, String description) throws JSONException
	{
		m_Catalogue.put(productId, new JSONObject().put("productId", productId).put("type", type).put("price", price)
				.put("price_currency_code", currencyCode).put("title", title).put("description", description));
	}

	public void addOwnedPurchase(String type, String purchaseData, String signature) throws JSONException
	{
		m_Owned.add(new OwnedPurchase(type, purchaseData, signature));
	}

	/**
	 * Always answers OK whatever the API version or type, unlike Play, which reports billing
	 * unavailable for versions it does not support.
	 */
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle result = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null)
		{
			result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus)
		{
			JSONObject product = m_Catalogue.get(sku);
			if (product != null && product.optString("type").equals(type))
				details.add(product.toString());
		}
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	/**
	 * The developerPayload is ignored, so bought purchase data never echoes it, unlike Play.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle result = new Bundle();
		JSONObject product = m_Catalogue.get(sku);
		if (product == null || !product.optString("type").equals(type))
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		else if (type.equals("inapp") && getPurchases(apiVersion, packageName, type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku))
			result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		else
		{
			// The purchase screen that Play would show; its result goes back to the caller.
			Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("productId", sku).putExtra("type", type);
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return result;
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams)
	{
		return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
	}

	/**
	 * The continuationToken is ignored and every owned purchase comes back in one page, with no
	 * continuation token, unlike Play, which pages large lists.
	 */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (OwnedPurchase purchase : m_Owned)
		{
			if (!purchase.type.equals(type))
				continue;
			items.add(purchase.productId);
			data.add(purchase.data);
			signatures.add(purchase.signature);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (OwnedPurchase purchase : m_Owned)
		{
			if (purchase.type.equals("inapp") && purchase.purchaseToken.equals(purchaseToken))
			{
				m_Owned.remove(purchase);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
