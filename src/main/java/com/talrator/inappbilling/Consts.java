package com.talrator.inappbilling;

/**
 * The Market's response codes and purchase states, in the order of their numbers.
 */
public class Consts {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * Out-of-range numbers, such as the -1 used for a missing extra, map to RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			return index >= 0 && index < values().length ? values()[index] : RESULT_ERROR;
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}
}
