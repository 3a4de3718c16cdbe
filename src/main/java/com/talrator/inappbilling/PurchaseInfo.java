package com.talrator.inappbilling;

/**
 * What OnPurchaseStateChange sends to the game, written as JSON.
 */
public class PurchaseInfo {
	public String purchaseState;
	/**
	 * Gson omits a null field, so the JSON may lack purchasePayload.
	 */
	public String purchasePayload;
}
