/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), which no registry
 * serves: only the members that the game calls. See PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	/**
	 * The SDK's status also has ALREADY_ENTITLED, which is never given here.
	 */
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU
	}

	private final String requestId;
	private final Receipt receipt;
	private final PurchaseRequestStatus status;

	PurchaseResponse(String requestId, Receipt receipt, PurchaseRequestStatus status) {
		this.requestId = requestId;
		this.receipt = receipt;
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	public Receipt getReceipt() {
		return receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}
}
