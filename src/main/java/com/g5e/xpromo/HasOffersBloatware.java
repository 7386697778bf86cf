/*
 * Forwards game lifecycle, report and purchase callbacks to the Tune measurement SDK. The
 * constructor only stores configuration. onInitialize creates the shared tracker that the other
 * callbacks use, and onShutdown clears it. onResume and onReport use the tracker without a null
 * check, so they need onInitialize to have run first. onSuspend and onShowOffer do nothing.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;

import java.util.ArrayList;
import java.util.List;

class HasOffersBloatware implements IActivityListener
{
    HasOffersBloatware(
        final String _apiKey,
        final boolean _isDebugMode,
        final String _packageNameOverride,
        final String _eventTutorialComplete,
        final String _eventLevelComplete)
    {
        m_apiKey                 = _apiKey;
        m_isDebugMode            = _isDebugMode;
        m_packageNameOverride    = _packageNameOverride;
        m_eventTutorialComplete  = _eventTutorialComplete;
        m_eventLevelComplete     = _eventLevelComplete;
    }

    public void onInitialize(final Activity _activity)
    {
        // Tune.init must come before getInstance, which then returns the tracker set up here.
        Tune.init(_activity, "9850", m_apiKey);

        m_tracker = Tune.getInstance();
        m_tracker.setDebugMode(m_isDebugMode);
        m_tracker.setReferralSources(_activity);

        // A null or empty override keeps the SDK's default package name.
        if (m_packageNameOverride != null && !m_packageNameOverride.isEmpty())
        {
            m_tracker.setPackageName(m_packageNameOverride);
        }
    }

    public void onShutdown() {
        m_tracker = null;
    }

    public void onSuspend() {
    }

    public void onResume() {
        m_tracker.measureSession();
    }

    /**
     * The checks run in order, so a message matching the tutorial key is counted before the level
     * key is tested. The command is only checked when neither message key matches, and unmatched
     * reports send nothing.
     */
    public void onReport(final long _context, final String _message, final String _command, final String[] _parameters) {
        if (_message.equals(m_eventTutorialComplete))
            m_tracker.measureEvent("tutorial_complete");
        else if (_message.equals(m_eventLevelComplete))
            m_tracker.measureEvent("level_complete");
        else if (_command.equals("retention"))
            m_tracker.measureEvent("7_days_retention");
    }

    public void onPurchase(Object _storeRequest, final String _productId, final int _productCost, final String _purchaseToken) {
        if(m_tracker != null && _productId != null) {
            TuneEvent event = new TuneEvent("purchase");
            // Cost comes in hundredths, so 499 becomes 4.99 and is reported as USD.
            event = event.withRevenue(_productCost * 0.01).withCurrencyCode("USD");

            // Receipt data and signature are attached only when the store request is a Bundle.
            if (_storeRequest != null && _storeRequest instanceof Bundle)
                event = event.withReceipt(((Bundle)_storeRequest).getString("INAPP_PURCHASE_DATA"),((Bundle)_storeRequest).getString("INAPP_DATA_SIGNATURE"));

            List<TuneEventItem> eventItems = new ArrayList<>();
            // The event has one line item for the product, priced the same as the revenue, with
            // quantity one.
            eventItems.add(new TuneEventItem(_productId).withUnitPrice(_productCost * 0.01).withQuantity(1));
            event = event.withEventItems(eventItems);
            m_tracker.measureEvent(event);
        }
    }

    public void onShowOffer(final String _offerID) {

    }

    final String m_apiKey;
    final boolean m_isDebugMode;
    final String m_packageNameOverride;
    final String m_eventTutorialComplete;
    final String m_eventLevelComplete;
    private Tune m_tracker;
}
