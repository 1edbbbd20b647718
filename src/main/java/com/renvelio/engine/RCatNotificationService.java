/*
 * Runs when a scheduled alarm fires and re-sends the alarm's extras as an ordered broadcast. While
 * the activity is resumed, onNotice is registered at priority 2 and aborts that broadcast, so
 * lower-priority receivers do not get it. After onPause unregisters it, the broadcast goes
 * through. Every onPause needs a matching earlier onResume, because Android throws
 * IllegalArgumentException when unregistering a receiver that is not registered.
 */
package com.renvelio.engine;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class RCatNotificationService extends IntentService {

    public static final String BROADCAST = "com.renvelio.engine.RCatNotificationService.BROADCAST";
    private static BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
        }
    };

    public static void onPause(Activity activity) {
        activity.unregisterReceiver(onNotice);
    }

    public static void onResume(Activity activity) {
        IntentFilter intentFilter = new IntentFilter(BROADCAST);
        intentFilter.setPriority(2);
        activity.registerReceiver(onNotice, intentFilter);
    }

    public RCatNotificationService() {
        super("RCatNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent = new Intent(BROADCAST);
        broadcastIntent.putExtras(intent.getExtras());
        sendOrderedBroadcast(broadcastIntent, null);
    }

}
