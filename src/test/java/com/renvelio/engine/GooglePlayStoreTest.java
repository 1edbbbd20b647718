/*
 * Drives the Play Store purchase path of RCatIAPHelper under Robolectric. Each test launches the
 * game and loads CATALOG, then acts through the helper, through RCatResponseHandler directly or
 * through a broadcast. It then checks the product list, item counts, dialogs, started activities
 * and what engine() holds. The buying tests look for the buy page and the user-cancelled answer
 * that MarketBillingService gives.
 */
package com.renvelio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GooglePlayStoreTest extends GameTestBase {

	@Test
	public void catalogFromPlistAndFromJson() {
		launch();
		RCatIAPHelper.initStoreWithData(CATALOG);
		List<Object> catalog = Arrays.asList((Object[]) RCatIAPHelper.getProductsInfo());
		// getProductsInfo flattens each product into six values (id, title, price, description,
		// item name, count), so 18 values means three products.
		assertEquals(18, catalog.size());
		int coins = catalog.indexOf("coins_pack");
		assertEquals(Arrays.asList("coins_pack", "Coins", "0.99", "100 coins", "coins", "100"), catalog.subList(coins, coins + 6));
		int park = catalog.indexOf("full_park");
		assertEquals(Arrays.asList("full_park", "1"), Arrays.asList(catalog.get(park + 4), catalog.get(park + 5)));

		// Missing keys read as empty, and an entry that is not an object is skipped.
		RCatProductsInfo.initCatalogFromJson("{\"Consumables\":{\"gems\":{\"Title\":\"Gems\",\"Name\":\"gem\",\"Count\":5}},\"Subscriptions\":{\"vip\":1}}".getBytes());
		// Exactly six values are expected, so loading the JSON catalog replaces the products
		// loaded from CATALOG rather than adding to them.
		assertEquals(Arrays.asList("gems", "Gems", "", "", "gem", "5"), Arrays.asList((Object[]) RCatIAPHelper.getProductsInfo()));
	}

	@Test
	public void refreshStoreTellsTheEngineProductDataFailed() throws Exception {
		launch();
		RCatIAPHelper.initStoreWithData(CATALOG);
		RCatIAPHelper.refreshStore();
		waitForEngine("RCatIAPHelper.nativeUpdateProductDataOnFailed(error empty response)");
	}

	@Test
	public void restoreAtFirstStartSetsDbInitialized() throws Exception {
		launch();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("db_initialized", false);
			}
		});
	}

	@Test
	public void buyingEndsCancelledUnpaidAndAnUnknownIdIsOnlyLogged() throws Exception {
		launch();
		RCatIAPHelper.initStoreWithData(CATALOG);
		// No buy page or engine message is expected for this id: only full_park's page is started,
		// and engine() must not mention it.
		RCatIAPHelper.buyProduct("no_such_product");
		RCatIAPHelper.buyProduct("full_park");
		idle();
		Intent buyPage = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=full_park", buyPage.getDataString());
		// MarketBillingService answers a purchase later with RESULT_USER_CANCELED, which must
		// reach the engine as a cancellation.
		waitForEngine("RCatIAPHelper.nativeBuyProductOnCancelled(full_park, true, RESULT_USER_CANCELED)");
		assertFalse(engine().contains("no_such_product"));
		assertFalse(RCatIAPHelper.isProductBought("full_park"));
	}

	@Test
	public void billingNotSupportedDialogWhenTheMarketCannotBeBound() {
		shadowOf(app).declareActionUnbindable(RCatIAPConsts.MARKET_BILLING_SERVICE_ACTION);
		launch();
		RCatIAPHelper.initStoreWithData(CATALOG);
		RCatIAPHelper.buyProduct("full_park");
		idle();
		assertEquals(RCatLocalization.BILLING_NOT_SUPPORTED, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void verifiedPurchaseMakesItemsConsumableAndLastsAcrossARestart() throws Exception {
		launch();
		RCatIAPHelper.initStoreWithData(CATALOG);
		RCatResponseHandler.purchaseResponse(app, RCatIAPConsts.PurchaseState.PURCHASED, "coins_pack", "order-1", 1L, null);
		waitForEngine("RCatIAPHelper.nativeBuyProductOnComplete(coins_pack)");
		assertTrue(RCatIAPHelper.isProductBought("coins"));
		assertEquals(100, RCatIAPHelper.getNotProcessedConsumables("coins"));
		// coins_pack grants 100 of the item coins, its count in CATALOG; consuming 40 leaves 60,
		// so asking for 61 must fail.
		assertTrue(RCatIAPHelper.consumeProduct("coins", 40));
		assertFalse(RCatIAPHelper.consumeProduct("coins", 61));
		// The same order reported again gives no more items.
		RCatResponseHandler.purchaseResponse(app, RCatIAPConsts.PurchaseState.PURCHASED, "coins_pack", "order-1", 1L, null);
		idle();

		// Destroying the activity and nulling the static instance by reflection makes the relaunch
		// build a new helper, which can only know the count from what was stored.
		controller.pause().stop().destroy();
		setStatic(RCatIAPHelper.class, "instance", null);
		launch();
		RCatIAPHelper.initStoreWithData(CATALOG);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 60 is 100 minus 40: the refused 61 and the repeated order-1 changed nothing.
				return RCatIAPHelper.getNotProcessedConsumables("coins") == 60;
			}
		});
		assertTrue(RCatIAPHelper.consumeProduct("coins", 60));
		assertFalse(RCatIAPHelper.isProductBought("coins"));
	}

	@Test
	public void unverifiedPurchaseStateChangeIsRefused() throws Exception {
		launch();
		RCatIAPHelper.initStoreWithData(CATALOG);
		String signedData = "{\"nonce\":" + RCatSecurity.generateNonce()
				+ ",\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\",\"productId\":\"full_park\",\"purchaseState\":0,\"purchaseTime\":1}]}";
		app.sendBroadcast(new Intent(RCatIAPConsts.ACTION_PURCHASE_STATE_CHANGED).setPackage(app.getPackageName())
				.putExtra(RCatIAPConsts.INAPP_SIGNED_DATA, signedData).putExtra(RCatIAPConsts.INAPP_SIGNATURE, "c2lnbmF0dXJl"));
		idle();
		// Services started by the broadcast are run and the looper is idled again, so the checks
		// come after all of its handling.
		runStartedServices();
		idle();
		assertFalse(RCatIAPHelper.isProductBought("full_park"));
		assertFalse(engine().contains("nativeBuyProductOnComplete"));
	}
}
