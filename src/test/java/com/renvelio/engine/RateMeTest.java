/*
 * Tests when RCatRateMeHelper shows its prompt and what its buttons do, reading dialogs through
 * Robolectric's ShadowDialog. newPrompt returns a dialog only if it differs from the last one it
 * returned, so each check sees only prompts shown since the previous one.
 */
package com.renvelio.engine;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RateMeTest extends GameTestBase {
	/**
	 * Days as a fraction: 0.5 / 86400 is about 0.0000058 days, half a second, so the 600 ms sleeps
	 * outlast it.
	 */
	private static final double HALF_A_SECOND = 0.5 / (24 * 60 * 60);
	private Dialog seen;

	/** The prompt shown since the last call, if any. */
	private AlertDialog newPrompt() {
		idle();
		Dialog latest = ShadowDialog.getLatestDialog();
		if (latest == seen)
			return null;
		seen = latest;
		return (AlertDialog) latest;
	}

	private void initialize(double daysBeforeReminding, double daysUntilPromt, int events, int uses) {
		RCatRateMeHelper.initialize("skipark", "Ski Park", daysBeforeReminding, daysUntilPromt, events, uses);
		RCatRateMeHelper.setMessage("Rate Ski Park", "Enjoying it?", "Rate", "Later", "No, thanks");
	}

	@Test
	public void promptOnceDueAndRatingOpensTheStore() {
		launch();
		initialize(1, 1, 3, 2);
		RCatRateMeHelper.registerAppLaunching(true);
		RCatRateMeHelper.registerAppEnteringForeground(true);
		assertNull("before its days", newPrompt());

		// Re-initializing with no days to wait leaves only the counts in the way: three events and
		// three uses.
		initialize(1, 0, 3, 3);
		RCatRateMeHelper.registerSignificantEvent(true);
		RCatRateMeHelper.registerSignificantEvent(false);
		assertNull("before its counts", newPrompt());
		RCatRateMeHelper.registerSignificantEvent(true);
		AlertDialog prompt = newPrompt();
		assertEquals("Enjoying it?", shadowOf(prompt).getMessage());
		assertEquals("Later", prompt.getButton(BUTTON_NEUTRAL).getText().toString());
		assertEquals("No, thanks", prompt.getButton(BUTTON_NEGATIVE).getText().toString());

		assertTrue(RCatRateMeHelper.isRatingAllowed());
		prompt.getButton(BUTTON_POSITIVE).performClick();
		idle();
		// The store link names the package, not the first argument given to initialize.
		assertEquals("market://details?id=com.renvelio.games.skipark", shadowOf(app).getNextStartedActivity().getDataString());
		assertFalse(RCatRateMeHelper.isRatingAllowed());
		RCatRateMeHelper.registerAppLaunching(true);
		assertNull("after rating", newPrompt());

		RCatRateMeHelper.forceRateApp();
		assertEquals("market://details?id=com.renvelio.games.skipark", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void aReminderWaitsItsDaysAndCancelStopsThePrompt() throws Exception {
		launch();
		// One use and no days to wait, so the first launch prompts; Later then sets a half-second
		// reminder.
		initialize(HALF_A_SECOND, 0, 10, 1);
		RCatRateMeHelper.registerAppLaunching(true);
		newPrompt().getButton(BUTTON_NEUTRAL).performClick();
		idle();
		RCatRateMeHelper.registerAppLaunching(true);
		assertNull("before the reminder's days", newPrompt());
		Thread.sleep(600);
		RCatRateMeHelper.registerAppLaunching(true);
		newPrompt().getButton(BUTTON_NEGATIVE).performClick();
		idle();
		Thread.sleep(600);
		RCatRateMeHelper.registerAppLaunching(true);
		assertNull("after cancel", newPrompt());
		// Declining with No, thanks stops the prompt. Unlike rating, it leaves rating allowed and
		// opens no store.
		assertTrue(RCatRateMeHelper.isRatingAllowed());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
