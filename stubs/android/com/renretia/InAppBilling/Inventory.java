package com.renretia.InAppBilling;

import java.util.HashMap;

// Stand-in for the Google Play billing helper's Inventory: the owned, not yet consumed purchases
// and the details of their items.
public class Inventory {
    private final HashMap<String, Purchase> purchases = new HashMap<>();
    private final HashMap<String, SkuDetails> skuDetails = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void add(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
        skuDetails.put(purchase.sku, new SkuDetails("EUR 0.99"));
    }

    boolean consume(Purchase purchase) {
        return purchase != null && purchases.remove(purchase.sku, purchase);
    }
}
