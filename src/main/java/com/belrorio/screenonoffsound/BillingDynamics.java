package com.belrorio.screenonoffsound;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingDynamics {

	void initBillingClient();

	/**
	 * Runs executeOnSuccess once the billing setup reports OK.
	 */
	void startBillingConnection(Runnable executeOnSuccess);

	/**
	 * Runs executeOnSuccess now while connected, else after a new connection.
	 */
	void executeBillingRequest(Runnable executeOnSuccess);

	void getBillingProducts();

	void querySkuDetailsAsync(String itemType, List<String> skuList);

	void queryPurchases(String itemType);

	void initiatePurchaseFlow(String sku);

	void handlePurchase(Purchase purchase);

	void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener);

	void consumePurchase(String purchaseToken);

	void endBillingConnection();
}
