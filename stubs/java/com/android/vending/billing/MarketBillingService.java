/*
 * Stand-in for the Play Store's billing service, which is not here. It answers as the market
 * would for a user who never pays: billing is supported; a purchase request gets a request id
 * and a buy page, and then ends with RESULT_USER_CANCELED in a RESPONSE_CODE broadcast; a restore
 * ends with RESULT_OK and restores nothing. The host (the tests, the start example) registers it
 * as the service that com.android.vending.billing.MarketBillingService.BIND reaches.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public class MarketBillingService extends IMarketBillingService.Stub {
	private static final String TAG = "MarketBillingService";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final AtomicLong nextRequestId = new AtomicLong(1);

	private final Context context;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		long requestId = nextRequestId.getAndIncrement();
		Log.i(TAG, method + " " + requestId + " from " + packageName);

		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putLong("REQUEST_ID", requestId);
		// Only purchase and restore get a later RESPONSE_CODE broadcast here; the market sends one
		// for every request id.
		if ("REQUEST_PURCHASE".equals(method)) {
			// A plain details link for the item, where the market returns its own checkout intent.
			Intent buyPage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + request.getString("ITEM_ID")));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) requestId, buyPage, 0));
			answerLater(packageName, requestId, RESULT_USER_CANCELED);
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			answerLater(packageName, requestId, RESULT_OK);
		}
		return response;
	}

	private void answerLater(String packageName, long requestId, int responseCode) {
		final Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName);
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}
}
