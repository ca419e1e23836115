/*
 * Setup and inventory answers are posted to the main looper, but a purchase answer comes at once
 * on the caller's thread; marked SKUs sit in one static set shared by all helpers and kept across
 * tests until unmarked.
 */
package com.draberel.avd_base.common.in_app_purchase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the billing service helper, which is out of reach here. Setup succeeds, the
 * inventory holds no purchase (only the SKUs a test marks with setPurchasedForTest), and every
 * purchase flow fails. Setup and inventory answers come on the main looper, like the service's.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> purchasedSkus = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The context and key are ignored.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: marks the SKU as bought (or not) in every later inventory query.
     */
    public static void setPurchasedForTest(String sku, boolean purchased) {
        synchronized (purchasedSkus) {
            if (purchased) {
                purchasedSkus.add(sku);
            } else {
                purchasedSkus.remove(sku);
            }
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory;
                synchronized (purchasedSkus) {
                    inventory = new Inventory(purchasedSkus);
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable."), null);
        }
    }

    /**
     * No purchase flow ever waits for a result here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
