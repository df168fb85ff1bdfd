/*
 * Callback hooks for each billing stage, all defaulting to no-ops so an implementer overrides only
 * what it needs; GoogleBillHelper calls the default before its own handling.
 */
package com.norvora.googleplay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 *
 * 监听结果，很多只想监听成功之后的回调，直接在匿名内部类完成处理,不用实现全部方法
 *
 */
public interface GoogleBillingListener {

    default void onProductDetailsSus(List<ProductDetails> productDetailsList) {
        // 查询到商品详情
    }

    default void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // 购买结果回调
    }

    default void onConsumeSus(String outToken) {
        // 消耗商品成功
    }
}
