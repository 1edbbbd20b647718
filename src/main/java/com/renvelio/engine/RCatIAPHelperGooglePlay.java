/*
 * Bridges in-app purchases between the game's IRCatIAPObserver and RCatBillingService. init must
 * run first. It builds the inner PurchaseObserver, gives the billing service a context, registers
 * the observer with RCatResponseHandler and caches whether "inapp" and "subs" billing are
 * supported. buyProduct and restoreTransactions only send requests. Their results come back later
 * through PurchaseObserver callbacks, which turn response codes and purchase states into
 * buyProductOnComplete, buyProductOnCancelled or onPurchaseRestored calls on the game observer.
 * onStart, onStop and onDestroy tie the registration and the service binding to the activity
 * lifecycle.
 */
package com.renvelio.engine;

import android.app.Activity;
import android.util.Log;

import java.util.Set;

public class RCatIAPHelperGooglePlay implements IRCatIAPHelper {
	public static final String LAST_PURCHASE_ID = "test_last_purchase_id";

	private static final String DB_INITIALIZED = "db_initialized";
	private static final String LOG_TEXT_KEY = "RCAT_IAP_HELPER_LOG_TEXT";

	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 1;
	private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 2;

	public static final VerificationType VERIFICATION_TYPE = VerificationType.INNER_VERIFICATION;
	public static final boolean SYNCHRONOUS_VERIFICATION = false;
	public static final boolean USE_TEST_PURCHASE_ID = false;

	private static final String TAG = "RCatIAPHelperGooglePlay";

	private static RCatIAPHelperGooglePlay instance;
	private IRCatIAPObserver mIAPObserver;
	private PurchaseObserver mPurchaseObserver;
	private RCatBillingService mBillingService;
	private RCatAlertDialogHandler mDialogHandler;

	private boolean isBillingSupported, isSubscriptionSupported;

	public RCatIAPHelperGooglePlay() {
	}

	/**
	 * Returns the short SKU unchanged, so the store product id is exactly the id the game passes
	 * in.
	 */
	public static String getProductId(String productSKUShort) {
		return productSKUShort;
	}

	@Override
	public void init(IRCatIAPObserver iapObserver) {
		mPurchaseObserver = new PurchaseObserver();
		mBillingService = new RCatBillingService();
		mBillingService.setContext(RCatGameActivity.getContext());
		mIAPObserver = iapObserver;
		RCatResponseHandler.register(mPurchaseObserver);
		// These cached flags are what buyProduct and restoreTransactions check before sending
		// anything to the billing service.
		isBillingSupported = mBillingService.checkBillingSupported("inapp");
		isSubscriptionSupported = mBillingService.checkBillingSupported("subs");
	}

	@Override
	public void requestProductsInfo(Set<String> productsIDs) {
		// Product details are never fetched: the observer is answered at once with null, so its
		// handler has to accept null data.
		mIAPObserver.onProductDataResponse(null);
	}

	@Override
	public void onStart(Activity activity) {
		// Pairs with onStop so billing callbacks reach this helper only while the activity is
		// started.
		RCatResponseHandler.register(mPurchaseObserver);
	}

	@Override
	public void onStop(Activity activity) {
		RCatResponseHandler.unregister(mPurchaseObserver);
	}

	@Override
	public void onDestroy(Activity activity) {
		mBillingService.unbind();
	}

	@Override
	public void buyProduct(RCatProductData.RCatProductInfo productInfo) {
		// A false cached flag is checked once more before giving up, so billing that became
		// available after init still works; only a second failure shows the dialog and drops the
		// purchase without any observer callback.
		if (!isBillingSupported) {
			isBillingSupported = mBillingService.checkBillingSupported("inapp");
			if (!isBillingSupported) {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				return;
			}
		}

		String productId = productInfo.getProductId();
		// Nothing is returned here; the outcome arrives later in onRequestPurchaseResponse and
		// onPurchaseStateChange.
		mBillingService.requestPurchase(productId, productInfo.getProductType(), productInfo.getPayloadContents());
	}

	@Override
	public void initVerificationServer(String url) {
		RCatSecurity.setServerUrl(url);
	}

	@Override
	public void restoreTransactions() {
		// Unlike buyProduct, there is no recheck and no dialog: if init found billing unsupported,
		// the call does nothing.
		if (isBillingSupported)
			mBillingService.restoreTransactions();
	}

	/**
	 * Built on the game activity and its handler, which are passed to the superclass, and forwards
	 * every billing result to mIAPObserver.
	 */
	private class PurchaseObserver extends RCatPurchaseObserver {
		public PurchaseObserver() {
			super(RCatGameActivity.getActivity(), RCatGameActivity.getHandler());
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			if (type == null || type.equals("inapp")) {
			} else if (type.equals("subs")) {
			} else {
			}
		}

		@Override
		public void onPurchaseStateChange(RCatIAPConsts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// The payload is appended to the log line only when present.
			if (developerPayload == null) {
				Log.d(TAG, itemId + " " + purchaseState);
			} else {
				Log.d(TAG, itemId + " " + purchaseState + "\n\t" + developerPayload);
			}
			// Every state other than PURCHASED is reported as a cancellation, with the flag true
			// and an empty reason string.
			if (purchaseState == RCatIAPConsts.PurchaseState.PURCHASED) {
				mIAPObserver.buyProductOnComplete(itemId, true);
			} else {
				mIAPObserver.buyProductOnCancelled(itemId, true, "");
			}
		}

		@Override
		public void onRequestPurchaseResponse(RCatBillingService.RequestPurchase request, RCatIAPConsts.ResponseCode responseCode) {
			// RESULT_OK only means the request went out; the final result comes through
			// onPurchaseStateChange. The flag passed on cancellation lets the observer tell a user
			// dismissal (true) from any other failure code (false), with the code's name as the
			// reason.
			if (responseCode == RCatIAPConsts.ResponseCode.RESULT_OK) {
				Log.d(TAG, request.mProductId + "sending purchase request");
			} else if (responseCode == RCatIAPConsts.ResponseCode.RESULT_USER_CANCELED) {
				Log.d(TAG, request.mProductId + "dismissed purchase dialog");
				mIAPObserver.buyProductOnCancelled(request.mProductId, true, responseCode.toString());
			} else {
				Log.d(TAG, request.mProductId + "request purchase returned " + responseCode);
				mIAPObserver.buyProductOnCancelled(request.mProductId, false, responseCode.toString());
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RCatBillingService.RestoreTransactions request, RCatIAPConsts.ResponseCode responseCode) {
			// Only a successful response notifies the observer; other codes produce no callback at
			// all.
			if (responseCode == RCatIAPConsts.ResponseCode.RESULT_OK) {
				mIAPObserver.onPurchaseRestored();
			}
		}
	}

	/**
	 * One handler is created lazily and reused. Each call overwrites its title, body and button
	 * text, so the latest call's texts win, and its positive-button action is empty.
	 */
	private RCatAlertDialogHandler getDialogHandler(String title, String body, String positiveButtonTitle) {
		if (mDialogHandler == null)
			mDialogHandler = new RCatAlertDialogHandler() {
				@Override
				public void onClickPositiveButton() {
				}
			};

		mDialogHandler.title = title;
		mDialogHandler.body = body;
		mDialogHandler.positiveButtonTitle = positiveButtonTitle;
		return mDialogHandler;
	}

	private void showDialog(int dialogId) {
		RCatAlertDialogHandler dialogHandler = null;

		// Only the two known ids build a handler; both use the same title and confirmation text
		// and differ only in the body string.
		switch (dialogId) {
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialogHandler = getDialogHandler(RCatLocalization.getStringLocalized(RCatLocalization.BILLING_TITLE),
					RCatLocalization.getStringLocalized(RCatLocalization.BILLING_NOT_SUPPORTED),
					RCatLocalization.getStringLocalized(RCatLocalization.CONFIRMATION));

			break;
		case DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID:
			dialogHandler = getDialogHandler(RCatLocalization.getStringLocalized(RCatLocalization.BILLING_TITLE),
					RCatLocalization.getStringLocalized(RCatLocalization.SUBSCRIPTION_NOT_SUPPORTED),
					RCatLocalization.getStringLocalized(RCatLocalization.CONFIRMATION));
			break;
		}

		RCatGameActivity.showMessageBox(dialogHandler);
	}

	public enum VerificationType {
		WITHOUT_VERIFICATION, INNER_VERIFICATION, SERVER_VERIFICATION;
	}
}
