package nl.taldalia.ane.inappbilling;

/**
 * The names and codes of the Market's in-app billing protocol, version 2.
 */
public class Consts {
	/** The store's response codes, in the order of their numbers. */
	public enum ResponseCode {
		/**
		 * The ordinal is the protocol's number: RESULT_OK is 0, RESULT_USER_CANCELED 1,
		 * RESULT_ERROR 6. Inserting or reordering constants changes what valueOf(int) returns.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** A number that the protocol does not know is an error. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			// Out-of-range numbers map to RESULT_ERROR. This includes the -1 that BillingService
			// reads for a missing response_code extra.
			return (index < 0 || index >= values.length) ? RESULT_ERROR : values[index];
		}
	}

	/** The states of an order, in the order of their numbers. */
	public enum PurchaseState {
		/**
		 * Ordinals are the store's numbers: 0 PURCHASED, 1 CANCELED, 2 REFUNDED. The tests send 1
		 * and 2 and expect purchaseCancel and purchaseRefund.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index) {
			// There is no range check here, unlike ResponseCode.valueOf. A number outside 0 to 2
			// throws ArrayIndexOutOfBoundsException.
			return PurchaseState.values()[index];
		}
	}

	/**
	 * Sent as API_VERSION in every request bundle.
	 */
	public static final int API_VERSION = 2;

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	// Broadcasts from the store and their extras
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";

	// Request bundle keys and methods
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	// Response bundle keys
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
}
