/*
 * Shared Robolectric harness. Before each test it clears the store helper's static instance, binds
 * the billing action to a MarketBillingService object, and redirects System.out into a buffer that
 * engine, clearEngine and waitForEngine read. launch builds GameActivity through its startup and
 * runs the main looper. waitUntil polls, because some work reaches the engine from services or
 * other threads. restoreOut puts System.out back after every test.
 */
package com.renvelio.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.renvelio.games.skipark.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs GameActivity as Android would, with the Play Store stand-in bound, and reads what reaches
 * the engine stand-in (its lines on System.out).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	/** A catalog with a consumable, a non-consumable and a subscription. */
	static final byte[] CATALOG = ("<plist version=\"1.0\"><dict>"
			+ "<key>Consumables</key><dict><key>coins_pack</key><dict><key>Title</key><string>Coins</string><key>Price</key><string>0.99</string>"
			+ "<key>Description</key><string>100 coins</string><key>Name</key><string>coins</string><key>Count</key><integer>100</integer></dict></dict>"
			+ "<key>Non-Consumables</key><dict><key>full_park</key><dict><key>Title</key><string>Full park</string><key>Price</key><string>2.99</string>"
			+ "<key>Description</key><string>All slopes</string></dict></dict>"
			+ "<key>Subscriptions</key><dict><key>season</key><dict><key>Title</key><string>Season</string><key>Price</key><string>4.99</string>"
			+ "<key>Description</key><string>A season pass</string></dict></dict>"
			+ "</dict></plist>").getBytes();

	protected Application app;
	protected ActivityController<GameActivity> controller;
	protected GameActivity activity;
	/**
	 * Holds everything printed since the last clearEngine; it belongs to the test instance, so
	 * each test starts with an empty buffer.
	 */
	private final ByteArrayOutputStream engineOut = new ByteArrayOutputStream();
	private PrintStream systemOut;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The game's store helper lives for the process; each test is a new process.
		setStatic(RCatIAPHelper.class, "instance", null);
		// Binding to the billing action in the vending package now yields this service object, so
		// billing requests are answered inside the test process.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(RCatIAPConsts.MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app));
		systemOut = System.out;
		// Autoflush puts each println into the buffer at once; the old stream is kept so @After
		// can restore it.
		System.setOut(new PrintStream(engineOut, true));
	}

	@After
	public void restoreOut() {
		System.setOut(systemOut);
	}

	/**
	 * Writes a static field by name, private ones included; a wrong name throws
	 * NoSuchFieldException.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected void setPlatform(String platform) {
		// Writes the PLATFORM key straight into the package's meta-data, so it must run before the
		// code that reads it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("PLATFORM", platform);
	}

	protected GameActivity launch() {
		// setup drives the activity through create, start, postCreate, resume and visible, so it
		// is resumed when launch returns.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected String engine() {
		return engineOut.toString();
	}

	protected void clearEngine() {
		engineOut.reset();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, and the services that were started, until the condition holds or 5 s pass. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds with a 10 ms sleep each, so about 5 s plus the time spent in
		// services. The final assert shows the whole engine log as its message when the condition
		// still fails.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			runStartedServices();
			idle();
			Thread.sleep(10);
		}
		assertTrue(engine(), condition.call());
	}

	protected void waitForEngine(final String line) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The engine prefix is added here, and the line may appear anywhere in the log,
				// not only at its end.
				return engine().contains("engine: " + line);
			}
		});
	}

	/** Android's part: starts each service that was asked for. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() throws Exception {
		Intent intent;
		// Drains the start requests recorded by the shadow application; each one with a component
		// is created and given one start command with startId 1.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// A bound service (the market) is listed too; it is not started.
			if (intent.getComponent() != null)
				Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
		}
	}
}
