/*
 * Checks that ad and analytics calls reach their libraries by reading the messages those libraries
 * log under their own tags, as collected by Robolectric's ShadowLog.
 */
package com.renvelio.engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsAndAnalyticsTest extends GameTestBase {

	/**
	 * Keeps only the message texts, in logging order, so a whole sequence can be compared with one
	 * list.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void onResumeTheAdNetworkShowsWhatItReportsReady() throws Exception {
		// The static view field is cleared before launch so this launch starts without a view left
		// over from earlier.
		setStatic(RCatAdHelper.class, "applifierView", null);
		launch();
		assertEquals(Arrays.asList("showing interstitial in GameActivity", "showing featured games in GameActivity"), logs("ApplifierView"));
	}

	@Test
	public void analyticsReachTheAnalyticsSdkWithTheirValues() {
		launch();
		RCatAnalyticsHelper.initialize("KEY1");
		RCatAnalyticsHelper.setUserId("skier-7");
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("slope", "red");
		RCatAnalyticsHelper.logEvent("run", parameters, true);
		RCatAnalyticsHelper.logEvent("crash", new HashMap<String, String>(), false);
		RCatAnalyticsHelper.endTimedEvent("run");
		RCatAnalyticsHelper.logError("E1", "boom", "Engine");
		// After setUserId, every later line ends with the key and the user, and the event logged
		// with true is marked timed. The expected list follows the call order exactly.
		assertEquals(Arrays.asList("session KEY1", "event run {slope=red} timed [KEY1, user skier-7]", "event crash {} [KEY1, user skier-7]",
				"end run [KEY1, user skier-7]", "error E1: boom (Engine) [KEY1, user skier-7]"), logs("FlurryAgent"));
	}
}
