/*
 * Base class for the UI side of billing. Subclasses implement the four callbacks.
 * RCatResponseHandler runs those callbacks through post, so they execute on the thread of the
 * Handler given to the constructor. startBuyPageActivity opens the buy page from the held
 * Activity.
 */
package com.renvelio.engine;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing service's answers on the handler's thread.
 */
public abstract class RCatPurchaseObserver {
	private static final String TAG = "RCatPurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	public RCatPurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(RCatIAPConsts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
			String developerPayload);

	public abstract void onRequestPurchaseResponse(RCatBillingService.RequestPurchase request, RCatIAPConsts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RCatBillingService.RestoreTransactions request, RCatIAPConsts.ResponseCode responseCode);

	/**
	 * Starts the market's buy page from the activity.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// If sending fails, the exception is only logged, so the caller is never told that the
			// buy page did not open.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "error starting activity", e);
		}
	}

	void post(Runnable runnable) {
		// Queues the runnable on the handler's thread; the boolean that Handler.post returns is
		// ignored.
		mHandler.post(runnable);
	}
}
