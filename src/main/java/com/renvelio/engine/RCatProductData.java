/*
 * Holds in-app catalog entries, each with a product id, a type and display text (title, price,
 * description). That text can later be overridden by store-supplied RCatItemInfo attached with
 * setItemInfo. fromJSON builds an entry from a JSON dictionary and picks the consumable subclass
 * for CONSUMABLE. That subclass also carries a granted item id and a per-purchase count, and
 * overrides getItemId and getPurchasedQuantity so owned tallies are kept per granted item rather
 * than per product.
 */
package com.renvelio.engine;

import org.json.JSONObject;

public class RCatProductData {

	// JSON retrieving section
	private static final String TITLE = "Title";
	private static final String PRICE = "Price";
	private static final String DESCRIPTION = "Description";
	private static final String ITEM_ID = "Name";
	private static final String COUNT = "Count";

	// catalog fields
	public enum ProductType { CONSUMABLE, NONCONSUMABLE, SUBSCRIPTION }

    /**
     * Store-supplied details; once attached, the getters return these fields instead of the
     * catalog values, even when a field here is null.
     */
    public static class RCatItemInfo {
        public String title;
        public String description;
        public String price;
    }

	public static class RCatProductInfo {
		
		/**
		 * Stays null until setItemInfo; it decides which source the three getters read.
		 */
		private RCatItemInfo itemDetails = null;

		// id and type
		private String productId;
		private ProductType type;

		// mutable fields
		protected String title;
		protected String price;
		protected String decription;

		public RCatProductInfo(String productId, ProductType type, String title, String price, String description) {
			this.productId = productId;
			this.type = type;
			this.title = title;
			this.price = price;
			this.decription = description;
		}

		public String getTitle() { return itemDetails == null ? title : itemDetails.title; }
		public String getPrice() { return itemDetails == null ? price : itemDetails.price; }
		public String getDescription() { return itemDetails == null ? decription: itemDetails.description; }

		/**
		 * Missing keys do not throw, because optString and optInt fall back to defaults; a
		 * consumable with no Count therefore gets a per-purchase quantity of 0.
		 */
		public static RCatProductInfo fromJSON(String productId, ProductType type, JSONObject dict) {
			
			String title = dict.optString(TITLE);
			String price = dict.optString(PRICE);
			String description = dict.optString(DESCRIPTION);
			
			RCatProductInfo info = null;
			if (type == ProductType.CONSUMABLE) {
				String itemId = dict.optString(ITEM_ID);
				int count = dict.optInt(COUNT);
				info = new RCatConsumableProductInfo(productId, itemId, count, title, price, description);
			} else {
				info = new RCatProductInfo(productId, type, title, price, description);
			}
			
			return info;
		}

        public void setItemInfo(RCatItemInfo itemDetails) {
            this.itemDetails = itemDetails;
        }

		/**
		 * Base entries are tallied under their product id; the consumable subclass returns the
		 * granted item id instead.
		 */
		public String getItemId() {
			return productId;
		}

		public String getProductId() {
			return productId;
		}
		
		public boolean isConsumable() {
			return type == ProductType.CONSUMABLE;
		}

		/**
		 * Each purchase of a non-consumable or subscription adds one to its tally.
		 */
		public int getPurchasedQuantity() { return 1; }

		/**
		 * CONSUMABLE and NONCONSUMABLE give "inapp", SUBSCRIPTION gives "subs", and the final
		 * "inapp" also covers a null type.
		 */
		public String getProductType() {
			return (type == ProductType.CONSUMABLE || type == ProductType.NONCONSUMABLE) ? "inapp" : (type == ProductType.SUBSCRIPTION ? "subs" : "inapp");
		}
		
		public String getPayloadContents() { return ""; }

	}

	/**
	 * Example: a product whose Name is "coins" and Count is 100 adds 100 to the "coins" tally on
	 * each purchase.
	 */
	public static class RCatConsumableProductInfo extends RCatProductInfo {
		private int consumableCount;
		private String consumableId;

		@Override
		public String getItemId() { return consumableId; }

		@Override
		public int getPurchasedQuantity() { return consumableCount; }

		public RCatConsumableProductInfo(String productId, String consumableId, int consumableCount, String title, String price, String description) {
			super(productId, ProductType.CONSUMABLE, title, price, description);

			this.consumableCount = consumableCount;
			this.consumableId = consumableId;
		}

	}
}
