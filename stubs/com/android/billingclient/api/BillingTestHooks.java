// Stand-in for Play Billing 4.x (test hook, not a real billing class): the stand-in store. It
// starts empty (no products, no purchases, no purchase flow completes); only a test's own call here
// sets what BillingClient then reports. reset() empties it again.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingTestHooks {

    private static final List<SkuDetails> products = new ArrayList<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final List<String> consumedTokens = new ArrayList<>();
    private static List<Purchase> nextFlowPurchases;
    private static String lastLaunchedSku;

    private BillingTestHooks() {
    }

    /** Products the store knows; querySkuDetailsAsync answers with those of the asked type and ids. */
    public static synchronized void setProducts(SkuDetails... skuDetails) {
        products.clear();
        products.addAll(Arrays.asList(skuDetails));
    }

    /** Purchases owned for a type (BillingClient.SkuType.INAPP / SUBS), as queryPurchases reports them. */
    public static synchronized void setPurchases(String skuType, Purchase... purchases) {
        owned.put(skuType, new ArrayList<>(Arrays.asList(purchases)));
    }

    /**
     * Makes the next launchBillingFlow complete: the listener gets OK with these purchases, which
     * are then owned. Without it, a flow ends with USER_CANCELED and no purchase.
     */
    public static synchronized void completeNextPurchaseFlow(Purchase... purchases) {
        nextFlowPurchases = new ArrayList<>(Arrays.asList(purchases));
    }

    /** Tokens consumeAsync has consumed, oldest first. */
    public static synchronized List<String> getConsumedTokens() {
        return new ArrayList<>(consumedTokens);
    }

    /** The product id of the last launchBillingFlow, or null. */
    public static synchronized String getLastLaunchedSku() {
        return lastLaunchedSku;
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        consumedTokens.clear();
        nextFlowPurchases = null;
        lastLaunchedSku = null;
    }

    static synchronized List<SkuDetails> products(String skuType, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (details.type().equals(skuType) && skus.contains(details.getSku())) found.add(details);
        }
        return found;
    }

    static synchronized List<Purchase> purchases(String skuType) {
        List<Purchase> list = owned.get(skuType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Returns the purchases the flow completed with, or null when no flow was set. */
    static synchronized List<Purchase> launch(SkuDetails skuDetails) {
        lastLaunchedSku = skuDetails == null ? null : skuDetails.getSku();
        List<Purchase> purchases = nextFlowPurchases;
        nextFlowPurchases = null;
        if (purchases != null && skuDetails != null) {
            List<Purchase> list = owned.get(skuDetails.type());
            if (list == null) owned.put(skuDetails.type(), list = new ArrayList<>());
            list.addAll(purchases);
        }
        return purchases;
    }

    static synchronized boolean consume(String purchaseToken) {
        for (List<Purchase> list : owned.values()) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    list.remove(purchase);
                    consumedTokens.add(purchaseToken);
                    return true;
                }
            }
        }
        return false;
    }
}
