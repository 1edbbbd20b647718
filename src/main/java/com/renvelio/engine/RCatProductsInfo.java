/*
 * Keeps a static catalog of products, loaded from a plist or JSON buffer, and a per-instance tally
 * of owned items keyed by item id. The constructor opens the purchase database. initCatalog parses
 * the plist and then reloads owned quantities from the database on a background thread, posting
 * the result back to the main thread to replace the tally. purchaseProduct adds a product's
 * per-purchase quantity to its item's tally, and consumeItem lowers it in memory and then in the
 * database. onProductDataResponse overlays store text on matching catalog entries, and onDestroy
 * closes the database.
 */
package com.renvelio.engine;

import android.database.Cursor;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RCatProductsInfo {

	private static final String TAG = "RCatProductsInfo";

	// plist / JSON document keys
	private static final String NON_CONSUMABLES = "Non-Consumables";
	private static final String CONSUMABLES = "Consumables";
	private static final String SUBSCRIPTIONS = "Subscriptions";
	private static final String TITLE = "Title";
	private static final String PRICE = "Price";
	private static final String DESCRIPTION = "Description";
	private static final String ITEM_ID = "Name";
	private static final String COUNT = "Count";

	private static final String SOURCE_FILE = "iap_config.json";

	/**
	 * Item id to owned quantity; entries are removed when consumed to zero, and the background
	 * refresh replaces the whole map only through a main-thread post.
	 */
	private HashMap<String, Integer> mOwnedItems = new HashMap<String, Integer>();

	/**
	 * Shared by all instances and empty until a parse succeeds; each successful parse replaces the
	 * whole array, and a failed parse leaves the previous one.
	 */
	private static RCatProductData.RCatProductInfo[] CATALOG = new RCatProductData.RCatProductInfo[] {};
	
	public RCatProductsInfo() {
		initialize();
	}

	/**
	 * Linear scan returning the first entry with that id, or null when none matches.
	 */
	static RCatProductData.RCatProductInfo getProductInfoById(String productId) {
		for (RCatProductData.RCatProductInfo info: CATALOG) {
			if (info.getProductId().equals(productId))
				return info;
		}

		return null;
	}

	/**
	 * The set collapses an id that appears in more than one category.
	 */
	static Set<String> getProductInfoIds() {
		Set<String> result = new HashSet<String>();
		for (RCatProductData.RCatProductInfo info: CATALOG) {
			result.add(info.getProductId());
		}
		return result;
	}

	// Database
	private RCatPurchaseDatabase mPurchaseDatabase;

	void initialize() {

		// onDestroy closes this database, so it must be opened here before any refresh or consume
		// call.
		mPurchaseDatabase = new RCatPurchaseDatabase(RCatGameActivity.getContext());
	}

	/**
	 * Unknown product ids are ignored, and only the in-memory tally changes here. Example: a
	 * consumable with count 100 whose item already has 50 ends at 150.
	 */
	public void purchaseProduct(String productId) {
		RCatProductData.RCatProductInfo info = getProductInfoById(productId);

		if (info != null) {
			int quantity = 0;
			if (mOwnedItems.containsKey(info.getItemId()))
				quantity = mOwnedItems.get(info.getItemId());

			quantity += info.getPurchasedQuantity();
			mOwnedItems.put(info.getItemId(), quantity);
		}
	}

	/**
	 * Key presence alone counts, whatever quantity is stored.
	 */
	public boolean isItemBought(String itemId) {
		for (String key: mOwnedItems.keySet()) {
			if (key.equals(itemId))
				return true;
		}
		return false;
	}
	
	/**
	 * Unknown items give false, and the check is inclusive, so owning 3 allows consuming 3.
	 */
	public boolean canConsume(String itemId, int quantity) {
		if (!mOwnedItems.containsKey(itemId))
			return false;
		
		return mOwnedItems.get(itemId) >= quantity;
	}
	
	/**
	 * Example: owning 5 and consuming 2 stores 3; consuming 3 more reaches 0 and drops the entry.
	 * The return value comes from the database call, while the in-memory tally has already been
	 * lowered before it.
	 */
	public boolean consumeItem(String itemId, int amount) {

		boolean result = false;
		if (canConsume(itemId, amount)) {
			int quantity = mOwnedItems.get(itemId);
			mOwnedItems.put(itemId, quantity - amount);
			// Removing used-up items makes isItemBought report false for them.
			if ((quantity - amount) == 0)
				mOwnedItems.remove(itemId);
			
			result = mPurchaseDatabase.consume(itemId, amount);
		}
		
		return result;
	}
	
	public int getQuantity(String itemId) {
		if (!mOwnedItems.containsKey(itemId))
			return 0;
		else
			return mOwnedItems.get(itemId);
	}
	
	/**
	 * Returns a flat array with six values per product, in the order id, title, price,
	 * description, item id and quantity as text; two products give 12 elements.
	 */
	static Object getCatalog() {
		List<Object> result = new ArrayList<Object>();

		for (RCatProductData.RCatProductInfo info: CATALOG) {
			result.add(info.getProductId());
			result.add(info.getTitle());
			result.add(info.getPrice());
			result.add(info.getDescription());
			result.add(info.getItemId());
			result.add(String.valueOf(info.getPurchasedQuantity()));
		}

		return result.toArray();
	}

	public void refresh() {
		refreshOwnedItems();
	}
	
	public void onDestroy() {
		mPurchaseDatabase.close();
	}

	/**
	 * The catalog is parsed first, but the owned-item reload is asynchronous, so tallies may still
	 * be stale when this returns.
	 */
	public void initCatalog(byte[] buffer)  {
		// initialize the catalog from the plist buffer
		initCatalogFromPlist(buffer);
		refreshOwnedItems();
	}

	/**
	 * Categories are visited in HashMap order, so catalog order is not fixed. A product value that
	 * isn't a dictionary, or a missing Title, Price or Description, throws; the exception is
	 * printed and the whole parse is abandoned.
	 */
	static void initCatalogFromPlist(byte[] buffer) {
		try {
			List<RCatProductData.RCatProductInfo> catalog = new ArrayList<RCatProductData.RCatProductInfo>();

			// parse root dictionary
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(buffer);

			HashMap<String, RCatProductData.ProductType> typeMaps = new HashMap<String, RCatProductData.ProductType>();
			typeMaps.put(SUBSCRIPTIONS, RCatProductData.ProductType.SUBSCRIPTION);
			typeMaps.put(NON_CONSUMABLES, RCatProductData.ProductType.NONCONSUMABLE);
			typeMaps.put(CONSUMABLES, RCatProductData.ProductType.CONSUMABLE);
			for (String type: typeMaps.keySet()) {
				NSObject object = rootDict.objectForKey(type);

				// The exact-class comparison skips missing categories and any value whose class is
				// not exactly NSDictionary.
				if (object == null || !object.getClass().equals(NSDictionary.class)) {
					Log.d(TAG, "Not loaded purchase with type: " + type);
					continue;
				}

				NSDictionary dict = (NSDictionary)object;
				for (String productId: dict.allKeys()) {
					NSDictionary info = (NSDictionary)dict.objectForKey(productId);

					RCatProductData.ProductType infoType = typeMaps.get(type);
					String title = info.objectForKey(TITLE).toString();
					String price = info.objectForKey(PRICE).toString();
					String description = info.objectForKey(DESCRIPTION).toString();

					RCatProductData.RCatProductInfo productInfo = null;
					if (infoType == RCatProductData.ProductType.CONSUMABLE) {
						String itemId = info.objectForKey(ITEM_ID).toString();
						// Count must be a plist number, otherwise the cast throws and aborts the
						// parse.
						int count = ((NSNumber)info.objectForKey(COUNT)).intValue();

						productInfo = new RCatProductData.RCatConsumableProductInfo(productId, itemId, count, title, price, description);
					} else {
						productInfo = new RCatProductData.RCatProductInfo(productId, infoType, title, price, description);
					}

					catalog.add(productInfo);
				}
			}

			// CATALOG is assigned only after every product parsed, so readers never see a partial
			// list.
			CATALOG = catalog.toArray(new RCatProductData.RCatProductInfo[catalog.size()]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bytes are decoded with the platform default charset. Unlike the plist path, product values
	 * that aren't objects are skipped instead of aborting, and missing fields become defaults
	 * through fromJSON.
	 */
	static void initCatalogFromJson(byte[] buffer) {
		try {
			List<RCatProductData.RCatProductInfo> catalog = new ArrayList<RCatProductData.RCatProductInfo>();
			String jsontext = new String(buffer);
			JSONObject root = new JSONObject(jsontext);
			
			HashMap<String, RCatProductData.ProductType> typeMaps = new HashMap<String, RCatProductData.ProductType>();
			typeMaps.put(SUBSCRIPTIONS, RCatProductData.ProductType.SUBSCRIPTION);
			typeMaps.put(NON_CONSUMABLES, RCatProductData.ProductType.NONCONSUMABLE);
			typeMaps.put(CONSUMABLES, RCatProductData.ProductType.CONSUMABLE);
			for (String type: typeMaps.keySet()) {
				JSONObject category = root.optJSONObject(type);
				
				if (category == null) {
					continue;
				}
				
				Iterator keyIterator = category.keys();
				while(keyIterator.hasNext()) {
					String productId = keyIterator.next().toString();
					JSONObject productInfo = category.optJSONObject(productId);
					
					if (productInfo != null) {
						RCatProductData.RCatProductInfo info = RCatProductData.RCatProductInfo.fromJSON(productId, typeMaps.get(type), productInfo);
						catalog.add(info);
					}
				}
			}
			
			CATALOG = catalog.toArray(new RCatProductData.RCatProductInfo[catalog.size()]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each response entry is compared against the whole catalog, so every entry with a matching id
	 * gets the same details, and ids absent from the catalog are ignored.
	 */
	public static void onProductDataResponse(Map<String, RCatProductData.RCatItemInfo> productsInfo) {
        for (Map.Entry<String, RCatProductData.RCatItemInfo> productInfo: productsInfo.entrySet()) {
            for (int i = 0; i < CATALOG.length; ++i) {
                if (CATALOG[i].getProductId().equals(productInfo.getKey())) {
                    CATALOG[i].setItemInfo(productInfo.getValue());
                }
            }
        }
    }

	// Loads the owned items from the database on a background thread
	private void refreshOwnedItems() {
		// Each call starts a new thread; when refreshes overlap, each posts a full replacement and
		// the last post wins.
		Thread aThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doRefreshOwnedItems();
			}
		});

		aThread.start();
	}
	
	/**
	 * Runs off the main thread and fills a local map, handing it over only after the cursor is
	 * closed, so mOwnedItems is never seen half filled.
	 */
	private void doRefreshOwnedItems() {
		// Make sure all purchases have been converted to items first.
		mPurchaseDatabase.convertNotProcessedConsumableProductsToItems();
		
		// Load the set of owned items
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        // A null cursor leaves the current tally untouched.
        if (cursor != null) {
        	final HashMap<String, Integer> ownedItems = new HashMap<String, Integer>();
        	try {
        		int productIdCol = cursor.getColumnIndexOrThrow("_id");
        		int productQuantityCol = cursor.getColumnIndexOrThrow("quantity");
        		while (cursor.moveToNext()) {
        			String productId = cursor.getString(productIdCol);
        			int quantity = cursor.getInt(productQuantityCol);
        			// If two rows share an id, the later row's quantity overwrites the earlier
        			// one.
        			ownedItems.put(productId, quantity);
        		}
        	} finally {
        		// The cursor is closed even when a column lookup throws.
        		cursor.close();
        	}
        	
        	RCatGameActivity.runToMainThread(new Runnable() {
				@Override
				public void run() {
					// clear plus putAll makes the database the source of truth and drops in-memory
					// counts it does not hold.
					mOwnedItems.clear();
		        	mOwnedItems.putAll(ownedItems);
				}
			});
        }
	}
}
