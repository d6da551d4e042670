// Stand-in for Play Billing 4.x (SkuDetails): a product, read from its JSON as the real one is
// ("productId", "type" = "inapp"/"subs", "price"); tests make them for BillingTestHooks.setProducts.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    /**
     * Play Billing has public getType(); here only this package sees it.
     */
    String type() {
        return json.optString("type");
    }
}
