/*
 * Nothing is asserted: the run passes unless launch or teardown throws. Its use is the printed
 * trace of platform, title, orientation and the content frame's child views, before and after a
 * second of main-looper time.
 */
package com.renvelio.games.skipark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.MarketBillingService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game, doing Android's part under Robolectric. It launches the manifest's
 * launcher activity with the stand-ins in place, lets the launch image's second pass, prints what
 * the activity shows, then pauses, stops and destroys it. The platform is the manifest's
 * meta-data PLATFORM unless -Dplatform names another (Amazon).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String platform = System.getProperty("platform");
		// The override goes into the shadow package info before launch, so the activity and the
		// printout below both read it; the application must already carry a meta-data bundle.
		if (platform != null)
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("PLATFORM", platform);
		// Binding the Play billing action, limited to com.android.vending, now yields the
		// in-process MarketBillingService, which Stub.asInterface finds through
		// queryLocalInterface.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launching " + launch.getComponent().getClassName() + " on " + app.getPackageManager()
				.getApplicationInfo(app.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).metaData.getString("PLATFORM"));
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
		GameActivity activity = controller.get();
		print(activity, "after resume");
		// Advancing the main looper by 1000 ms runs whatever the launch posted with up to a
		// second's delay, so the second print shows its effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		print(activity, "a second later");
		controller.pause().stop().destroy();
		System.out.println("paused, stopped and destroyed");
	}

	private static void print(GameActivity activity, String when) {
		System.out.println(when + ": title \"" + activity.getTitle() + "\", requested orientation " + activity.getRequestedOrientation());
		ViewGroup root = activity.findViewById(android.R.id.content);
		// Assumes the content view's first child is a ViewGroup; only its direct children are
		// listed.
		ViewGroup frame = (ViewGroup) root.getChildAt(0);
		for (int i = 0; i < frame.getChildCount(); i++) {
			View view = frame.getChildAt(i);
			System.out.println("  " + view.getClass().getSimpleName() + " id " + view.getId() + ", "
					+ (view.getVisibility() == View.VISIBLE ? "visible" : "invisible"));
		}
	}
}
