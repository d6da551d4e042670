/*
 * Sells in-app point packages and a monthly subscription through the Play Billing client, and
 * records each completed purchase with the chat server before consuming it. onCreate connects the
 * billing client and, once setup succeeds, replays purchases still owned, warns about pending
 * ones, loads the user's points and builds the product grid from the server's product names
 * matched against the store's details. Taps in the grid or on the subscribe button start the store
 * checkout, whose result arrives in onPurchasesUpdated and flows into processPurchase. The
 * billingClient field is shared by all of these steps, so it must be built in onCreate before any
 * billing call.
 */
package kr.pelvara.common.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.ChatMessageEvent;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.chatting.http.ChattingApi;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.setting.premium.SubscribeBenefitDto;
import kr.pelvara.common.setting.premium.SubscribeState;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.CompletableKt;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.DpConverter;
import kr.pelvara.common.util.ObservableKt;
import kr.pelvara.common.util.Prefs;
import kr.pelvara.common.widget.GridSpacingDecoration;

public final class PaymentActivity extends RxAppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Built in onCreate and used by every billing call in this activity and its adapter, including
     * the ones made from async callbacks.
     */
    private BillingClient billingClient;

    /**
     * Charges one purchase on the server, then consumes it so the same product can be bought
     * again. onDone runs after the consume callback on success, or right after a failed server
     * call; it is never run for a pending purchase.
     */
    private void processPurchase(Purchase purchase, Function0<Unit> onDone) {
        // A pending purchase returns here without reaching the server and without invoking onDone,
        // so callers get no completion callback for it.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            ContextUtilKt.showToast(this, R.string.pending_purchase, Toast.LENGTH_SHORT);
            return;
        }
        // The first SKU fills the single product field and the whole SKU list is sent as well;
        // get(0) throws if the purchase carries no SKU.
        PurchaseRequest request = new PurchaseRequest(
                purchase.getOrderId(),
                purchase.getPackageName(),
                purchase.getSkus().get(0),
                purchase.getPurchaseTime(),
                purchase.getPurchaseToken(),
                purchase.getPurchaseState(),
                purchase.getDeveloperPayload(),
                purchase.isAcknowledged(),
                purchase.isAutoRenewing(),
                purchase.getOriginalJson(),
                purchase.getSignature(),
                purchase.getSkus()
        );
        // The first callback handles a charge the server accepted, the second a failed charge.
        CompletableKt.subscribeWithProgress(
                ChatServiceProvider.chatService().chargePurchase(request),
                this,
                () -> {
                    ContextUtilKt.showToast(this, R.string.purchase_complete, Toast.LENGTH_SHORT);
                    ConsumeParams params = ConsumeParams.newBuilder()
                            .setPurchaseToken(request.getPurchaseToken())
                            .build();
                    // Consumption starts only after the server accepted the charge, so a purchase
                    // whose charge failed stays owned and is offered again by the startup query in
                    // onCreate. The steps below run whatever the consume response code is.
                    billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
                        // The charge changed the balance, so points and the subscription section
                        // are fetched again.
                        loadUserPoint();
                        if (onDone != null) {
                            onDone.invoke();
                        }
                        Prefs.putBoolean("do.not.ask.gender", false);
                        // Re-reads owned purchases so the pending banner disappears once none are
                        // left pending.
                        updatePendingVisibility();
                    });
                    return Unit.INSTANCE;
                },
                () -> {
                    // The purchase is not consumed here, so it remains owned by the user.
                    Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
                    updatePendingVisibility();
                    if (onDone != null) {
                        onDone.invoke();
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Any ChatMessageEvent refreshes the balance and the pending banner; the event's contents are
     * not read.
     */
    private void onPaymentEvent(ChatMessageEvent event) {
        loadUserPoint();
        updatePendingVisibility();
    }

    /**
     * Runs two independent server calls: one fills the benefit text and the renewal or expiry
     * line, the other fetches the subscription product id and prices it through the store.
     * loadUserPoint calls it only for users who are not premium, and again on every refresh.
     */
    private void loadSubscriptions() {
        ObservableKt.subscribe(ChatServiceProvider.chatService().getSubscribeBenefit(), this,
                (SubscribeBenefitDto subscribeBenefit) -> {
                    ((TextView) findViewById(R.id.benefitDescription)).setText(subscribeBenefit.getBenefitDescription());

                    // Formats as year-month-day hour:minute:second in the device's default locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    SubscribeState state = subscribeBenefit.getState();
                    // ACTIVE and CANCEL both read expiredAt, one as a renewal date and one as an
                    // expiry date; requireNonNull throws if the server omits it in either state.
                    // Any other state hides the line.
                    switch (state) {
                        case ACTIVE: {
                            TextView renewalText = findViewById(R.id.subscriptionDescription);
                            renewalText.setVisibility(View.VISIBLE);
                            renewalText.setText(getString(R.string.subscription_renewal_date,
                                    sdf.format(Objects.requireNonNull(subscribeBenefit.getExpiredAt()))));
                            break;
                        }
                        case CANCEL: {
                            TextView expireText = findViewById(R.id.subscriptionDescription);
                            expireText.setVisibility(View.VISIBLE);
                            expireText.setText(getString(R.string.subscription_expire_date,
                                    sdf.format(Objects.requireNonNull(subscribeBenefit.getExpiredAt()))));
                            break;
                        }
                        default:
                            ((TextView) findViewById(R.id.subscriptionDescription)).setVisibility(View.GONE);
                            break;
                    }
                    return Unit.INSTANCE;
                }, null);

        ObservableKt.subscribe(ChatServiceProvider.chatService().getSubscription(), this,
                (SubscribeDto subscribe) -> {
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setType(BillingClient.SkuType.SUBS)
                            .setSkusList(Collections.singletonList(subscribe.getProductId()))
                            .build();
                    // Asks the store for details of the single subscription id; a null or empty
                    // answer hides the whole subscription section.
                    billingClient.querySkuDetailsAsync(params, (billingResult, subscribeList) -> {
                        if (subscribeList == null || subscribeList.isEmpty()) {
                            ((LinearLayout) findViewById(R.id.subscribeLayout)).setVisibility(View.GONE);
                        } else {
                            // Only one id was requested, so the first entry is the subscription.
                            SkuDetails item = subscribeList.get(0);

                            // Shows the section and the store's formatted price followed by "/"
                            // and the month string, posted to the UI thread.
                            runOnUiThread(() -> {
                                ((LinearLayout) findViewById(R.id.subscribeLayout)).setVisibility(View.VISIBLE);

                                ((TextView) findViewById(R.id.subscribeCharge)).setText(item.getPrice() + "/" + getString(R.string.month));
                            });

                            ((Button) findViewById(R.id.subscribeButton)).setOnClickListener(view ->
                                    billingClient.launchBillingFlow(
                                            this,
                                            BillingFlowParams
                                                    .newBuilder()
                                                    .setSkuDetails(item)
                                                    .setObfuscatedAccountId(UserSession.getUniqueKey() + "-" + getString(R.string.client_type))
                                                    .setObfuscatedProfileId(UserSession.getUniqueKey() + "-" + getString(R.string.client_type))
                                                    .build()
                                    )
                            );
                        }
                    });
                    return Unit.INSTANCE;
                }, null);
    }

    /**
     * Fetches the user; a non-premium user gets the subscription offer loaded, a premium one has
     * it hidden. The balance is formatted with the default locale's grouping, so 12345 shows as
     * "12,345" in an English locale, and is also posted as a PointChangeEvent for other listeners.
     */
    private void loadUserPoint() {
        ObservableKt.subscribe(ChatServiceProvider.chatService().getRanchatUser(), this,
                (RanchatUserDto user) -> {
                    if (!user.getPremium()) {
                        loadSubscriptions();
                    } else {
                        ((LinearLayout) findViewById(R.id.subscribeLayout)).setVisibility(View.GONE);
                    }
                    TextView textView = findViewById(R.id.ranchatPointCountText);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(NumberFormat.getInstance().format(user.getPoint()));
                    EventBus.getInstance().post(new PointChangeEvent(user.getPoint()));
                    return Unit.INSTANCE;
                }, null);
    }

    /**
     * Reads the client's cached in-app purchases synchronously; a null list counts as no pending
     * purchase, and the loop stops at the first pending one.
     */
    private void updatePendingVisibility() {
        List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        boolean hasPending = false;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    hasPending = true;
                    break;
                }
            }
        }
        ((TextView) findViewById(R.id.pendingTextView)).setVisibility(hasPending ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);

        setTitle(R.string.payment_title);

        ((RecyclerView) findViewById(R.id.recyclerView)).setLayoutManager(new GridLayoutManager(this, 2));
        ((RecyclerView) findViewById(R.id.recyclerView)).addItemDecoration(
                new GridSpacingDecoration(
                        (int) DpConverter.instance.dpToPx(4F),
                        (int) DpConverter.instance.dpToPx(8F)
                )
        );

        // enablePendingPurchases lets PENDING purchases be delivered at all, and registering this
        // activity as the listener routes every checkout result to onPurchasesUpdated.
        billingClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0F);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // All store-dependent work waits until setup finishes; if setup fails, the user sees a
        // toast and the screen closes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    ContextUtilKt.showToast(PaymentActivity.this, R.string.billing_unavailable, Toast.LENGTH_SHORT);
                    finish();
                    return;
                }

                // Owned in-app purchases are grouped by purchase state, with each state's
                // purchases kept in the order the store returned them.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
                    // purchases grouped by purchase state
                    Map<Integer, List<Purchase>> purchaseMap = new LinkedHashMap<>();
                    for (Purchase purchase : purchases) {
                        Integer state = purchase.getPurchaseState();
                        List<Purchase> group = purchaseMap.get(state);
                        if (group == null) {
                            group = new ArrayList<>();
                            purchaseMap.put(state, group);
                        }
                        group.add(purchase);
                    }
                    // Purchases already paid but still owned have not yet been consumed by
                    // processPurchase, so each is charged and consumed now, refreshing the pending
                    // banner when done.
                    List<Purchase> purchased = purchaseMap.get(Purchase.PurchaseState.PURCHASED);
                    if (purchased != null) {
                        for (Purchase purchase : purchased) {
                            processPurchase(purchase, () -> {
                                updatePendingVisibility();
                                return Unit.INSTANCE;
                            });
                        }
                    }
                    // The count is shown once, e.g. two pending purchases format exist_pendings
                    // with 2.
                    List<Purchase> pendings = purchaseMap.get(Purchase.PurchaseState.PENDING);
                    if (pendings != null && !pendings.isEmpty()) {
                        String message = getString(R.string.exist_pendings, pendings.size());
                        ContextUtilKt.showToastMessage(PaymentActivity.this, message, Toast.LENGTH_LONG);
                    }
                    // Runs immediately, before any replayed charge finishes; the per-purchase
                    // callbacks update it again later.
                    updatePendingVisibility();

                    loadUserPoint();

                    // The server decides which products are offered; the store supplies their
                    // prices.
                    ObservableKt.subscribe(ChatServiceProvider.chatService().getSkuNames(), PaymentActivity.this,
                            (List<SkuItemDto> items) -> {
                                List<String> productIds = new ArrayList<>(items.size());
                                for (SkuItemDto item : items) {
                                    productIds.add(item.getSkuName());
                                }
                                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                        .setType(BillingClient.SkuType.INAPP)
                                        .setSkusList(productIds)
                                        .build();
                                billingClient.querySkuDetailsAsync(params, (detailsResult, skuDetailList) -> {
                                    // Keeps only server items the store knows, in server order:
                                    // server names a, b, c with store details for a and c leave a
                                    // grid of a then c.
                                    List<SkuItemDto> filtered = new ArrayList<>();
                                    for (SkuItemDto item : items) {
                                        boolean found = false;
                                        if (skuDetailList != null) {
                                            for (SkuDetails details : skuDetailList) {
                                                if (Objects.equals(details.getSku(), item.getSkuName())) {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (found) {
                                            filtered.add(item);
                                        }
                                    }
                                    // Attaches each kept item's store details; requireNonNull
                                    // cannot fail here because only items matched in the loop
                                    // above were kept.
                                    for (SkuItemDto item : filtered) {
                                        SkuDetails matched = null;
                                        if (skuDetailList != null) {
                                            for (SkuDetails details : skuDetailList) {
                                                if (Objects.equals(details.getSku(), item.getSkuName())) {
                                                    matched = details;
                                                    break;
                                                }
                                            }
                                        }
                                        item.setSkuDetails(Objects.requireNonNull(matched));
                                    }

                                    // The adapter is set on the UI thread from the store callback.
                                    runOnUiThread(() ->
                                            ((RecyclerView) findViewById(R.id.recyclerView)).setAdapter(
                                                    new SkuAdapter(filtered))
                                    );
                                });
                                return Unit.INSTANCE;
                            }, null);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects with this same listener, so a successful reconnect repeats the whole
                // setup sequence above, including the purchase replay and grid rebuild.
                billingClient.startConnection(this);
            }
        });

        // Bound to the activity lifecycle, so chat events stop refreshing this screen once it is
        // destroyed.
        EventBus.getInstance()
                .observeEvent(ChatMessageEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<ChatMessageEvent>bindToLifecycle())
                .subscribe(this::onPaymentEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a fixed list of products that the store recognized; each row starts a checkout for its
     * item's store details when tapped.
     */
    public final class SkuAdapter extends RecyclerView.Adapter<SkuAdapter.SkuViewHolder> {
        private final List<SkuItemDto> items;

        public SkuAdapter(List<SkuItemDto> items) {
            this.items = items;
        }

        public final class SkuViewHolder extends RecyclerView.ViewHolder {
            public SkuViewHolder(ViewGroup parent) {
                super(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.one_by_one_purchase_item, parent, false));
            }
        }

        /**
         * The account and profile identifiers both get the user's unique key and the client type
         * joined by a hyphen, the same values the subscribe button sends.
         */
        private void startCheckout(SkuItemDto data, View view) {
            billingClient.launchBillingFlow(
                    PaymentActivity.this,
                    BillingFlowParams
                            .newBuilder()
                            .setSkuDetails(data.getSkuDetails())
                            .setObfuscatedAccountId(UserSession.getUniqueKey() + "-" + getString(R.string.client_type))
                            .setObfuscatedProfileId(UserSession.getUniqueKey() + "-" + getString(R.string.client_type))
                            .build()
            );
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(SkuViewHolder holder, int position) {
            SkuItemDto data = items.get(position);

            // The name view shows the store's price, the price view shows the server's formatted
            // amount, and isTimeType swaps the time label for the coin icon.
            View itemView = holder.itemView;
            ((TextView) itemView.findViewById(R.id.skuNameTextView)).setText(data.getSkuDetails().getPrice());
            ((TextView) itemView.findViewById(R.id.priceText)).setText(data.getFormatAmount());
            ((TextView) itemView.findViewById(R.id.timeText)).setVisibility(data.isTimeType()
                    ? View.VISIBLE : View.GONE);
            ((ImageView) itemView.findViewById(R.id.coinImageView)).setVisibility(data.isTimeType()
                    ? View.GONE : View.VISIBLE);
            // The listener captures this row's item, so rebinding a recycled view replaces it with
            // the new item.
            itemView.setOnClickListener(view -> startCheckout(data, view));
        }

        @Override
        public SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SkuViewHolder(parent);
        }
    }

    /**
     * On a failed or empty result, shows the store's debug message when it has text and sends an
     * error report to the server. Separately, any non-null list has its unacknowledged purchases
     * charged, even after an error code.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                purchases == null || purchases.isEmpty()) {
            String errorMessageDebug = billingResult.getDebugMessage();
            if (!StringsKt.isBlank(errorMessageDebug)) {
                ContextUtilKt.showToastMessage(this, billingResult.getDebugMessage(), Toast.LENGTH_LONG);
            }
            ChattingApi chattingApi = ChatServiceProvider.chatService();
            Map<String, String> report = new LinkedHashMap<>();
            report.put("type", "payment");
            report.put("error", String.valueOf(billingResult.getResponseCode()));
            report.put("message", billingResult.getDebugMessage());
            String payment = "";
            if (purchases != null) {
                // Joins each purchase's original JSON with newlines and no prefix or postfix; the
                // limit of -1 means no truncation, so every purchase appears.
                payment = CollectionsKt.joinToString(purchases, "\n", "", "", -1, "...", OriginalJsonMapper.INSTANCE);
            }
            report.put("payment", payment);
            // The report is sent without success or failure callbacks, so its outcome never
            // reaches the user.
            CompletableKt.subscribeQuietly(chattingApi.reportError(report), this, null, null);
        }

        if (purchases != null) {
            // Acknowledged purchases are skipped; pending ones still go to processPurchase, which
            // stops them with a toast.
            List<Purchase> unacknowledged = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if (!purchase.isAcknowledged()) {
                    unacknowledged.add(purchase);
                }
            }
            for (Purchase purchase : unacknowledged) {
                // No completion callback is passed; processPurchase refreshes points and the
                // pending banner itself.
                processPurchase(purchase, null);
            }
        }
    }
}
