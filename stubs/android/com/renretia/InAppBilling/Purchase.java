package com.renretia.InAppBilling;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

// Stand-in for the Google Play billing helper's Purchase: a generated order id and token in the
// purchase JSON. No store key exists here, so a SHA-256 digest of the JSON stands in for the
// store's signature.
public class Purchase {
    final String sku;
    private final String originalJson;
    private final String signature;

    Purchase(String sku, String packageName, String developerPayload) {
        this.sku = sku;
        originalJson = "{\"orderId\":" + JSONObject.quote("STANDIN." + UUID.randomUUID())
                + ",\"packageName\":" + JSONObject.quote(packageName)
                + ",\"productId\":" + JSONObject.quote(sku)
                + ",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"developerPayload\":" + JSONObject.quote(developerPayload)
                + ",\"purchaseToken\":" + JSONObject.quote(UUID.randomUUID().toString()) + "}";
        try {
            signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
