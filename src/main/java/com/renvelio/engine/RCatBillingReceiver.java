/*
 * Copies each received intent with its action and extras, and retargets the copy at
 * RCatBillingService, whose onStartCommand branches on the action.
 */
package com.renvelio.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the market's billing broadcasts to RCatBillingService.
 */
public class RCatBillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, RCatBillingService.class));
	}
}
