/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), which no registry
 * serves: only the members that the game calls. See PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Answers as a store would, later and on the main thread, to the registered observer: the SDK is
 * available in sandbox mode; item data holds the listed items among the SKUs asked for; a purchase
 * of a listed item fails (unpaid) unless purchases were approved, and one of an unlisted SKU is
 * INVALID_SKU. Only a test's own call lists items (listItem) or approves purchases.
 */
public class PurchasingManager {
	private static final Map<String, Item> items = new HashMap<String, Item>();
	private static boolean purchasesApproved;
	private static BasePurchasingObserver observer;
	private static int nextRequestId = 1;

	/**
	 * listItem and approvePurchases have no SDK counterpart; the SDK takes items and approvals
	 * from the Appstore.
	 */
	public static void listItem(String sku, Item item) {
		items.put(sku, item);
	}

	public static void approvePurchases(boolean approved) {
		purchasesApproved = approved;
	}

	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			public void run() {
				// Always reports sandbox mode, whereas the SDK reports whether it is running in
				// the sandbox.
				purchasingObserver.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		post(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse());
			}
		});
		return newRequestId();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> itemData = new HashMap<String, Item>();
		for (String sku : skus)
			if (items.containsKey(sku))
				itemData.put(sku, items.get(sku));
		post(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(itemData));
			}
		});
		return newRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = newRequestId();
		final PurchaseResponse response;
		if (!items.containsKey(sku))
			response = new PurchaseResponse(requestId, null, PurchaseResponse.PurchaseRequestStatus.INVALID_SKU);
		else if (purchasesApproved)
			response = new PurchaseResponse(requestId, new Receipt(sku), PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
		else
			response = new PurchaseResponse(requestId, null, PurchaseResponse.PurchaseRequestStatus.FAILED);
		post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(response);
			}
		});
		return requestId;
	}

	private static synchronized String newRequestId() {
		return String.valueOf(nextRequestId++);
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
