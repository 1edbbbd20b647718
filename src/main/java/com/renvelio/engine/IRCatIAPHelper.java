/*
 * Store interface in which init supplies the IRCatIAPObserver that buy, restore and product-info
 * requests later answer through; onStart, onStop and onDestroy pass the activity's lifecycle in.
 */
package com.renvelio.engine;

import android.app.Activity;

import java.util.Set;

/**
 * A store behind RCatIAPHelper. It answers through the IRCatIAPObserver given to init.
 */
public interface IRCatIAPHelper {
	void init(IRCatIAPObserver observer);

	void onStart(Activity activity);

	void onStop(Activity activity);

	void onDestroy(Activity activity);

	void buyProduct(RCatProductData.RCatProductInfo productInfo);

	void initVerificationServer(String url);

	void restoreTransactions();

	void requestProductsInfo(Set<String> productsIDs);
}
