/*
 * Adapts the store helper interface to the Amazon in-app purchasing library. init wraps the given
 * observer in an Amazon observer and registers it with PurchasingManager, which then answers
 * purchase and item data requests through it. onStart, onStop and initVerificationServer do
 * nothing. restoreTransactions hands off to the wrapper's onPurchaseRestored instead of sending a
 * PurchasingManager request. onDestroy unregisters the observers held by the wrapper.
 */
package com.renvelio.engine;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.Set;

public class RCatIAPHelperAmazon implements IRCatIAPHelper {
	private static final String TAG = "RCatIAPHelperAmazon";
	private RCatAmazonPurchasingObserver mRCatAmazonPurchasingObserver = null;
	
	@Override
	public void init(IRCatIAPObserver observer) {
		mRCatAmazonPurchasingObserver = new RCatAmazonPurchasingObserver();
		mRCatAmazonPurchasingObserver.registerObserver(observer);
		PurchasingManager.registerObserver(mRCatAmazonPurchasingObserver);
	}

	@Override
	public void onStart(Activity activity) {
		
	}

	@Override
	public void onStop(Activity activity) {
		
	}

	@Override
	public void onDestroy(Activity activity) {
		// init must have run first, or the wrapper is still null here.
		mRCatAmazonPurchasingObserver.unregisterAllObservers();
	}

	@Override
	public void buyProduct(RCatProductData.RCatProductInfo productData) {
		String id = productData.getProductId();
		PurchasingManager.initiatePurchaseRequest(id);
	}

	@Override
	public void initVerificationServer(String serverURL) {
		
	}

	@Override
	public void restoreTransactions() {
		mRCatAmazonPurchasingObserver.onPurchaseRestored();
	}

	@Override
	public void requestProductsInfo(Set<String> productsIDs) {
		PurchasingManager.initiateItemDataRequest(productsIDs);
	}
}
