/*
 * Keeps two SQLite tables in purchase.db: history holds each reported order with its state and a
 * processed flag, and purchased holds owned quantities per item. updatePurchase upserts history
 * rows, convertNotProcessedConsumableProductsToItems turns unprocessed PURCHASED orders into
 * quantities through RCatProductsInfo, and consume draws them down. The public methods are
 * synchronized on the instance, so one object serializes its own callers.
 */
package com.renvelio.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchases that the store reported, and the items they gave that are not yet consumed.
 */
public class RCatPurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	/**
	 * Raising this number runs onUpgrade, which changes no table.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

	// history: one row an order
	private static final String HISTORY_ORDER_ID_COL = "_id";
	private static final String HISTORY_STATE_COL = "state";
	private static final String HISTORY_PRODUCT_ID_COL = "productId";
	private static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
	private static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
	private static final String HISTORY_PROCESSED_COL = "processed";

	// purchased: one row an item
	private static final String PURCHASED_ITEM_ID_COL = "_id";
	private static final String PURCHASED_QUANTITY_COL = "quantity";

	private SQLiteDatabase mDb;

	public RCatPurchaseDatabase(Context context) {
		// getWritableDatabase creates the file and both tables on first use through
		// DatabaseHelper.onCreate.
		mDb = new DatabaseHelper(context).getWritableDatabase();
	}

	public void close() {
		mDb.close();
	}

	/**
	 * Records an order's state; an order reported again keeps whether it was converted.
	 */
	public synchronized void updatePurchase(String orderId, String productId, RCatIAPConsts.PurchaseState state, long purchaseTime,
			String developerPayload) {
		ContentValues values = new ContentValues();
		// The state is stored as its ordinal, so the PurchaseState order is part of the stored
		// data.
		values.put(HISTORY_STATE_COL, state.ordinal());
		values.put(HISTORY_PRODUCT_ID_COL, productId);
		values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
		// Update first and insert only when no row changed; processed is not in values, so an
		// update keeps it and an insert gets the column's default of 0.
		if (mDb.update(PURCHASE_HISTORY_TABLE_NAME, values, HISTORY_ORDER_ID_COL + "=?", new String[] { orderId }) == 0) {
			values.put(HISTORY_ORDER_ID_COL, orderId);
			mDb.insert(PURCHASE_HISTORY_TABLE_NAME, null, values);
		}
	}

	/**
	 * Adds each purchased order not yet converted to its item, once. Orders of products that the
	 * catalog does not know yet wait for a later call.
	 */
	public synchronized void convertNotProcessedConsumableProductsToItems() {
		Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME, new String[] { HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL },
				HISTORY_STATE_COL + "=? AND " + HISTORY_PROCESSED_COL + "=0",
				new String[] { String.valueOf(RCatIAPConsts.PurchaseState.PURCHASED.ordinal()) }, null, null, null);
		// Each order's quantity change and its processed flag are written in the same transaction,
		// so a failure rolls back both and nothing is counted twice.
		mDb.beginTransaction();
		try {
			while (cursor.moveToNext()) {
				RCatProductData.RCatProductInfo info = RCatProductsInfo.getProductInfoById(cursor.getString(1));
				if (info == null)
					continue;
				// For example, an order whose product info gives item coins and quantity 100 adds
				// 100 to coins.
				addItems(info.getItemId(), info.getPurchasedQuantity());
				ContentValues processed = new ContentValues();
				processed.put(HISTORY_PROCESSED_COL, 1);
				mDb.update(PURCHASE_HISTORY_TABLE_NAME, processed, HISTORY_ORDER_ID_COL + "=?", new String[] { cursor.getString(0) });
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			cursor.close();
		}
	}

	private void addItems(String itemId, int amount) {
		// INSERT OR IGNORE creates the row at 0 only when it is missing, so the UPDATE always has
		// a row to add to: 0 + 100 gives 100, and a second order gives 200.
		mDb.execSQL("INSERT OR IGNORE INTO " + PURCHASED_ITEMS_TABLE_NAME + " VALUES (?, 0)", new Object[] { itemId });
		mDb.execSQL("UPDATE " + PURCHASED_ITEMS_TABLE_NAME + " SET " + PURCHASED_QUANTITY_COL + "=" + PURCHASED_QUANTITY_COL + "+? WHERE "
				+ PURCHASED_ITEM_ID_COL + "=?", new Object[] { amount, itemId });
	}

	public synchronized Cursor queryAllPurchasedItems() {
		// The caller must close the returned cursor.
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] { PURCHASED_ITEM_ID_COL, PURCHASED_QUANTITY_COL }, null, null, null, null, null);
	}

	/**
	 * Takes amount off the item, removing it at zero. False when fewer than amount are owned.
	 */
	public synchronized boolean consume(String itemId, int amount) {
		String[] whereArgs = new String[] { itemId };
		Cursor cursor = mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] { PURCHASED_QUANTITY_COL }, PURCHASED_ITEM_ID_COL + "=?", whereArgs, null, null, null);
		// A missing item reads as 0 owned.
		int quantity = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		// With 5 owned, consuming 3 leaves 2, consuming 5 deletes the row, and consuming 6 returns
		// false and changes nothing.
		if (quantity < amount)
			return false;
		if (quantity == amount) {
			mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_ITEM_ID_COL + "=?", whereArgs);
		} else {
			ContentValues values = new ContentValues();
			values.put(PURCHASED_QUANTITY_COL, quantity - amount);
			mDb.update(PURCHASED_ITEMS_TABLE_NAME, values, PURCHASED_ITEM_ID_COL + "=?", whereArgs);
		}
		return true;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// processed defaults to 0, which the insert in updatePurchase relies on.
			db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "(" + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, " + HISTORY_STATE_COL
					+ " INTEGER, " + HISTORY_PRODUCT_ID_COL + " TEXT, " + HISTORY_PURCHASE_TIME_COL + " INTEGER, "
					+ HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, " + HISTORY_PROCESSED_COL + " INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" + PURCHASED_ITEM_ID_COL + " TEXT PRIMARY KEY, "
					+ PURCHASED_QUANTITY_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
