/*
 * Static hub between the billing service and the single registered observer. Each response is
 * wrapped in an ObserverCall and queued on the observer's handler. The class lock guards
 * sPurchaseObserver for register, unregister, post and buyPageIntentResponse. The queued call
 * itself runs later on the observer's thread, outside that lock.
 */
package com.renvelio.engine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hands the billing service's answers on to the registered RCatPurchaseObserver, on its handler's
 * thread. Purchase state changes are recorded in RCatPurchaseDatabase first.
 */
public class RCatResponseHandler {
	private static final String TAG = "RCatResponseHandler";

	private static RCatPurchaseObserver sPurchaseObserver;

	public static synchronized void register(RCatPurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Clears the field only when the given observer is the current one, so an old observer's late
	 * unregister cannot remove a newer observer.
	 */
	public static synchronized void unregister(RCatPurchaseObserver observer) {
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	private static abstract class ObserverCall {
		abstract void call(RCatPurchaseObserver observer);
	}

	private static synchronized void post(final ObserverCall observerCall) {
		// The observer is read once under the lock and captured, so the runnable calls the same
		// observer that queued it even if another registers before it runs. With no observer
		// registered, the response is dropped, not kept for later.
		final RCatPurchaseObserver observer = sPurchaseObserver;
		if (observer == null) {
			Log.d(TAG, "no purchase observer registered");
			return;
		}
		observer.post(new Runnable() {
			public void run() {
				observerCall.call(observer);
			}
		});
	}

	public static void checkBillingSupportedResponse(final boolean supported, final String type) {
		post(new ObserverCall() {
			void call(RCatPurchaseObserver observer) {
				observer.onBillingSupported(supported, type);
			}
		});
	}

	/**
	 * Synchronized so the observer cannot be cleared between the null check and the call. The buy
	 * page starts on the calling thread rather than being posted.
	 */
	public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver == null)
			Log.d(TAG, "UI is not running");
		else
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	public static void purchaseResponse(Context context, final RCatIAPConsts.PurchaseState purchaseState, final String productId,
			String orderId, final long purchaseTime, final String developerPayload) {
		RCatPurchaseDatabase db = new RCatPurchaseDatabase(context);
		db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		// Items are added at once, so that they can be consumed before the next refresh.
		db.convertNotProcessedConsumableProductsToItems();
		db.close();

		post(new ObserverCall() {
			void call(RCatPurchaseObserver observer) {
				// The quantity is always reported as 1, whatever the order contained.
				observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
			}
		});
	}

	public static void responseCodeReceived(final RCatBillingService.RequestPurchase request, final RCatIAPConsts.ResponseCode responseCode) {
		post(new ObserverCall() {
			void call(RCatPurchaseObserver observer) {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	public static void responseCodeReceived(final RCatBillingService.RestoreTransactions request, final RCatIAPConsts.ResponseCode responseCode) {
		post(new ObserverCall() {
			void call(RCatPurchaseObserver observer) {
				observer.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
