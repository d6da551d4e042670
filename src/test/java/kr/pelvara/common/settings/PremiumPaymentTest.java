package kr.pelvara.common.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import chatserver.ChatServer;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingTestHooks;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.setting.premium.PremiumSubscriptionActivity;
import kr.pelvara.common.util.ChatServiceProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The premium screen, the payment screen, and the payment screen's unpaid, pending and refused paths. */
public class PremiumPaymentTest extends HostTest {
    private final long n = System.nanoTime() % 1_000_000;

    @After
    public void restore() throws Exception {
        BillingTestHooks.reset();
    }

    @Test
    public void premiumScreenShowsPriceBenefitExpiryAndLinks() throws Exception {
        BillingTestHooks.setProducts(sku("premium_monthly", "subs", "$4.99"));
        PremiumSubscriptionActivity a = Robolectric.buildActivity(PremiumSubscriptionActivity.class).setup().get();
        TextView price = a.findViewById(ViewIds.skuPriceText);
        TextView benefit = a.findViewById(ViewIds.benefitText);
        await(() -> price.getVisibility() == View.VISIBLE && benefit.getText().length() > 0);
        assertEquals("$4.99/" + a.getString(StringRes.subscriptionPeriod), price.getText().toString());
        assertEquals(ChatServiceProvider.chatService().getSubscribeBenefit().blockingFirst().getBenefitDescription(),
                benefit.getText().toString());
        assertEquals(View.GONE, a.findViewById(ViewIds.expiredAtText).getVisibility());
        a.findViewById(ViewIds.manageSubscription).performClick();
        Intent manage = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertEquals("http://play.google.com/store/account/subscriptions", manage.getDataString());
        a.findViewById(ViewIds.subscribeButton).performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        server.grant(UserSession.getUniqueKey(), 0, true);
        PremiumSubscriptionActivity subscribed = Robolectric.buildActivity(PremiumSubscriptionActivity.class).setup().get();
        TextView expiry = subscribed.findViewById(ViewIds.expiredAtText);
        await(() -> expiry.getVisibility() == View.VISIBLE && expiry.getText().length() > 0);
        Date until = ChatServiceProvider.chatService().getSubscribeBenefit().blockingFirst().getExpiredAt();
        assertEquals(subscribed.getString(StringRes.subscriptionActiveUntil, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(until)),
                expiry.getText().toString());
    }

    @Test
    public void paymentScreenOffersStoreProductsAndChargesAPurchase() throws Exception {
        server.grant(UserSession.getUniqueKey(), 1234, false);
        BillingTestHooks.setProducts(sku("point_500", "inapp", "$3.99"), sku("point_100", "inapp", "$0.99"),
                sku("premium_monthly", "subs", "$4.99"));
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        TextView points = a.findViewById(R.id.ranchatPointCountText);
        await(() -> list.getAdapter() != null && points.getText().toString().equals("1,234")
                && a.findViewById(R.id.subscribeLayout).getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = AutoGreetingTest.row(list, 0);
        assertEquals("$0.99", ((TextView) first.findViewById(R.id.skuNameTextView)).getText().toString());
        assertEquals("100", ((TextView) first.findViewById(R.id.priceText)).getText().toString());
        assertEquals("$4.99/" + a.getString(R.string.month), ((TextView) a.findViewById(R.id.subscribeCharge)).getText().toString());

        ChatServer.registerPurchase("token-" + n);
        BillingTestHooks.completeNextPurchaseFlow(purchase("token-" + n, "point_500", 0));
        AutoGreetingTest.row(list, 1).performClick();
        assertEquals("point_500", BillingTestHooks.getLastLaunchedSku());
        await(() -> BillingTestHooks.getConsumedTokens().contains("token-" + n) && points.getText().toString().equals("1,734"));
        assertEquals(a.getString(R.string.purchase_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidPendingAndUnknownPurchasesChargeNothing() throws Exception {
        server.grant(UserSession.getUniqueKey(), 100, false);
        BillingTestHooks.setProducts(sku("point_100", "inapp", "$0.99"));
        BillingTestHooks.setPurchases(BillingClient.SkuType.INAPP, purchase("pending-" + n, "point_100", 4));
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        assertEquals(a.getString(R.string.exist_pendings, 1), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pendingTextView).getVisibility());

        AutoGreetingTest.row(list, 0).performClick();
        settle();
        assertEquals("Stand-in store: no purchase was made", ShadowToast.getTextOfLatestToast());

        BillingTestHooks.completeNextPurchaseFlow(purchase("unknown-" + n, "point_100", 0));
        AutoGreetingTest.row(list, 0).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(a.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(BillingTestHooks.getConsumedTokens().isEmpty());
        assertEquals(100, ChatServiceProvider.chatService().getRanchatUser().blockingFirst().getPoint());
    }

    @Test
    public void pointChangePushReloadsThePaymentScreen() throws Exception {
        myToken();
        server.grant(UserSession.getUniqueKey(), 30, false);
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        TextView points = a.findViewById(R.id.ranchatPointCountText);
        await(() -> points.getText().toString().equals("30"));
        String other = "giver-" + n;
        server.grant(other, 9, false);
        asOther(other, "POST", "api/v1/ranchatusers/" + myIdSeenBy(other) + "/transfer/point", "{\"amount\":9}");
        assertEquals("POINT_CHANGE", deliverPushes().get(0).get("type"));
        await(() -> points.getText().toString().equals("39"));
    }

    private static SkuDetails sku(String id, String type, String price) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"" + price + "\"}");
    }

    private static Purchase purchase(String token, String id, int state) throws Exception {
        return new Purchase("{\"orderId\":\"order-" + token + "\",\"packageName\":\"kr.pelvara.common\",\"productId\":\"" + id
                + "\",\"purchaseTime\":1,\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state
                + ",\"acknowledged\":false,\"autoRenewing\":false}", "signature");
    }
}
