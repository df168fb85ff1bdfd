/*
 * Robolectric tests of JsInterface.pay on the game screen. They cover refusal without Google Play
 * services, a game server that does not answer, and resending an order kept from an earlier
 * purchase. They also cover a paid purchase that is either consumed and delivered, or refused by
 * the server. Orders reach the local GameServer as JSON. An order not yet delivered is kept under
 * key "d" in the "charge" preferences.
 */
package com.norvora.ro.yqxy;

import static com.norvora.ro.yqxy.TestSupport.dialogMessage;
import static com.norvora.ro.yqxy.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.norvora.googleplay.GoogleBillHelper;
import com.norvora.googleplay.GoogleBillingListener;
import com.norvora.googleplay.GoogleBillingManager;
import com.norvora.utils.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.util.Collections;

import stubs.GameServer;

/**
 * JsInterface.pay as the page calls it. Google Play can't be had here: where a purchase is paid,
 * the test's own BillingClient stands in for it, put where GoogleBillingManager holds its client.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private MainActivity2 activity;
    private JsInterface bridge;
    private BillingClient googlePlay;
    private GameServer game;
    private SharedPreferences chargeSp;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        Constants.gameServerIp = "127.0.0.1";
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        bridge = TestSupport.bridgeOf(activity);
        googlePlay = mock(BillingClient.class);
        // Reflection puts the test's BillingClient where GoogleBillingManager keeps its client, so
        // every billing call from pay goes to it. Unstubbed methods return Mockito defaults.
        TestSupport.setField(GoogleBillingManager.getInstance(), "billingClient", googlePlay);
        // Holds the pending order under key "d" from when a purchase arrives until the game server
        // accepts it.
        chargeSp = activity.getSharedPreferences("charge", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        if (game != null) {
            game.stop();
        }
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    private static Purchase purchase(String token) throws Exception {
        // Only the token differs between tests; the other fields give a fixed order for product
        // gold_100.
        return new Purchase(new JSONObject().put("orderId", "GPA.1").put("packageName", "und.yws.usdd1")
                .put("productId", "gold_100").put("purchaseState", 0).put("purchaseToken", token).toString(), "signature");
    }

    /** Google Play as it answers a paying player: the product is found, bought and consumed. */
    private void googlePlayPaying() throws Exception {
        // The JSON-taking constructor of ProductDetails is not public, so reflection opens it.
        Constructor<ProductDetails> fromJson = ProductDetails.class.getDeclaredConstructor(String.class);
        fromJson.setAccessible(true);
        ProductDetails gold = fromJson.newInstance(new JSONObject().put("productId", "gold_100")
                .put("type", BillingClient.ProductType.INAPP).put("title", "Gold").put("name", "Gold")
                .put("packageName", "und.yws.usdd1").put("skuDetailsToken", "details-token").toString());
        when(googlePlay.isReady()).thenReturn(true);
        // The product query answers at once, on the calling thread, with OK and the single
        // gold_100 product.
        doAnswer(call -> {
            ((ProductDetailsResponseListener) call.getArgument(1)).onProductDetailsResponse(ok(), Collections.singletonList(gold));
            return null;
        }).when(googlePlay).queryProductDetailsAsync(any(), any());
        when(googlePlay.launchBillingFlow(any(), any())).thenReturn(ok());
        // Consuming echoes the purchase token from the ConsumeParams back to the listener with OK.
        doAnswer(call -> {
            ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(ok(), ((ConsumeParams) call.getArgument(0)).getPurchaseToken());
            return null;
        }).when(googlePlay).consumeAsync(any(), any());
    }

    @Test
    public void withoutGooglePlayServicesNoRecharge() throws Exception {
        TestSupport.fromPage(() -> bridge.pay("u1", "g1", "p1", 2, "gold_100"));
        // Without Play services, pay stops at once with the can't-recharge message.
        assertTrue(dialogMessage(), dialogMessage().contains("您无法充值"));
    }

    @Test
    public void unreachableGameServerStopsBeforeAnyQuery() throws Exception {
        TestSupport.installGooglePlayServices();
        TestSupport.fromPage(() -> bridge.pay("u1", "g1", "p1", 2, "gold_100"));
        // With Play services present but no GameServer running, pay reports the unresponsive
        // server and never asks Google Play for products, so the server check comes first.
        assertEquals("遠程伺服器無響應，請稍後再試", dialogMessage());
        verify(googlePlay, never()).queryProductDetailsAsync(any(), any());
    }

    @Test
    public void unfinishedOrderIsSentAgain() throws Exception {
        TestSupport.installGooglePlayServices();
        game = new GameServer();
        GoogleBillHelper helper = GoogleBillHelper.getInstance(activity);
        helper.setUuid("u0");
        // genD turns a purchase into the stored order text, here for uuid u0 and token-0, as if an
        // earlier delivery had not finished.
        chargeSp.edit().putString("d", helper.genD(purchase("token-0"))).commit();

        TestSupport.fromPage(() -> bridge.pay("u1", "g1", "p1", 2, "gold_100"));
        // A stored order blocks the new payment and offers to resend the stored order first.
        assertEquals("您有訂單未完成！", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForDialog("購買成功");
        assertEquals("token-0", game.orders.get(0).getString("purchaseToken"));
        // The resent order keeps its own uuid u0, not the u1 of the new pay call. Once it is
        // delivered, "d" is removed and no product query is made.
        assertEquals("u0", game.orders.get(0).getString("uuid"));
        assertNull(chargeSp.getString("d", null));
        verify(googlePlay, never()).queryProductDetailsAsync(any(), any());
    }

    @Test
    public void paidPurchaseIsConsumedAndDelivered() throws Exception {
        TestSupport.installGooglePlayServices();
        game = new GameServer();
        googlePlayPaying();

        bridge.pay("u1", "g1", "p1", 2, "gold_100");
        verify(googlePlay).launchBillingFlow(eq(activity), any());
        // Google Play answers through the listener that a launched billing flow registers
        GoogleBillingListener listener = (GoogleBillingListener) TestSupport.getField(GoogleBillingManager.getInstance(), "billingListener");
        // Google Play's answer is one purchase with token-1.
        listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase("token-1")));
        waitForDialog("購買成功");

        JSONObject order = game.orders.get(0);
        assertEquals("u1", order.getString("uuid"));
        assertEquals("g1", order.getString("gid"));
        assertEquals("p1", order.getString("pid"));
        // The int argument 2 reaches the server as zid "2".
        assertEquals("2", order.getString("zid"));
        assertEquals("gold_100", order.getString("productId"));
        assertEquals("token-1", order.getString("purchaseToken"));
        assertEquals("und.yws.usdd1", order.getString("pkg"));
        // Delivery succeeded, so no pending order remains.
        assertNull(chargeSp.getString("d", null));
    }

    @Test
    public void refusedDeliveryKeepsTheOrder() throws Exception {
        TestSupport.installGooglePlayServices();
        game = new GameServer();
        googlePlayPaying();

        bridge.pay("u1", "g1", "p1", 2, "gold_100");
        // a purchase whose token the game server can't take
        GoogleBillHelper.getInstance(activity).onPurchasesUpdated(ok(), Collections.singletonList(purchase("")));
        waitForDialog("購買失败");
        assertTrue(game.orders.isEmpty());
        // The pending order stays, so the next pay would offer to resend it, as in
        // unfinishedOrderIsSentAgain.
        assertTrue(chargeSp.contains("d"));
    }
}
