/*
 * Sets up a Play Billing client for the premium subscription screen. Once the connection reports
 * success, it fetches subscription info from the chat service and hands it to SkuDetailsLoader to
 * look up and show the price. Separately, it fetches benefit info and shows its description plus
 * an expiry line that depends on the subscription state. The manage button opens the store's
 * subscription page in a browser.
 */
package kr.pelvara.common.setting.premium;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.core.Observable;

import java.text.SimpleDateFormat;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.payment.SubscribeDto;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.ObservableKt;

public final class PremiumSubscriptionActivity extends RxAppCompatActivity {
    /**
     * Assigned in onCreate and read by SkuDetailsLoader and the reconnect handler through
     * getBillingClient.
     */
    private BillingClient billingClient;

    /**
     * Static accessor that lets SkuDetailsLoader, in the same package, reach the private client.
     */
    public static final BillingClient getBillingClient(PremiumSubscriptionActivity activity) {
        return activity.billingClient;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.premiumSubscription);
        setTitle(StringRes.premiumSubscription);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0F);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Pending purchases are enabled because the billing library requires it before build.
        // Purchase updates are routed to onPurchasesUpdated.
        BillingClient client = BillingClient.newBuilder(this)
                .enablePendingPurchases().setListener((billingResult, list) -> PremiumSubscriptionActivity.onPurchasesUpdated(billingResult, list)).build();
        this.billingClient = client;
        if (client == null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
        }

        // startConnection returns at once, and the outcome arrives later in
        // onBillingSetupFinished.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is the billing library's OK. Any other code shows a toast and
                // closes the screen, so the product lookup never runs on a failed connection.
                if (billingResult.getResponseCode() != 0) {
                    ContextUtilKt.showToast(PremiumSubscriptionActivity.this, StringRes.billingUnavailable, Toast.LENGTH_SHORT);
                    PremiumSubscriptionActivity.this.finish();
                } else {
                    // The subscription info is requested only after a successful setup, so
                    // SkuDetailsLoader always queries a connected client.
                    Observable<SubscribeDto> subscribe = ChatServiceProvider.chatService().getSubscription();
                    PremiumSubscriptionActivity activity = PremiumSubscriptionActivity.this;
                    ObservableKt.subscribe(subscribe, activity, new SkuDetailsLoader(activity), null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // On disconnect it reconnects with this same listener. A later successful setup
                // therefore runs onBillingSetupFinished again and repeats the subscription fetch
                // and product lookup.
                BillingClient currentClient = PremiumSubscriptionActivity.getBillingClient(PremiumSubscriptionActivity.this);
                if (currentClient == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("billingClient");
                }

                currentClient.startConnection(this);
            }
        });

        // Fills the benefit area from the SubscribeBenefitDto delivered by getSubscribeBenefit.
        final class BenefitRenderer extends Lambda implements Function1 {
            BenefitRenderer() {
                super(1);
            }

            @Override
            public Object invoke(Object value) {
                showBenefit((SubscribeBenefitDto)value);
                return Unit.INSTANCE;
            }

            public final void showBenefit(final SubscribeBenefitDto it) {
                ((TextView)(PremiumSubscriptionActivity.this.findViewById(ViewIds.benefitText))).setText(it.getBenefitDescription());
                // Expiry is printed as year-month-day plus 24-hour time in the device's default
                // time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // ACTIVE and CANCEL both show the expiry line, each with its own string. Any other
                // state hides the line.
                switch (it.getState()) {
                    case ACTIVE:
                        ((TextView)(PremiumSubscriptionActivity.this.findViewById(ViewIds.expiredAtText))).setVisibility(View.VISIBLE);
                        ((TextView)(PremiumSubscriptionActivity.this.findViewById(ViewIds.expiredAtText))).setText(
                               PremiumSubscriptionActivity.this.getString(StringRes.subscriptionActiveUntil, format.format(it.getExpiredAt()))
                        );
                        break;
                    case CANCEL:
                        TextView expiredText = PremiumSubscriptionActivity.this.findViewById(ViewIds.expiredAtText);
                        expiredText.setVisibility(View.VISIBLE);
                        expiredText = PremiumSubscriptionActivity.this.findViewById(ViewIds.expiredAtText);
                        expiredText.setText(
                                PremiumSubscriptionActivity.this.getString(StringRes.subscriptionCanceledUntil, format.format(it.getExpiredAt()))
                        );
                        break;
                    default:
                        // GONE also frees the space the line would take in the layout.
                        PremiumSubscriptionActivity.this.findViewById(ViewIds.expiredAtText).setVisibility(View.GONE);
                }
            }
        }

        // This request does not wait for the billing connection, so the benefit text may load
        // before or after the price.
        ObservableKt.subscribe(ChatServiceProvider.chatService().getSubscribeBenefit(), this, new BenefitRenderer(), null);
        this.findViewById(ViewIds.manageSubscription).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onManageSubscriptionClick(PremiumSubscriptionActivity.this, view);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private static final void onPurchasesUpdated(BillingResult billingResult, List purchases) {
    }

    /**
     * Opens the store's subscription management page with a plain ACTION_VIEW intent.
     */
    private static final void onManageSubscriptionClick(PremiumSubscriptionActivity activity, View it) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("http://play.google.com/store/account/subscriptions"));
        activity.startActivity(browserIntent);
    }

}
