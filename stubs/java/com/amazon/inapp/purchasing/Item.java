/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), which no registry
 * serves: only the members that the game calls. See PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

public class Item {
	private final String title;
	private final String description;
	private final String price;

	public Item(String title, String description, String price) {
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
