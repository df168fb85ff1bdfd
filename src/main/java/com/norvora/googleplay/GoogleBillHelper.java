/*
 * Runs an in-app purchase from start to delivery. check confirms that the game server can be
 * reached and that no earlier order is waiting. pay queries Google Play for product details, and
 * the first product returned opens the purchase sheet. Purchased items are then consumed, and each
 * consumed token's purchase is encoded by genD and sent to the game server by giveGoodsByMina. The
 * shared instance registers itself as the billing listener only after the sheet launches. It keeps
 * purchases in purchaseMap until consumption reports back, and it keeps the encoded order in the
 * "charge" preferences under "d" until the server confirms delivery.
 */
package com.norvora.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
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

import org.json.JSONObject;

public class GoogleBillHelper implements GoogleBillingListener, PurchasesResponseListener {
    public static final String TAG = "GoogleBillHelper";
    /**
     * One shared helper; every getInstance call replaces its ctx, so later callbacks use whichever
     * context was passed most recently.
     */
    private static GoogleBillHelper instance;
    /**
     * The callbacks cast this to Activity and MainActivity2, so it must be a MainActivity2
     * whenever a purchase or delivery runs.
     */
    private Context ctx;
    private String uuid;
    private String gid;
    private String pid;
    private int zid;
    /**
     * Maps a purchase token to its purchase, so onConsumeSus, which receives only the token, can
     * rebuild the order.
     */
    private Map<String, Purchase> purchaseMap = new HashMap<>();

    public GoogleBillHelper(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Only the first call constructs the helper; later calls keep its uuid, gid, pid, zid and
     * purchaseMap and swap only the context.
     */
    public static synchronized GoogleBillHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleBillHelper(context);
        } else {
            instance.ctx = context;
        }
        return instance;
    }

    /**
     * Returns without feedback when check fails, when no ids are given, or when the billing client
     * is not connected.
     */
    public void pay(String... productIds) {
        if (!check()) {
            return;
        }
        if (productIds == null || productIds.length == 0 || !GoogleBillingManager.getInstance().isReady()) {
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            // Every id is queried as INAPP, so subscription products are never found through this
            // method.
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        // The answer arrives asynchronously; only an OK response continues to onProductDetailsSus,
        // and any other code is just logged.
        GoogleBillingManager.getInstance().getBillingClient().queryProductDetailsAsync(queryProductDetailsParams, (billingResult, list) -> {
            int code = billingResult.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK) {
                onProductDetailsSus(list);
            } else {
                Log.e("TAG", "code : " + code + " message : " + billingResult.getDebugMessage());
            }
        });
    }

    public void onOpenGooglePlay(Activity activity, ProductDetails productDetails) {
        if (productDetails == null) {
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
        productDetailsParamsList.add(productDetailsParams);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        // Builds a flow for exactly one product; the helper becomes the listener only when the
        // launch returns OK, so a failed launch leaves the previous listener in place.
        BillingResult result = GoogleBillingManager.getInstance().getBillingClient().launchBillingFlow(activity, billingFlowParams);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            GoogleBillingManager.getInstance().setBillingListener(this);
        }
    }

    public void onConsumeAsync(GoogleBillingListener billingListener, Purchase purchase) {
        // When the client is not ready, the purchase stays unconsumed and no delivery happens in
        // this call.
        if (!GoogleBillingManager.getInstance().isReady()) {
            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // outToken is the token that was consumed; onConsumeSus uses it to look up purchaseMap.
        ConsumeResponseListener listener = (billingResult, outToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (billingListener != null) {
                    billingListener.onConsumeSus(outToken);
                }
            } else {
                Log.e(TAG, "消费失败 code : " + billingResult.getResponseCode() + " message : " + billingResult.getDebugMessage());
            }
        };
        GoogleBillingManager.getInstance().getBillingClient().consumeAsync(consumeParams, listener);
    }

    @Override
    public void onProductDetailsSus(List<ProductDetails> productDetailsList) {
        // Calls the interface default first, which does nothing.
        GoogleBillingListener.super.onProductDetailsSus(productDetailsList);
        // 拉起谷歌内购页面
        if (productDetailsList != null && productDetailsList.size() > 0) {
            // Even when pay received several ids, only the first product returned is offered.
            onOpenGooglePlay((Activity) ctx, productDetailsList.get(0));
        } else {
            Log.e("TAG", "没有查询到相关产品~~~~");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The result code is not checked; purchases are filtered by state alone, so PENDING
        // purchases are skipped and only PURCHASED ones continue.
        GoogleBillingListener.super.onPurchasesUpdated(result, purchases);
        if (purchases != null && purchases.size() != 0) {
            List<Purchase> purchased = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased.add(purchase);
                }
            }
            if (purchased.isEmpty()) {
                return;
            }
            ((MainActivity2) ctx).showProgress(1);
            for (Purchase purchase : purchased) {
                // 存起来，消耗成功再做进一步处理
                purchaseMap.put(purchase.getPurchaseToken(), purchase);
                // 消耗该订单
                onConsumeAsync(this, purchase);
            }
        }
    }

    @Override
    public void onConsumeSus(String outToken) {
        GoogleBillingListener.super.onConsumeSus(outToken);
        Log.e("TAG", "消费结束，处理自己的业务逻辑~~~");
        // Encodes the stored purchase and starts delivery, which saves the encoded order before
        // contacting the server.
        giveGoodsByMina(genD(purchaseMap.get(outToken)));
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
    }

    /**
     * Returns true only when the server connection succeeds and no saved order exists. Every other
     * path shows a dialog and returns false, which stops pay.
     */
    public synchronized boolean check() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);
        builder.setTitle("提示：");
        //先检测与游戏服务器是否可以连接
        MinaManager mm = new MinaManager();
        if (mm.connect(Constants.gameServerIp, Constants.minaPort)) {
            //本地记录的未完成订单数据
            SharedPreferences sp = this.ctx.getSharedPreferences("charge", Context.MODE_MULTI_PROCESS);
            String d = sp.getString("d", null);
            if (d == null) {
                return true;
            } else {
                //先前有未补单的交易记录,可尝试补单
                builder.setMessage("您有訂單未完成！");
                // Confirming resends the saved order as it was encoded, without running a new
                // purchase.
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((MainActivity2) GoogleBillHelper.this.ctx).showProgress(1);
                        giveGoodsByMina(d);
                    }
                });
                ((Activity) ctx).runOnUiThread(builder::show);
                return false;
            }
        } else {
            builder.setMessage("遠程伺服器無響應，請稍後再試");
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ((Activity) ctx).runOnUiThread(builder::show);
            return false;
        }
    }

    /**
     * 把订单数据组装成json字符串并编码
     *
     * @param purchase 未经处理的订单数据
     * @return 反转后的URL安全Base64编码数据
     */
    public synchronized String genD(Purchase purchase) {
        // Only the first product of the purchase is used; a purchase covering several products is
        // reported as its first one.
        String productId = purchase.getProducts().get(0);
        Map<String, String> data = new HashMap<String, String>();
        // Concatenation turns an unset uuid into the text "null"; an unset zid is sent as "0".
        data.put("uuid", uuid + ""); //用户id
        // The amount is always sent as "1", whatever the product.
        data.put("money", "1");
        data.put("purchaseToken", purchase.getPurchaseToken());
        data.put("gid", gid);
        data.put("pid", pid);
        data.put("zid", zid + "");
        data.put("productId", purchase.getProducts().get(0)); //充值货品id
        data.put("pkg", ctx.getPackageName()); //包名
        JSONObject jo = new JSONObject(data);
        // Reverses the JSON, encodes it as URL-safe Base64, then reverses the result. Without
        // NO_WRAP, Android inserts line breaks and a trailing newline. Example: "ba" encodes to
        // "YmE=\n", and reversing that gives "\n=EmY".
        byte[] bt = Base64.encode(new StringBuffer(jo.toString()).reverse().toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE); //json反转后做Base64编码，结果再反转
        String d = new String(bt);
        d = new StringBuffer(d).reverse().toString();
        return d;
    }

    /**
     * 通过MINA通知游戏服务器发货
     *
     * @param d 编码后的订单数据
     */
    public synchronized void giveGoodsByMina(String d) {
        //发货成功之前暂时记录d，用于补单，成功后去除
        final SharedPreferences sp = this.ctx.getSharedPreferences("charge",
                Context.MODE_MULTI_PROCESS);
        // commit writes synchronously before the network call, so the order survives a failed
        // delivery and check can offer to resend it.
        sp.edit().putString("d", d).commit();
        // Connecting and sending happen on a new thread; the MainActivity2 progress and message
        // calls are made from that thread or from the observer's thread.
        Thread minaThread = new Thread() {
            @Override
            public void run() {
                MinaManager sm = new MinaManager();
                if (sm.connect(Constants.gameServerIp, Constants.minaPort)) {
                    Map<String, String> map = new HashMap<String, String>();
                    // The server receives {"type":"giveGoods","d":...}, with d already encoded by
                    // genD.
                    map.put("type", "giveGoods");
                    map.put("d", d);
                    JSONObject object = new JSONObject(map);
                    String json = object.toString();
                    sm.writeToServer(json, new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            String responseMsg = arg.toString();
                            // status starts at 0, so a reply that is not JSON, or that lacks
                            // "state", counts as a failure and the saved order is kept.
                            int status = 0;
                            try {
                                JSONObject resp = new JSONObject(responseMsg);
                                status = resp.getInt("state");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Waits five seconds on the reply thread before hiding the
                                // progress indicator.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ((MainActivity2) ctx).
                                    showProgress(0);
                            // Only state 1 removes the saved order. State 0 shows a failure
                            // message, and any other value only hides the progress indicator and
                            // keeps the order.
                            if (status == 1)//充值成功
                            {
                                sp.edit().remove("d").commit();
                                ((MainActivity2) ctx).showMsg(1, "購買成功");
                            } else if (status == 0) {
                                ((MainActivity2) ctx).showMsg(0, "購買失败");
                            }
                            // The session is closed after every reply; when the connection fails,
                            // the order stays saved for the next check.
                            sm.closeSession();//主动断开连接
                        }

                    });
                } else {
                    ((MainActivity2) ctx).
                            showProgress(0);
                    ((MainActivity2) ctx).showMsg(0, "購買失败");
                }
            }
        };
        minaThread.start();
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
