// Stand-in for Play Billing 4.x (BillingClient): connects OK and answers from the stand-in store
// (BillingTestHooks), which is empty unless a test fills it: no products, no purchases, and a
// purchase flow ends USER_CANCELED. Listeners run on the main looper, as the real ones do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BillingClient {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        MAIN.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = BillingTestHooks.purchases(skuType);
        MAIN.post(() -> responseListener.onQueryPurchasesResponse(ok(), purchases));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingTestHooks.purchases(skuType));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = BillingTestHooks.products(params.skuType, params.skusList);
        MAIN.post(() -> responseListener.onSkuDetailsResponse(ok(), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = BillingTestHooks.launch(params.skuDetails);
        MAIN.post(() -> {
            if (purchases != null) {
                listener.onPurchasesUpdated(ok(), purchases);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                        "Stand-in store: no purchase was made"), null);
            }
        });
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed = BillingTestHooks.consume(params.purchaseToken);
        BillingResult result = consumed ? ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Stand-in store: no such purchase");
        MAIN.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        Builder() {
        }

        /**
         * Does nothing, and build() below does not require it; in Play Billing 4.x, build() throws
         * when enablePendingPurchases was never called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Only three codes here; Play Billing defines more, such as ERROR and SERVICE_UNAVAILABLE,
     * none of which this stub reports.
     */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }
}
