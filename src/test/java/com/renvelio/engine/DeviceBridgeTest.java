/*
 * Drives the static device bridge of RCatGameActivity and its helpers after launch. Device state
 * is fed in through Robolectric shadows, and results are read either as return values or as lines
 * the engine printed. Covers device and app info, URLs, photo saving, wake locks, the
 * accelerometer, HTTP, reachability, keychain storage, localization and native call messages.
 */
package com.renvelio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceBridgeTest extends GameTestBase {

	@Test
	public void deviceAndAppInfo() {
		// The manufacturer is lowercase and the model already starts with it. The first check
		// shows the capitalised manufacturer appears once, not twice; the second shows a model
		// without it gets the manufacturer prepended.
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("acme X1");
		launch();
		assertEquals("Acme X1", RCatGameActivity.getDeviceModel());
		ShadowBuild.setModel("Z9");
		assertEquals("Acme Z9", RCatGameActivity.getDeviceModel());
		assertEquals(Locale.getDefault().getLanguage(), RCatGameActivity.getCurrentLanguage());
		assertEquals("Ski Park", RCatGameActivity.getMainBundleInfo("CFBundleDisplayName"));
		assertEquals("com.renvelio.games.skipark", RCatGameActivity.getMainBundleInfo("CFBundleIdentifier"));
		assertEquals("", RCatGameActivity.getMainBundleInfo("CFBundleVersion"));
		assertEquals(app.getApplicationInfo().sourceDir, RCatGameActivity.getMainBundlePath());
		assertTrue(RCatGameActivity.getUserDocumentsPath().endsWith("/Android/data/com.renvelio.games.skipark"));
		assertEquals("", RCatGameActivity.getRelativeUserResourcePath());
		// The relative resource path is asked of the engine, and the engine's empty answer is
		// returned as is.
		assertTrue(engine().contains("engine: RCatGameActivity.nativeGetRelativeUserResourcePath()"));
		assertEquals("market://details?id=com.renvelio.games.skipark", RCatPlatform.getMarketUrl());

		// Robolectric's screen is 320 px wide at 160 dpi.
		assertEquals("androidSmallPng", RCatGameActivity.getScreenType());
		assertFalse(RCatGameActivity.isSupportPVRTC());
		// Enabling PVRTC changes only the texture suffix of the screen type, from Png to Pvr, and
		// keeps the small size class.
		RCatGameActivity.enablePVRTC();
		assertEquals("androidSmallPvr", RCatGameActivity.getScreenType());

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:00:00:00:00:01");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		assertEquals("02:00:00:00:00:01", RCatGameActivity.getMacAddress());
		// The hashed form is 40 lowercase hex characters, the length of a SHA-1 digest.
		assertEquals("73ef36bb0f8fd7a0a0de62c18fffc1529344310b", RCatGameActivity.getSha1MacAddress());

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 300 times 1048576 is 314572800 bytes, which getAvialableMemory reports in megabytes as
		// 300.
		memory.availMem = 300L * 1048576L;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(300, RCatPlatform.getAvialableMemory());

		// The logo is the third child of the frame that also holds the view with id 100.
		View logo = ((ViewGroup) activity.findViewById(100).getParent()).getChildAt(2);
		RCatGameActivity.showLogo(false);
		// The main looper runs before visibility is read, because the change shows up only after
		// queued work runs.
		idle();
		assertEquals(View.INVISIBLE, logo.getVisibility());
		setPlatform(null);
		assertEquals("", RCatPlatform.getMarketUrl());
	}

	@Test
	public void openUrlSavedImageAndWakeLock() {
		launch();
		assertTrue(RCatGameActivity.openUrl("https://example.com/ski"));
		// openUrl starts an activity for the URL, which the shadow application records as the next
		// started activity.
		assertEquals("https://example.com/ski", shadowOf(app).getNextStartedActivity().getDataString());

		RCatGameActivity.imageWriteToSavedPhotosAlbum(new byte[16], 2, 2, 16);
		RCatGameActivity.imageWriteToSavedPhotosAlbum(new byte[16], 2, 2, 8);
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		// Only one of the two calls leads to an insert, the one with 16 as its last argument.
		assertEquals(1, inserts.size());
		// The display name is the app label, then an eight-digit date and a six-digit time.
		assertTrue(inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("Ski Park_\\d{8}_\\d{6}"));

		RCatGameActivity.wakeLockAcquire();
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());
		// A second acquire releases the first lock and takes a new one, so at most one lock is
		// held at a time.
		RCatGameActivity.wakeLockAcquire();
		assertFalse(first.isHeld());
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
		assertNotSame(first, second);
		RCatGameActivity.wakeLockRelease();
		assertFalse(second.isHeld());
	}

	@Test
	public void accelerometerReadingsReachTheEngineOnlyWhileEnabledAndInFront() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(sensor);
		launch();
		String reading = "engine: RCatAccelerometer.nativeOnSensorChanged(1, 2, 3)";
		RCatGameActivity.enableAccelerometer();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 1, 2, 3 }).build());
		assertTrue(engine().contains(reading));

		// Each round changes one thing and sends the same reading. After pause the reading is not
		// delivered, after resume it is again, and after disableAccelerometer it is not. That is
		// what i == 1 encodes.
		for (int i = 0; i < 3; i++) {
			if (i == 0)
				controller.pause();
			else if (i == 1)
				controller.resume();
			else
				RCatGameActivity.disableAccelerometer();
			// The log is cleared each round, so only this round's delivery is checked.
			clearEngine();
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 1, 2, 3 }).build());
			assertEquals(i == 1, engine().contains(reading));
		}
	}

	@Test
	public void httpRequestsHandTheBodyOrTheErrorToTheEngine() throws Exception {
		// Port 0 lets the system pick a free loopback port. The handler answers hello to an empty
		// body, echoes a posted body after "got ", and sends 404 for /missing.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] posted = exchange.getRequestBody().readAllBytes();
				byte[] body = (posted.length == 0 ? "hello" : "got " + new String(posted)).getBytes();
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
			launch();
			RCatHttpHelper.sendRequest(url, true, 1, 5, 0, new byte[0]);
			// The fourth field of each answer follows the body length: 5 for hello and 7 for got
			// a=b. The posted a=b is sent with 3, its length.
			assertTrue(engine().contains("engine: RCatHttpHelper.nativeRetrieveResponseData(1, 200, true, 5, hello)\n"));
			RCatHttpHelper.sendRequest(url, true, 2, 5, 3, "a=b".getBytes());
			assertTrue(engine().contains("engine: RCatHttpHelper.nativeRetrieveResponseData(2, 200, true, 7, got a=b)\n"));
			RCatHttpHelper.sendRequest(url + "missing", true, 3, 5, 0, new byte[0]);
			// A 404 reaches the engine as an error call with status 0 and a FileNotFoundException,
			// not as data.
			assertTrue(engine().contains("engine: RCatHttpHelper.nativeRetrieveResponseError(3, 0, true, java.io.FileNotFoundException"));
			RCatHttpHelper.sendRequest(url, false, 4, 5, 0, new byte[0]);
			// With false, the answer arrives later rather than during the call, so the test waits
			// for the line instead of checking at once.
			waitForEngine("RCatHttpHelper.nativeRetrieveResponseData(4, 200, false, 5, hello)\n");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void reachability() throws Exception {
		launch();
		byte[] loopback = InetAddress.getLoopbackAddress().getAddress();
		// A real listening socket makes the loopback port reachable; once the socket is closed,
		// the same port is not.
		ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = listening.getLocalPort();
		assertTrue(RCatInternetConnection.isAddressReachable(loopback, port));
		listening.close();
		assertFalse(RCatInternetConnection.isAddressReachable(loopback, port));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertTrue(RCatInternetConnection.isReachable());
		assertTrue(RCatInternetConnection.isLocalWiFiReachable());
		assertFalse(RCatInternetConnection.isReachableViaWWAN());
		// Removing the mobile network info keeps WWAN unreachable, while overall reachability
		// still follows the connected Wi-Fi.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertTrue(RCatInternetConnection.isReachable());
		assertFalse(RCatInternetConnection.isReachableViaWWAN());
	}

	@Test
	public void keychainDataIsStoredAndReadBack() {
		launch();
		assertTrue(RCatKeychainHelper.storeUserData("best", "42", "scores", "skipark"));
		assertEquals("42", RCatKeychainHelper.getStoredUserData("best", "scores", "skipark"));
		// A new helper instance reads the same value, so the data is kept in storage under the
		// app's files directory rather than in the object.
		assertEquals("42", new RCatKeychainHelper().getUserData("best", "scores", "skipark"));
		assertTrue(new RCatKeychainHelper().getPath("scores", "skipark").startsWith(app.getFilesDir().getPath()));
	}

	@Test
	public void localizedStringsAndNativeCallMessages() {
		launch();
		assertEquals("str_interface_cancel", RCatLocalization.getStringLocalized(RCatLocalization.CANCEL));
		assertTrue(engine().contains("engine: RCatLocalization.nativeGetStringLocalized(str_interface_cancel)"));

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("level", 3);
		RCatNativeCallMessageHandler.sendMessage("Game::onLevel", params);
		assertTrue(engine().contains("engine: RCatNativeCallMessageHandler.nativeSendMessage(Game::onLevel, {level=3})"));
		// ReturnValue starts as null and is filled by the call; here it comes back holding the
		// message name.
		RCatNativeCallMessageHandler.ReturnValue<String> answer = new RCatNativeCallMessageHandler.ReturnValue<String>(null);
		RCatNativeCallMessageHandler.sendMessage("Game::name", params, answer);
		assertEquals("Game::name", answer.value);
		assertEquals("localizedStringsAndNativeCallMessages", RCatNativeCallMessageHandler.getCurrentMethodName());
	}
}
