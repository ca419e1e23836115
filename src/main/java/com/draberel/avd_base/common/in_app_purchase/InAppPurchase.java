/*
 * A singleton that checks and buys one in-app product through IabHelper, keeping the result in
 * inAppBought. init builds the helper and runs setup, then queries the inventory. The inventory
 * listener sets the flag and reports it to the stored listener. buyUpgrade starts the purchase
 * flow, and a successful purchase of the configured SKU triggers a fresh inventory query through
 * the same listener. The host activity must forward its activity results to handleActivityResult.
 * init must run before buyUpgrade or handleActivityResult, since mHelper stays null until then.
 */
package com.draberel.avd_base.common.in_app_purchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.draberel.avd_base.common.in_app_purchase.utils.IabHelper;
import com.draberel.avd_base.common.in_app_purchase.utils.IabResult;
import com.draberel.avd_base.common.in_app_purchase.utils.Inventory;
import com.draberel.avd_base.common.in_app_purchase.utils.Purchase;

public class InAppPurchase {
    public static final String TAG = "in-app";

    private static InAppPurchase ourInstance = new InAppPurchase();

    private Activity activity;
    private String productSKU;
    private boolean inAppBought = false;
    private onInAppPurchaseListener listener = null;

    public static InAppPurchase getInstance() {
        return ourInstance;
    }

    private InAppPurchase() {
    }

    private IabHelper mHelper = null;

    public void init(final Activity activity, String base64EncodedPublicKey,
                     String productSKU, onInAppPurchaseListener inAppPurchaseListener) {

        // Once a query has found the product, a later init skips setup and reports true directly
        // to the given listener, and that listener is not stored.
        if (inAppBought) {
            if (inAppPurchaseListener != null)
                inAppPurchaseListener.onInAppPurchaseStatusUpdate(true);
            return;
        }

        this.activity = activity;
        this.productSKU = productSKU;
        this.listener = inAppPurchaseListener;

        // Each init that gets this far replaces the helper, the SKU and the stored listener.
        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                // If setup fails, the flag keeps its previous value and the listener is not
                // called.
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    public boolean isInAppBought() {
        return inAppBought;
    }

    /**
     * The host activity passes its onActivityResult arguments here so the purchase flow started
     * with RC_REQUEST can deliver its result to mPurchaseFinishedListener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    static private final int RC_REQUEST = 10001;

    public void buyUpgrade() {
        if (!inAppBought) {
            String payload = "";
            try {
                mHelper.launchPurchaseFlow(activity, productSKU, RC_REQUEST,
                        mPurchaseFinishedListener, payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.d(TAG, "Error launching purchase flow. Another async operation in progress.");
            }
        }
    }

    /**
     * The purchase is not trusted directly. For the configured SKU, the inventory is queried
     * again, so the flag and the listener callback are only ever updated by mGotInventoryListener.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }

            // Purchases of any other SKU are ignored.
            if (purchase.getSku().equals(productSKU)) {
                Log.d(TAG, "onIabPurchaseFinished GOT A RESPONSE.");

                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        }
    };

    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // A failed query leaves inAppBought unchanged and does not notify the listener.
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);

            } else {
                inAppBought = inventory.hasPurchase(productSKU);

                Log.d(TAG, "Query inventory was successful: inAppBought=" + inAppBought);
                if (listener != null) {
                    listener.onInAppPurchaseStatusUpdate(inAppBought);
                }
            }
        }
    };

    public interface onInAppPurchaseListener {
        void onInAppPurchaseStatusUpdate(boolean inAppBought);
    }

}
