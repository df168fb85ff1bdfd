/*
 * Holds one shared BillingClient for the app and forwards Google Play purchase updates to
 * whichever GoogleBillingListener was set most recently. createClient must run before anything
 * else: it builds the client and starts connecting. Callers check isReady before querying,
 * launching or consuming. endConn closes the connection but keeps the client object.
 */
package com.norvora.googleplay;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * 谷歌支付管理类
 *
 */
public class GoogleBillingManager {
    // 靜態單例
    private static GoogleBillingManager instance;
    // google play內購 - 相關api
    private BillingClient billingClient;
    /**
     * 回調接口
     */
    private GoogleBillingListener billingListener;

    private GoogleBillingManager() {
    }

    /**
     * DCL模式
     *
     * @return 內購管理者實例
     */
    public static GoogleBillingManager getInstance() {
        // The instance is created lazily, and the lock is taken only while no instance exists yet.
        if (null == instance) {
            synchronized (GoogleBillingManager.class) {
                if (instance == null) {
                    instance = new GoogleBillingManager();
                }
            }
        }

        return instance;
    }

    /**
     * 用Application上下文初始化客户端
     *
     * @param ctx 上下文，内部取其Application上下文
     */
    public void createClient(Context ctx) {
        // A null context leaves billingClient null, so isReady stays false and the helper's calls
        // return early.
        if (null == ctx) {
            return;
        }
        // The client is built on the application context, not on the context that was passed in.
        this.billingClient = BillingClient.newBuilder(ctx.getApplicationContext())
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // Updates that arrive before any listener has been set are dropped.
                        if (null != billingListener) {
                            billingListener.onPurchasesUpdated(billingResult, list);
                        }
                    }
                })
                .build();

        // 初始化客户端之后连接谷歌服务器
        this.startConn();
    }

    /**
     * 返回谷歌支付核心抽象类实例
     *
     * @return 谷歌支付核心抽象类
     */
    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * 设置谷歌支付回调接口
     *
     * @param listener 回调接口
     */
    public void setBillingListener(GoogleBillingListener listener) {
        this.billingListener = listener;
    }

    /**
     * 客户端是否存在且已连接可用
     *
     * @return 客户端是否可用
     */
    public boolean isReady() {
        return this.billingClient != null && this.billingClient.isReady();
    }

    /**
     * 连接谷歌内购服务器
     */
    private void startConn() {
        // Skips connecting when the client is already connected.
        if (isReady()) {
            return;
        }
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // 连接断开
                Log.e("TAG", "连接失败");
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // 连接成功之后就可以查询商品信息、拉起谷歌支付页面、消耗商品
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e("TAG", "连接成功，可以开始操作了~~~");
                }
            }
        });
    }

    /**
     * 关闭链接
     */
    public void endConn() {
        // The client object is kept, so isReady reports false afterwards and createClient must
        // build a new client.
        if (null != this.billingClient) {
            this.billingClient.endConnection();
        }
    }
}
