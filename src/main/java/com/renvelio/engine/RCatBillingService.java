/*
 * Wraps the market's IMarketBillingService in BillingRequest objects. runRequest sends a request
 * over the bound binder, or queues it and binds, and onServiceConnected then drains the queue in
 * order. A request whose send returns an id of 0 or more waits in the static mSentRequests until
 * the market's RESPONSE_CODE broadcast. Purchase state broadcasts are verified by RCatSecurity,
 * reported to RCatResponseHandler and then confirmed back to the market.
 */
package com.renvelio.engine;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the Play Store's billing service. Requests wait until the market is bound; the market's
 * broadcasts reach onStartCommand through RCatBillingReceiver.
 */
public class RCatBillingService extends Service implements ServiceConnection {
	private static final String TAG = "RCatBillingService";

	// Sent requests by their request id, so that a later RESPONSE_CODE broadcast finds its request.
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Null until onServiceConnected, and null again after a disconnect or a RemoteException;
	 * runIfConnected checks it before every send.
	 */
	private IMarketBillingService mService;
	/**
	 * Requests waiting for a bind, taken from the head so that they run in the order they were
	 * queued.
	 */
	private LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	abstract class BillingRequest {

		/**
		 * Runs now if the market is bound, else queues until it is. False when it can't be bound.
		 */
		public boolean runRequest() {
			if (runIfConnected())
				return true;
			// If the bind fails the request is not queued, so false means it was dropped.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		public boolean runIfConnected() {
			if (mService == null)
				return false;
			try {
				// run returns the market's request id, or -1 when no RESPONSE_CODE broadcast is
				// expected or the send failed; only ids of 0 or more are tracked.
				long requestId = run();
				if (requestId >= 0)
					mSentRequests.put(requestId, this);
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed");
				mService = null;
			}
			return false;
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(RCatIAPConsts.BILLING_REQUEST_METHOD, method);
			request.putInt(RCatIAPConsts.BILLING_REQUEST_API_VERSION, 2);
			request.putString(RCatIAPConsts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		protected long sendRequest(Bundle request) throws RemoteException {
			Bundle response = mService.sendBillingRequest(request);
			Log.i(TAG, request.getString(RCatIAPConsts.BILLING_REQUEST_METHOD) + " received " + getResponseCode(response));
			// A response without an id yields -1, so the request is not tracked.
			return response.getLong(RCatIAPConsts.BILLING_RESPONSE_REQUEST_ID, RCatIAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(RCatIAPConsts.ResponseCode responseCode) {
		}
	}

	private static RCatIAPConsts.ResponseCode getResponseCode(Bundle response) {
		// A bundle without the key reads as 0, which is RESULT_OK; codes outside the enum become
		// RESULT_ERROR.
		return RCatIAPConsts.ResponseCode.valueOf(response.getInt(RCatIAPConsts.BILLING_RESPONSE_RESPONSE_CODE));
	}

	class CheckBillingSupported extends BillingRequest {
		private String mType;

		public CheckBillingSupported(String type) {
			mType = type;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(RCatIAPConsts.CHECK_BILLING_SUPPORTED);
			request.putString(RCatIAPConsts.BILLING_REQUEST_ITEM_TYPE, mType);
			Bundle response = mService.sendBillingRequest(request);
			// The answer is already in the returned bundle, so it is reported at once, and -1
			// keeps this request out of mSentRequests.
			RCatResponseHandler.checkBillingSupportedResponse(getResponseCode(response) == RCatIAPConsts.ResponseCode.RESULT_OK, mType);
			return RCatIAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mProductType;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String productType, String developerPayload) {
			mProductId = productId;
			mProductType = productType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(RCatIAPConsts.REQUEST_PURCHASE);
			request.putString(RCatIAPConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(RCatIAPConsts.BILLING_REQUEST_ITEM_TYPE, mProductType);
			request.putString(RCatIAPConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			// The market answers a purchase with a PendingIntent for its checkout, which is handed
			// to RCatResponseHandler.
			PendingIntent pendingIntent = response.getParcelable(RCatIAPConsts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				Log.e(TAG, "Error with requestPurchase");
				return RCatIAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			RCatResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			// This id lets the later RESPONSE_CODE broadcast reach responseCodeReceived below.
			return response.getLong(RCatIAPConsts.BILLING_RESPONSE_REQUEST_ID, RCatIAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(RCatIAPConsts.ResponseCode responseCode) {
			RCatResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * CONFIRM_NOTIFICATIONS or GET_PURCHASE_INFORMATION for the market's notifications; the latter
	 * with a nonce, which the signed answer must carry.
	 */
	class NotificationsRequest extends BillingRequest {
		private final String mMethod;
		private final String[] mNotifyIds;

		public NotificationsRequest(String method, String[] notifyIds) {
			mMethod = method;
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(mMethod);
			if (mMethod.equals(RCatIAPConsts.GET_PURCHASE_INFORMATION))
				request.putLong(RCatIAPConsts.BILLING_REQUEST_NONCE, RCatSecurity.generateNonce());
			request.putStringArray(RCatIAPConsts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return sendRequest(request);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(RCatIAPConsts.RESTORE_TRANSACTIONS);
			request.putLong(RCatIAPConsts.BILLING_REQUEST_NONCE, RCatSecurity.generateNonce());
			return sendRequest(request);
		}

		@Override
		protected void responseCodeReceived(RCatIAPConsts.ResponseCode responseCode) {
			RCatResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		// attachBaseContext gives an instance the system did not start the context that
		// bindService, unbindService and getPackageName need.
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds to this service; it is driven only through startService.
		return null;
	}

	/**
	 * The market's broadcasts, handed on by RCatBillingReceiver.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (RCatIAPConsts.ACTION_NOTIFY.equals(action)) {
			// The notification id becomes a GET_PURCHASE_INFORMATION request; the purchase details
			// come back as a PURCHASE_STATE_CHANGED broadcast.
			new NotificationsRequest(RCatIAPConsts.GET_PURCHASE_INFORMATION, new String[] { intent.getStringExtra(RCatIAPConsts.NOTIFICATION_ID) }).runRequest();
		} else if (RCatIAPConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(RCatIAPConsts.INAPP_SIGNED_DATA), intent.getStringExtra(RCatIAPConsts.INAPP_SIGNATURE));
		} else if (RCatIAPConsts.ACTION_RESPONSE_CODE.equals(action)) {
			// The request is removed, not just read, so each one gets at most one response code; a
			// missing or unknown id (-1) finds nothing and is ignored.
			BillingRequest request = mSentRequests.remove(intent.getLongExtra(RCatIAPConsts.INAPP_REQUEST_ID, RCatIAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID));
			if (request != null)
				request.responseCodeReceived(RCatIAPConsts.ResponseCode.valueOf(intent.getIntExtra(RCatIAPConsts.INAPP_RESPONSE_CODE, RCatIAPConsts.ResponseCode.RESULT_ERROR.ordinal())));
		}
		return START_NOT_STICKY;
	}

	/**
	 * Hands each verified order on to RCatResponseHandler, then confirms their notifications.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		ArrayList<RCatSecurity.VerifiedPurchase> purchases = RCatSecurity.verifyPurchase(signedData, signature);
		// A null result reports nothing and confirms nothing.
		if (purchases == null)
			return;

		ArrayList<String> notifyList = new ArrayList<String>();
		for (RCatSecurity.VerifiedPurchase vp : purchases) {
			// Orders without a notification id are still reported but are not confirmed.
			if (vp.notificationId != null)
				notifyList.add(vp.notificationId);
			RCatResponseHandler.purchaseResponse(this, vp.purchaseState, vp.productId, vp.orderId, vp.purchaseTime, vp.developerPayload);
		}
		if (!notifyList.isEmpty())
			new NotificationsRequest(RCatIAPConsts.CONFIRM_NOTIFICATIONS, notifyList.toArray(new String[notifyList.size()])).runRequest();
	}

	private boolean bindToMarketBillingService() {
		try {
			return bindService(new Intent(RCatIAPConsts.MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
		return false;
	}

	public boolean checkBillingSupported(String type) {
		return new CheckBillingSupported(type).runRequest();
	}

	public boolean requestPurchase(String productId, String productType, String developerPayload) {
		return new RequestPurchase(productId, productType, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// mService is checked again on each pass because runIfConnected clears it on failure; the
		// first failed send stops the drain and stays queued for the next connection.
		while (mService != null && !mPendingRequests.isEmpty() && mPendingRequests.peek().runIfConnected())
			mPendingRequests.remove();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Queued requests stay queued, and sent ones stay in mSentRequests awaiting their
		// broadcasts.
		mService = null;
	}

	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound;
			// catching it lets unbind be called in any state.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// This service was not bound.
		}
	}
}
