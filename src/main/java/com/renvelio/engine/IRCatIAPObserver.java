/*
 * Callbacks from a store: product details as RCatItemInfo values keyed by string, a restore, and
 * each purchase's completion or cancellation with an error description.
 */
package com.renvelio.engine;

import java.util.Map;

/**
 * Receives a store's answers.
 */
public interface IRCatIAPObserver {
	void onPurchaseRestored();

	void onProductDataResponse(Map<String, RCatProductData.RCatItemInfo> productsInfo);

	void buyProductOnComplete(String productId, boolean isProductPurchased);

	void buyProductOnCancelled(String productId, boolean cancelled, String errorDescription);
}
