/*
 * Bridges the store's purchasing callbacks to the game's own purchase listeners, which are kept in
 * a set and notified in turn. Once the SDK reports it is available, a user ID request is started.
 * Item data replies are converted into a title, description and price map keyed by SKU. Purchase
 * replies become either a completion or a cancellation call to every registered listener.
 */
package com.renvelio.engine;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RCatAmazonPurchasingObserver extends BasePurchasingObserver {

	private static final String TAG = "RCatAmazonPurchasingObserver";

	// 	For test with sandbox
	private static final boolean ALLOW_BUY_IN_SANDBOX = true;
	
	/**
	 * Gates purchase completion: while false, even a successful reply is reported to listeners as
	 * cancelled.
	 */
	private boolean allowPurchaseItem = true;

	/**
	 * Held in a HashSet, so registering the same listener twice still notifies it once, and
	 * notification order is not fixed.
	 */
	private Set<IRCatIAPObserver> mIAPObservers = new HashSet<IRCatIAPObserver>();

	public RCatAmazonPurchasingObserver() {
		super(RCatGameActivity.getActivity());
	}

	public void registerObserver(IRCatIAPObserver observer) {
		mIAPObservers.add(observer);
	}

	public void unregisterObserver(IRCatIAPObserver observer) {
		mIAPObservers.remove(observer);
	}

	public void unregisterAllObservers() {
		mIAPObservers.clear();
	}

	public void onPurchaseRestored() {
		for (IRCatIAPObserver observer : mIAPObservers)
			observer.onPurchaseRestored();
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		// Starts a user ID request once the SDK is ready; the matching response handler below does
		// nothing with the result.
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		// One map is built per reply and the same instance is passed to every listener, so a
		// change made by one listener is seen by the others.
		HashMap<String, RCatProductData.RCatItemInfo> productsInfo = new HashMap<String, RCatProductData.RCatItemInfo>();
		RCatProductData.RCatItemInfo productInfo;
		for (Map.Entry<String, Item> itemData : itemDataResponse.getItemData()
				.entrySet()) {
			Item item = itemData.getValue();
			productInfo = new RCatProductData.RCatItemInfo();
			productInfo.title = item.getTitle();
			productInfo.description = item.getDescription();
			productInfo.price = item.getPrice();
			// Entries are keyed by the reply's own map key, the SKU, rather than by anything read
			// from the Item.
			productsInfo.put(itemData.getKey(), productInfo);
		}

		for (IRCatIAPObserver observer : mIAPObservers) {
			observer.onProductDataResponse(productsInfo);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Receipt receipt = purchaseResponse.getReceipt();
		PurchaseResponse.PurchaseRequestStatus status = purchaseResponse
				.getPurchaseRequestStatus();
		for (IRCatIAPObserver observer : mIAPObservers) {
			// Status and the allow flag are tested inside the loop, so each listener gets the same
			// outcome for one reply.
			if (allowPurchaseItem
					&& status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
				observer.buyProductOnComplete(receipt.getSku(), true);
			} else if (status == PurchaseResponse.PurchaseRequestStatus.FAILED
					|| status == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU
					|| !allowPurchaseItem) {
				// Failures, invalid SKUs and disallowed purchases are
				// reported as cancelled; other statuses are ignored
				String sku = "";
				// A failed or invalid reply may carry no receipt, in which case listeners receive
				// an empty SKU string.
				if (receipt != null)
					sku = receipt.getSku();
				observer.buyProductOnCancelled(sku, false, "Failed purchase for "
						+ purchaseResponse.getRequestId() + " with "
						+ status.toString());
			}
		}
	}
}
