/*
 * A store's billing: products, purchases, subscriptions, restores and finishing transactions.
 */
package com.beltatia.platform.services.purchases;

import android.app.Activity;

import java.util.List;

public interface IBilling {

    void requestProducts();

    List<ProductInfo> getProductsList();

    void requestPurchase(String sku, Activity activity, String gameLocation);

    /**
     * idToReplace is the only argument that requestSubscription takes beyond those of
     * requestPurchase.
     */
    void requestSubscription(String sku, Activity activity, String gameLocation, String idToReplace);

    void restorePurchases();

    void finishTransaction(String sku, boolean isRestore);

    /**
     * Takes the same three lists that BillingManagerBuilder collects: products, consumables and
     * enabled services.
     */
    void updateInstance(List<String> productsList, List<String> consumablesList, List<String> enabledServicesList);
}
