/*
 * Runs the store helper against the Amazon purchasing library. The PLATFORM metadata is set to
 * Amazon before launch so the helper picks that store. Covers product data refresh, purchase
 * outcomes, and the restore done at first start.
 */
package com.renvelio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AmazonStoreTest extends GameTestBase {

	/**
	 * Order matters: the item is listed and the platform set before launch, and the catalog is
	 * loaded only after launch.
	 */
	private void launchOnAmazon() {
		PurchasingManager.listItem("full_park", new Item("Whole park", "Every slope", "$1.99"));
		setPlatform("Amazon");
		launch();
		RCatIAPHelper.initStoreWithData(CATALOG);
	}

	@Test
	public void refreshStoreTakesTheStoresTitlesDescriptionsAndPrices() throws Exception {
		launchOnAmazon();
		RCatIAPHelper.refreshStore();
		waitForEngine("RCatIAPHelper.nativeUpdateProductDataOnComplete()");
		List<Object> catalog = Arrays.asList((Object[]) RCatIAPHelper.getProductsInfo());
		int park = catalog.indexOf("full_park");
		// getProductsInfo is a flat array of four entries per product (id, title, price,
		// description), so the id's index starts that product's group. The catalog's own items
		// stay too, as the Coins title shows.
		assertEquals(Arrays.asList("full_park", "Whole park", "$1.99", "Every slope"), catalog.subList(park, park + 4));
		assertTrue(catalog.contains("Coins"));
	}

	@Test
	public void purchasesAnswerUnpaidUnlessApprovedAndAnUnlistedSkuIsInvalid() throws Exception {
		launchOnAmazon();
		RCatIAPHelper.buyProduct("full_park");
		waitForEngine("RCatIAPHelper.nativeBuyProductOnCancelled(, false, Failed purchase for ");
		assertTrue(engine().contains(" with FAILED)"));
		assertFalse(RCatIAPHelper.isProductBought("full_park"));
		clearEngine();
		RCatIAPHelper.buyProduct("season");
		waitForEngine("RCatIAPHelper.nativeBuyProductOnCancelled(, false, Failed purchase for ");
		assertTrue(engine().contains(" with INVALID_SKU)"));

		// Approval is switched off again in finally, so a failing assertion cannot leave later
		// purchases approved.
		PurchasingManager.approvePurchases(true);
		try {
			RCatIAPHelper.buyProduct("full_park");
			waitForEngine("RCatIAPHelper.nativeBuyProductOnComplete(full_park)");
			assertTrue(RCatIAPHelper.isProductBought("full_park"));
		} finally {
			PurchasingManager.approvePurchases(false);
		}
	}

	@Test
	public void restoreAtFirstStartAndNoAnswersAfterDestroy() {
		launchOnAmazon();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("db_initialized", false));
		// Tears the activity down first, then checks that a purchase request made afterwards
		// produces no nativeBuyProduct line.
		controller.pause().stop().destroy();
		PurchasingManager.initiatePurchaseRequest("full_park");
		idle();
		assertFalse(engine().contains("nativeBuyProduct"));
	}
}
