/*
 * Runs Google Play in-app purchases for one activity and sends each completed purchase to a game
 * server before consuming it. initialize builds the billing client and starts the connection, and
 * a successful setup runs queryPurchases. That query and the live purchase callback both hand
 * every purchase to giveGoodsByMina, which sends the purchase token together with uuid, gid, pid
 * and zid on a background thread, so the setters should be called before any purchase arrives.
 * Only a server state of 1 leads to consumePurchase, and its callback shows the final message on
 * the MainActivity2 given to initialize.
 */
package com.norvora.googleplay.utils;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norvora.mina.MinaManager;
import com.norvora.ro.yqxy.MainActivity2;
import com.norvora.utils.Constants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object is the listener for purchase updates, consumption results, connection state and
 * purchase queries, so every billing callback lands on this shared instance.
 */
public class GooglePayAgent implements PurchasesUpdatedListener
            , ConsumeResponseListener, BillingClientStateListener, PurchasesResponseListener {
    /**
     * Created lazily by getInstance; initialize must run before pay, queryPurchases or
     * consumePurchase, since those use billingClient directly.
     */
    private static GooglePayAgent instance;
    private BillingClient billingClient;

    /**
     * Used to launch the purchase flow and, cast to MainActivity2, to show progress and messages,
     * so the activity passed to initialize must be a MainActivity2.
     */
    private Activity _activity;
    /**
     * Sent to the server by giveGoodsByMina; uuid is joined onto an empty string there, so an
     * unset uuid is sent as the text null.
     */
    private String uuid, gid, pid;

    /**
     * Sent as decimal text, so the server receives "0" until setZid is called.
     */
    private int zid;

    /**
     * Set true only after a setup result of OK, and reset to false on any other setup result or on
     * a disconnect.
     */
    public boolean isBillingSetupFinished = false;
    private String TAG = "Google Pay";

    /**
     * Synchronized so that concurrent first calls cannot create two agents.
     */
    public static synchronized GooglePayAgent getInstance() {
        if (instance == null) {
            instance = new GooglePayAgent();
        }
        return instance;
    }

    public void initialize(Activity activity) {
        _activity = activity;
        // Each call builds a new client and replaces the old one, so every reconnect below gets a
        // fresh client; the billing library requires pending purchases to be enabled, or build
        // fails.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        Log.d(TAG, "billingClient: " + billingClient.isReady());
        // A newly built client is not ready, so this branch normally runs; the outcome arrives in
        // onBillingSetupFinished or onBillingServiceDisconnected.
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }


    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        //init  Google Play Billing SDK吧处理完成
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onBillingSetupFinished");
            isBillingSetupFinished = true;
            JSONObject data = new JSONObject();
            try {
                data.put("type", "init");
                data.put("ok", true);
                data.put("msg", debugMessage);
            } catch (Exception e) {
                Log.e(TAG + " onBillingSetupFinished", e.getMessage(), e);
            }

            // Re-checks owned purchases at once, so a purchase left unconsumed in an earlier
            // session is sent to the server again.
            queryPurchases();

        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            isBillingSetupFinished = false;
            // Starts a new connection cycle through initialize, so each further disconnect repeats
            // the cycle.
            initialize(_activity);
            JSONObject data = new JSONObject();
            try {
                data.put("type", "init");
                data.put("ok", false);
                data.put("msg", "Google IAB Init diSConnected");
            } catch (Exception e) {
                Log.e(TAG + " onBillingSetupFinished", e.getMessage(), e);
            }
        } else {
            isBillingSetupFinished = false;
            Log.e(TAG, "onBillingSetupFinished Fail: " + debugMessage);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.e(TAG, "onBillingServiceDisconnected");
        isBillingSetupFinished = false;
        // A failure while rebuilding the client is only logged, leaving the agent not ready until
        // initialize runs again.
        try {
            initialize(_activity);
        } catch (Exception e1) {
            Log.e(TAG + "BillingDisconnected: ", e1.getMessage(), e1);
            e1.printStackTrace();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        // The null check keeps an OK result that has no list out of the loop; each purchase in the
        // list gets its own server request.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                JSONObject data = new JSONObject();
                try {
                    data.put("type", "purchase");
                    data.put("ok", true);
                    data.put("msg", debugMessage);

                    if (purchase != null) {
                        data.put("originalJson", purchase.getOriginalJson());
                        data.put("signature", purchase.getSignature());
                        data.put("sku", purchase.getPurchaseToken());
                    }
                } catch (JSONException e) {
                    Log.e("google pay callback", e.getMessage(),e);
                }

                giveGoodsByMina(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "onPurchasesUpdated: User canceled the purchase");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d(TAG, "onPurchasesUpdated: The user already owns this item");
            // An owned item here is an earlier purchase that was never consumed, so re-querying
            // sends it to the server, and once consumed it can be bought again.
            queryPurchases();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                    "does not recognize the configuration. If you are just getting started, " +
                    "make sure you have configured the application correctly in the " +
                    "Google Play Console. The SKU product ID must match and the APK you " +
                    "are using must be signed with release keys."
            );
        } else {
            Log.e(TAG, "onPurchasesUpdated: other error");
        }
    }

    // 当查询结果返回时，此监听器将被调用
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // No purchase state is checked here, so every returned in-app purchase goes to the server,
        // and the server's state decides whether it is consumed; non-OK results are dropped
        // silently.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (int i = 0; i < purchases.size(); i++) {

                giveGoodsByMina(purchases.get(i));

            }

        }
    }

    //内购支付
    public void pay(final String productId) {

        // The purchase flow needs a SkuDetails object rather than a bare id, so the product is
        // looked up first.
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        // Asynchronous: pay returns before the flow starts, and the purchase result comes later
        // through onPurchasesUpdated.
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e("Google pay", "Unsuccessful query .Error code:" + billingResult.getResponseCode());
                        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                Log.e(TAG, "google pay skuDetailsList: " + skuDetails.toString());
                                // Only an entry whose id equals productId starts the flow; an id
                                // Play does not know gives an empty list, so nothing starts and
                                // nothing is shown.
                                if (productId.equals(skuDetails.getSku())) { // 在查询得到结果中找到要购买的商品
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    // Only the launch code is logged here; the outcome of the
                                    // purchase arrives through onPurchasesUpdated.
                                    int responseCode = billingClient.launchBillingFlow(_activity, billingFlowParams).getResponseCode();
                                    Log.e(TAG, "google pay launchBillingFlow responseCode: " + responseCode);
                                }
                            }

                        }
                    }
                });

    }


    //消耗该笔交易，否则购买同样物品是会报错
    public void consumePurchase(String purchaseToken) {

        if (purchaseToken != "" && purchaseToken != null) {
            try {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                // Consumption runs asynchronously, and its result is delivered to
                // onConsumeResponse on this same agent.
                billingClient.consumeAsync(consumeParams, GooglePayAgent.this);

                Log.d(TAG, "ConsumePurchase");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.d(TAG, "ConsumePurchase: purchaseToken null");
        }
    }

    //消耗该笔交易的回调
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // This is the only place a purchase is reported as successful, so success means the server
        // accepted the purchase and Play consumed it.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (billingResult == null) {
                Log.d(TAG, "onConsumeResponse: null BillingResult");
                return;
            }
            ((MainActivity2) _activity).showMsg(1,"購買成功");
        } else {
            ((MainActivity2) _activity).showMsg(0,"購買失败");
        }
    }

    public void queryPurchases() {
        // A query on a client that is still connecting gets a non-OK result, which
        // onQueryPurchasesResponse ignores; the setup that follows queries again.
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
            initialize(_activity);
        }


        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);

    }

    public void disConnect() {
        // Skips the call when initialize has not run or the client is not connected.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }


    //调用mina接口发放货币
    public synchronized void giveGoodsByMina(final Purchase purchase){
        ((MainActivity2)_activity).showProgress(1);
        // The synchronized method only starts the thread, and each purchase gets its own thread
        // and server session, so several can be in flight at once.
        new Thread(){
            public void run() {
                MinaManager minaManager = new MinaManager();
                // If the connection fails, the purchase stays unconsumed and is sent again by the
                // next purchase query.
                if(minaManager.connect(Constants.gameServerIp, Constants.minaPort)) {
                    Map map = new HashMap();
                    map.put("uuid", "" + uuid);
                    // Always "1" whatever the product; productId below tells the server which
                    // product was bought.
                    map.put("money", "1");
                    map.put("purchaseToken", purchase.getPurchaseToken());
                    map.put("gid", gid);
                    map.put("pid", pid);
                    map.put("zid", "" + zid);

                    // Only the first product id is sent, and it is the only one for a
                    // single-product purchase.
                    map.put("productId", purchase.getProducts().get(0));

                    map.put("pkg", "" + _activity.getPackageName());

                    JSONObject json = new JSONObject(map);
                    String stuffS = json.toString();

                    // The JSON text is reversed, Base64-encoded in URL-safe form and reversed
                    // again, so the server must reverse, decode and reverse to read it. Without
                    // NO_WRAP, Android's encoder adds a newline every 76 characters and one at the
                    // end, so the final string starts with a newline.
                    StringBuffer s1 = new StringBuffer(stuffS);
                    stuffS = (s1.reverse().toString());
                    byte[] content = stuffS.getBytes(StandardCharsets.UTF_8);
                    byte[] encodedContent = Base64.encode(content, Base64.URL_SAFE);

                    stuffS = new String(encodedContent);
                    StringBuffer s2 = new StringBuffer(stuffS);
                    stuffS = (s2.reverse().toString());

                    Map params = new HashMap();
                    params.put("type", "giveGoods");
                    params.put("d", stuffS);

                    // closeSession runs only inside this reply handler, after the server has
                    // answered.
                    minaManager.writeToServer(new JSONObject(params).toString(), new Observer() {
                        @Override
                        public void update(Observable observable, Object arg) {
                            String data = arg.toString();
                            // A reply that is not JSON or has no state field leaves state at 0, so
                            // it is shown as a failure and the purchase is not consumed.
                            int state = 0;
                            try {
                                JSONObject mobj = new JSONObject(data);
                                state = mobj.getInt("state");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ((MainActivity2)_activity).showProgress(0);

                            // Consuming only after the server confirms means a failed credit
                            // leaves the purchase owned, so a later query sends it again. A state
                            // other than 0 or 1 only hides the progress.
                            if (state == 1)
                            {
                                //發放金幣成功，开始商品消耗
                                consumePurchase(purchase.getPurchaseToken());

                            } else if (state == 0) {
                                ((MainActivity2) _activity).showMsg(0, "購買失败");
                            }

                            minaManager.closeSession();
                        }
                    });
                }
                else
                {
                    ((MainActivity2)_activity).showProgress(0);
                    ((MainActivity2) _activity).showMsg(0, "購買失败");
                }
            }
        }.start();

    }


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getZid() {
        return zid;
    }

    public void setZid(int zid) {
        this.zid = zid;
    }
}
