// Stand-in for Play Billing 4.x (BillingClientStateListener): told when startConnection is done.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    /**
     * The stub BillingClient never calls this.
     */
    void onBillingServiceDisconnected();
}
