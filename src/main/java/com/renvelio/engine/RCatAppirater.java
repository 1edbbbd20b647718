/*
 * Each launch, foreground entry or significant event adds one to a counter in the default
 * SharedPreferences and stamps the first-use time once. When the caller asks for it,
 * ratingConditionsHaveBeenMet decides whether a three-button dialog goes to
 * RCatGameActivity.showMessageBox. Rate marks the app rated and opens the market, remind stores a
 * reminder time, and decline stops all later prompts.
 */
package com.renvelio.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Counts uses and significant events in the app's preferences, and prompts the user to rate the
 * app once that is due.
 */
public class RCatAppirater {
	private static final String TAG = "RCatAppirater";

	private static final String FIRST_USE_DATE = "appirater_first_use_date";
	private static final String USE_COUNT = "appirater_use_count";
	private static final String SIGNIFICANT_EVENT_COUNT = "appirater_significant_event_count";
	private static final String RATED = "appirater_rated";
	private static final String DECLINED_TO_RATE = "appirater_declined_to_rate";
	private static final String REMINDER_REQUEST_DATE = "appirater_reminder_request_date";

	/**
	 * A double, so day counts may be fractional: daysUntilPromt 0.5 means 43,200,000 ms.
	 */
	private static final double MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	private SharedPreferences mPrefs;
	private AppiraterConfigParams mParams;

	/**
	 * Set by setMessageBody; if it is never called, the empty remind and cancel titles leave those
	 * buttons hidden.
	 */
	private String mTitle = "";
	private String mBody = "";
	private String mRateButtonTitle = "";
	private String mRemindButtonTitle = "";
	private String mCancelButtonTitle = "";

	public RCatAppirater(Context context, String appId, String appDisplayName, AppiraterConfigParams params) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mParams = params;
	}

	public void setMessageBody(String title, String body, String rateButtonTitle, String remindButtonTitle, String cancelButtonTitle) {
		mTitle = title;
		mBody = body;
		mRateButtonTitle = rateButtonTitle;
		mRemindButtonTitle = remindButtonTitle;
		mCancelButtonTitle = cancelButtonTitle;
	}

	public void appLaunched(boolean showPrompt) {
		countAndPrompt(USE_COUNT, showPrompt);
	}

	public void appEnteredForeground(boolean showPrompt) {
		countAndPrompt(USE_COUNT, showPrompt);
	}

	public void userDidSignificantEvent(boolean showPrompt) {
		countAndPrompt(SIGNIFICANT_EVENT_COUNT, showPrompt);
	}

	private void countAndPrompt(String countKey, boolean showPrompt) {
		SharedPreferences.Editor editor = mPrefs.edit();
		// 0 means no first use has been recorded, so only the first counted call stamps the time.
		if (mPrefs.getLong(FIRST_USE_DATE, 0) == 0)
			editor.putLong(FIRST_USE_DATE, System.currentTimeMillis());
		editor.putInt(countKey, mPrefs.getInt(countKey, 0) + 1);
		// The count is committed before the check below, so the check sees this call's increment.
		editor.commit();

		if (showPrompt && ratingConditionsHaveBeenMet())
			showRatingAlert();
	}

	/**
	 * A missing key reads as 0, the epoch, so the wait since an unrecorded time counts as long
	 * past.
	 */
	private boolean daysPassedSince(String dateKey, double days) {
		return System.currentTimeMillis() - mPrefs.getLong(dateKey, 0) >= days * MILLIS_PER_DAY;
	}

	private boolean ratingConditionsHaveBeenMet() {
		if (mPrefs.getBoolean(RATED, false) || mPrefs.getBoolean(DECLINED_TO_RATE, false))
			return false;
		if (!daysPassedSince(FIRST_USE_DATE, mParams.daysUntilPromt))
			return false;
		// Either threshold is enough: with usesUntilPromt 10 and significantEventsUntilPromt 3, 4
		// uses and 3 events pass, but 4 uses and 2 events do not.
		if (mPrefs.getInt(USE_COUNT, 0) < mParams.usesUntilPromt
				&& mPrefs.getInt(SIGNIFICANT_EVENT_COUNT, 0) < mParams.significantEventsUntilPromt)
			return false;
		// With no reminder request the prompt is due; otherwise daysBeforeReminding must have
		// passed since the user chose remind.
		return !mPrefs.contains(REMINDER_REQUEST_DATE) || daysPassedSince(REMINDER_REQUEST_DATE, mParams.daysBeforeReminding);
	}

	private void showRatingAlert() {
		RCatAlertDialogHandler handler = new RCatAlertDialogHandler() {
			@Override
			public void onClickPositiveButton() {
				rateApp();
			}

			@Override
			public void onClickNeutralButton() {
				mPrefs.edit().putLong(REMINDER_REQUEST_DATE, System.currentTimeMillis()).commit();
			}

			@Override
			public void onClickNegativeButton() {
				mPrefs.edit().putBoolean(DECLINED_TO_RATE, true).commit();
			}
		};
		handler.title = mTitle;
		handler.body = mBody;
		handler.positiveButtonTitle = mRateButtonTitle;
		handler.neutralButtonTitle = mRemindButtonTitle;
		handler.negativeButtonTitle = mCancelButtonTitle;
		RCatGameActivity.showMessageBox(handler);
	}

	public void rateApp() {
		// The app is marked rated before the market opens, so no further prompt appears even if
		// the user leaves the store page without rating.
		mPrefs.edit().putBoolean(RATED, true).commit();
		RCatGameActivity.openUrl(RCatPlatform.getMarketUrl());
	}

	public boolean userAlreadyRatedApp() {
		return mPrefs.getBoolean(RATED, false);
	}
}
