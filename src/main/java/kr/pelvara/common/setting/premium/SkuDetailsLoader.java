/*
 * Receives the SubscribeDto from the subscription request and asks the billing client for the
 * details of that one subscription product. When details come back, the price text is shown on the
 * UI thread and the subscribe button is wired to open PaymentActivity. It keeps a reference to the
 * activity so it can reach its billing client and views.
 */
package kr.pelvara.common.setting.premium;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.payment.SubscribeDto;

final class SkuDetailsLoader extends Lambda implements Function1 {
    final PremiumSubscriptionActivity activity;

    SkuDetailsLoader(PremiumSubscriptionActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object value) {
        this.queryProductDetails((SubscribeDto)value);
        return Unit.INSTANCE;
    }

    public final void queryProductDetails(SubscribeDto dto) {
        // Type "subs" limits the query to subscription products, and the list holds only the DTO's
        // product id.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("subs").setSkusList(CollectionsKt.listOf(dto.getProductId())).build();
        BillingClient client = PremiumSubscriptionActivity.getBillingClient(this.activity);
        if (client == null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
        }

        // The query is asynchronous, and its result goes to onSkuDetailsLoaded together with the
        // activity.
        client.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> onSkuDetailsLoaded(activity, billingResult, skuDetailsList));
    }

    private static final void onSkuDetailsLoaded(final PremiumSubscriptionActivity activity, BillingResult billingResult, List skuDetailsList) {
        // A null or empty result leaves the price hidden and the subscribe button without a
        // listener; firstOrNull returns null for an empty list.
        if (skuDetailsList != null) {
            final SkuDetails skuDetails = (SkuDetails)CollectionsKt.firstOrNull(skuDetailsList);
            if (skuDetails != null) {
                activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        showSkuPrice(activity, skuDetails);
                    }
                });
                // The subscribe button gets a click listener only after product details arrive, so
                // tapping it earlier does nothing.
                Button subscribeButton = activity.findViewById(ViewIds.subscribeButton);
                subscribeButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        openPayment(activity, view);
                    }
                });
            }
        }

    }

    /**
     * Shows the formatted price, a slash, then the period string. For example, a price "$4.99" and
     * a period "month" give "$4.99/month".
     */
    private static final void showSkuPrice(PremiumSubscriptionActivity activity, SkuDetails skuDetails) {
        activity.findViewById(ViewIds.skuPriceText).setVisibility(View.VISIBLE);
        ((TextView)activity.findViewById(ViewIds.skuPriceText)).setText(skuDetails.getPrice() + "/" + activity.getString(StringRes.subscriptionPeriod));
    }

    /**
     * Starts PaymentActivity without extras.
     */
    private static final void openPayment(PremiumSubscriptionActivity activity, View it) {
        activity.startActivity(new Intent(activity, PaymentActivity.class));
    }
}
