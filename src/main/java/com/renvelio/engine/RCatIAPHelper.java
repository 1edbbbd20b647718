/*
 * Singleton that links the engine's store calls to the platform purchase helper supplied by the
 * game activity, and passes that helper's callbacks back to native code. getInstance creates it on
 * first use, builds the product catalog and asks the helper to restore past transactions unless a
 * preference shows this has already been done. The static entry points dereference getInstance(),
 * so they depend on the activity returning a helper. Purchase state is read from and written to
 * the RCatProductsInfo object held by the instance.
 */
package com.renvelio.engine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class RCatIAPHelper implements IRCatIAPObserver {
		public static final boolean SYNCHRONOUS_VERIFICATION = false;
	
	
	private static final String TAG = "RCatIAPHelper";
	private RCatProductsInfo mProductsInfo;
	private IRCatIAPHelper iapHelperInterface;
	private static RCatIAPHelper instance;
	
	private static final String LOG_TEXT_KEY = "RCAT_IAP_HELPER_LOG_TEXT";
	private static final String DB_INITIALIZED = "db_initialized";
	
	/**
	 * While the activity returns null the instance stays null, so creation is retried on every
	 * call and the error is logged each time.
	 */
	private static RCatIAPHelper getInstance()
	{
		if (instance == null) {
			IRCatIAPHelper helper = (IRCatIAPHelper) RCatGameActivity.getIAPHelper();
			if (helper != null) {
				instance = new RCatIAPHelper(helper);
				// The instance is assigned before restoreDatabase runs, so its own getInstance
				// call returns this object instead of creating another.
				instance.restoreDatabase();
			} else {
				Log.e(TAG, "IAP HELPER NOT SUPPORTED FOR THIS PLATFORM");
			}
		}
		return instance;
	}
	
	public void setInterface(IRCatIAPHelper iapHelperInterface) {
		this.iapHelperInterface = iapHelperInterface;
	}
	
	private RCatIAPHelper(IRCatIAPHelper iapInterface) {
		init(iapInterface);
	}
	
	private void init(IRCatIAPHelper iapInterface) {
		// The catalog is created before the helper's init receives this observer, so any callback
		// made during init finds it set.
		mProductsInfo = new RCatProductsInfo();
		iapHelperInterface = iapInterface;	
		iapHelperInterface.init(this);
	}
	
	private native static void nativeUpdateProductDataOnComplete();
	private native static void nativeUpdateProductDataOnFailed(String str);
	private native static void nativeBuyProductOnComplete(String productId);
	private native static void nativeBuyProductOnCancelled(String productId, boolean userCanceled, String iapMessage);
	
	private void restoreDatabase() {
	    // The flag lives in the default shared preferences and is set only by onPurchaseRestored,
	    // so the restore request repeats on each first access until that callback runs.
	    boolean initialized = PreferenceManager.getDefaultSharedPreferences(RCatGameActivity.getActivity()).getBoolean(DB_INITIALIZED, false);
	    if (!initialized) {
	    	RCatIAPHelper.getInstance().iapHelperInterface.restoreTransactions();
	    }
	}
	
	@Override
	public void onPurchaseRestored() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RCatGameActivity.getActivity());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(DB_INITIALIZED, true);
		// commit writes synchronously, so the flag is stored before this method returns.
		edit.commit();
	}
	
	public static void onStart(Activity activity)
	{
		RCatIAPHelper.getInstance().iapHelperInterface.onStart(activity);
	}
	
	public static void onStop(Activity activity)
	{
		RCatIAPHelper.getInstance().iapHelperInterface.onStop(activity);
	}
	
	public static void onDestroy(Activity activity) {
		RCatIAPHelper.getInstance().mProductsInfo.onDestroy();
		RCatIAPHelper.getInstance().iapHelperInterface.onDestroy(activity);
	}

		public static void buyProduct(String productId) {
			// The id is looked up in the static catalog; an unknown id is only logged and no
			// native callback fires.
			RCatProductData.RCatProductInfo productData = RCatProductsInfo.getProductInfoById(productId);
			if (productData != null) {
				RCatIAPHelper.getInstance().iapHelperInterface.buyProduct(productData);
			} else {
				Log.d(TAG, "[buyProduct] productId: " + productId + "not found");
			}
		}

	public static void initStoreWithData(byte[] data) {
		RCatIAPHelper.getInstance().mProductsInfo.initCatalog(data);
	}
	
	@Override
	public void onProductDataResponse(Map<String, RCatProductData.RCatItemInfo> productsInfo) {
		// A null map reports failure with fixed text; otherwise the catalog is updated before
		// native code is told it is complete.
		if (productsInfo == null) {
			updateProductDataOnFailed("error empty response");
		} else {
			RCatProductsInfo.onProductDataResponse(productsInfo);
			updateProductDataOnComplete();
		}	
	}
	
	public static void initVerificationServer(String urlFolder) {
		RCatIAPHelper.getInstance().iapHelperInterface.initVerificationServer(urlFolder);
	}

	public static boolean isProductBought(String productId) {
		return RCatIAPHelper.getInstance().mProductsInfo.isItemBought(productId);
	}
	
	public static void refreshStore() {
		// The local catalog is refreshed first, and then the helper is asked for data on every
		// known product id.
		RCatIAPHelper.getInstance().mProductsInfo.refresh();
		RCatIAPHelper.getInstance().iapHelperInterface.requestProductsInfo(RCatProductsInfo.getProductInfoIds());
	}
	
	public static Object getProductsInfo() {
		return RCatProductsInfo.getCatalog();
	}	
	
	public static boolean consumeProduct(String productId, int quantity) {
		return RCatIAPHelper.getInstance().mProductsInfo.consumeItem(productId, quantity);
	}	
	
	public static int getNotProcessedConsumables(String productId) {
		return RCatIAPHelper.getInstance().mProductsInfo.getQuantity(productId);
	}	
		
	@Override
	public void buyProductOnComplete(String productId, boolean isProductPurchased) {
		// The purchase is recorded only when the flag is true, but native code is notified of
		// completion in both cases.
		if (isProductPurchased) {
			mProductsInfo.purchaseProduct(productId);
		}
		nativeBuyProductOnComplete(productId);
	}
	
	@Override
	public void buyProductOnCancelled(String productId, boolean cancelled, String errorDescription) {
		nativeBuyProductOnCancelled(productId, cancelled, errorDescription);
	}
	
	private static void updateProductDataOnComplete()
	{
		nativeUpdateProductDataOnComplete();
	}
	
	private static void updateProductDataOnFailed(String errorDescription)
	{
		nativeUpdateProductDataOnFailed(errorDescription);
	}
}
