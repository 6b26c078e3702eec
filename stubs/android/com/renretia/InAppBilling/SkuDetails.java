package com.renretia.InAppBilling;

// Stand-in for the Google Play billing helper's SkuDetails: the item's price.
public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
