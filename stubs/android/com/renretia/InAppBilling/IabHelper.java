package com.renretia.InAppBilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

// Stand-in for the Google Play billing helper (IabHelper). There is no payment service here:
// setup succeeds, but every purchase ends unpaid (response 3, billing unavailable). Only test
// code may set testPurchasesPaid; then a purchase succeeds and stays owned until consumed.
// All listeners are called on the main thread.
public class IabHelper {
    /** Set by test code only: purchases are paid. */
    public static boolean testPurchasesPaid = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Inventory inventory = new Inventory();

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainThread.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "The shop is ready."));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase purchase = testPurchasesPaid ? new Purchase(sku, act.getPackageName(), extraData) : null;
        mainThread.post(new Runnable() {
            public void run() {
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(3, "there is no payment service here, so nothing was paid."), null);
                } else {
                    inventory.add(purchase);
                    listener.onIabPurchaseFinished(new IabResult(0, "The hints are paid."), purchase);
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mainThread.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Your purchases are listed."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mainThread.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, inventory.consume(purchase)
                        ? new IabResult(0, "The purchase has been used.") : new IabResult(8, "this purchase is not among yours."));
            }
        });
    }

    /** The purchase flow opens no activity here, so no result is ever ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
