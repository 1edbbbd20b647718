/*
 * Reports facts about the device and the store build. The platform comes from the "PLATFORM"
 * meta-data entry in the app manifest, and the store URL, free memory in megabytes and a
 * screen-type string for picking assets follow from it and the device. getScreenType combines the
 * platform, the shorter screen side in pixels and the lower of the x and y dpi. On GOOGLE_PLAY it
 * then appends a texture-format suffix.
 */
package com.renvelio.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

public class RCatPlatform {
	private static final int AndroidPPIThreshold = 230;

	public enum Platform {
		AMAZON, GOOGLE_PLAY, UNKNOWN
	};

	private static final String PLATFROM_KEY = "PLATFORM";
	private static final String Amazon = "Amazon";
	private static final String GooglePlay = "GooglePlay";

	// -----------Screen types: -----------
	// Amazon:
	private static final String AmazonSmallScreen = "KindleFire7";
	private static final String AmazonNormalScreen = "KindleFire7HD";
	private static final String AmazonHDScreen = "KindleFire8.9";
	private static final int AmazonSmallScreenMaxMetricPx = 601;
	private static final int AmazonNormalScreenMaxMetricPx = 801;

	// Google Play:
	private static final String AndroidSmallScreen = "androidSmall";
	private static final String AndroidNormalScreen = "androidNormal";
	private static final String AndroidLargeScreen = "androidLarge";
	private static final String AndroidExtraLargeScreen = "androidXLarge";
	private static final int AndroidSmallScreenMaxMetricPx = 630;
	private static final int AndroidMediumScreenMaxMetricPx = 800;
	private static final int AndroidHighScreenMaxMetricPx = 1180;

	private static final String GOOGLE_PLAY_MARKET_URL_BASE = "market://details?id=%s";
	private static final String AMAZON_MARKET_URL = "http://www.amazon.com/gp/mas/dl/android?p=%s";

	private static final String TAG = "RCatPlatform";

	public static boolean isLowMemoryDevice() {
		// Matched by exact model string.
		final String KNOWN_LOW_MEMORY_DEVICES[] = new String[] { "DeviceName" };

		String diviceModel = RCatGameActivity.getDeviceModel();

		for (String device : KNOWN_LOW_MEMORY_DEVICES)
			if (diviceModel.equals(device))
				return true;
		return false;
	}

	public static Platform getPlaftorm() {
		String platformName = getPlaftormName();

		// The comparison is exact and case-sensitive; missing or unreadable meta-data gives "" and
		// therefore UNKNOWN.
		if (platformName.equals(Amazon))
			return Platform.AMAZON;

		if (platformName.equals(GooglePlay))
			return Platform.GOOGLE_PLAY;

		return Platform.UNKNOWN;
	}

	public static String getPlaftormName() {
		String appPlatform = "";
		try {
			Activity activity = RCatGameActivity.getActivity();
			ApplicationInfo app = activity.getPackageManager().
			       getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		  	Bundle bundle = app.metaData;
		  	// app.metaData is null when the manifest has no meta-data; the resulting
		  	// NullPointerException is caught below and "" is returned.
		  	appPlatform = bundle.getString(PLATFROM_KEY, "");
		} catch (PackageManager.NameNotFoundException e) {
		  	Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
		  	Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		return appPlatform;
	}

	public static String getMarketUrl() {
		String marketUrl = "";

		Platform platform = getPlaftorm();
		// UNKNOWN leaves the URL empty, so callers get "" rather than a link.
		if (platform == Platform.AMAZON)
			marketUrl = String.format(AMAZON_MARKET_URL, RCatGameActivity.getRCatPackageName());
		else if (platform == Platform.GOOGLE_PLAY)
			marketUrl = String.format(GOOGLE_PLAY_MARKET_URL_BASE, RCatGameActivity.getRCatPackageName());

		return marketUrl;
	}

	/*
	 * Return amount of available megabytes
	 */
	public static int getAvialableMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) RCatGameActivity.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// 1048576 is 1024 * 1024 bytes per megabyte, and integer division rounds down:
		// 1,610,612,735 bytes gives 1535.
		long availableMegs = mi.availMem / 1048576L;
		Log.d(TAG, "Memory available: " + availableMegs);
		Log.d(TAG, "Memory threshold: " + mi.threshold / 1048576L);
		return (int) availableMegs;
	}

	public static String getScreenType() {
		Activity activity = RCatGameActivity.getActivity();
		Platform platform = getPlaftorm();

		String screenname = "";
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Using the shorter side makes the result independent of orientation: a 1280x800 display
		// gives 800.
		int screenLength = Math.min(dm.heightPixels, dm.widthPixels);
		float ppi = Math.min(dm.xdpi, dm.ydpi);

		if (platform == Platform.AMAZON) {
			// The bounds are exclusive: a shorter side of 600 is small, 800 is normal (800 < 801),
			// and 1200 is HD.
			if (screenLength < AmazonSmallScreenMaxMetricPx)
				screenname = AmazonSmallScreen;
			else if (screenLength < AmazonNormalScreenMaxMetricPx)
				screenname = AmazonNormalScreen;
			else
				screenname = AmazonHDScreen;
		} else if (platform == Platform.GOOGLE_PLAY) {
			// A shorter side of 720 is normal at 320 dpi but large at 213 dpi, since 230 is the
			// cutoff. 800 fails the medium bound and is large, and 1200 is extra large.
			if (screenLength < AndroidSmallScreenMaxMetricPx) {
				screenname = AndroidSmallScreen;
			} else if (screenLength < AndroidMediumScreenMaxMetricPx) {
				screenname = (ppi > AndroidPPIThreshold ? AndroidNormalScreen : AndroidLargeScreen);
			} else if (screenLength < AndroidHighScreenMaxMetricPx) {
				screenname = AndroidLargeScreen;
			} else {
				screenname = AndroidExtraLargeScreen;
			}
			// PVRTC support wins over the low-memory check, so a supported large device gives
			// "androidLargePvr"; UNKNOWN returns "" with no suffix.
			screenname += (RCatGameActivity.isSupportPVRTC() ? "Pvr" : isLowMemoryDevice() ? "PngReduced" : "Png");
		}
		return screenname;
	}

}
