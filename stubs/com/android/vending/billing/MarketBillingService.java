// Stand-in for the store's billing service (the Market app's side of in-app billing, version 2),
// which is not rebuilt. It answers unpaid: an order ends RESULT_USER_CANCELED and nothing is owned.
// Only a test's own call to takePayment makes it take payment, signing the orders with the test's key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub {
	private final Context context;
	private PrivateKey paymentKey;
	private long nextId = 1;
	/** The orders that the user owns, without notification ids. */
	private final JSONArray owned = new JSONArray();
	/** The orders whose notification the app has not confirmed, by notification id. */
	private final HashMap<String, JSONObject> notified = new HashMap<String, JSONObject>();

	public MarketBillingService(Context context) {
		this.context = context;
	}

	/** For a test only: take payment from now on, signing the orders' data with this key. */
	public void takePayment(PrivateKey key) {
		paymentKey = key;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) throws RemoteException {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", "inapp".equals(request.getString("ITEM_TYPE")) ? 0 : 3);
			return response;
		}
		long requestId = nextId++;
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", requestId);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				Intent buyPage = new Intent("com.android.vending.billing.BUY_PAGE").setPackage("com.android.vending");
				response.putParcelable("PURCHASE_INTENT",
						PendingIntent.getActivity(context, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
				// Without takePayment this stub answers RESULT_USER_CANCELED at once, before any
				// buy page runs, whereas the store's service sends a purchase's code only after
				// the user leaves its buy page.
				if (paymentKey == null) {
					respond(packageName, requestId, 1);
					return response;
				}
				JSONObject order = new JSONObject().put("orderId", "order." + requestId)
						.put("packageName", packageName).put("productId", request.getString("ITEM_ID"))
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.putOpt("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
				owned.put(order);
				notified.put("notify." + requestId, order);
				respond(packageName, requestId, 0);
				context.sendBroadcast(broadcast(packageName, "com.android.vending.billing.IN_APP_NOTIFY")
						.putExtra("notification_id", "notify." + requestId));
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
					if (notified.containsKey(notificationId))
						orders.put(new JSONObject(notified.get(notificationId).toString()).put("notificationId", notificationId));
				}
				respond(packageName, requestId, 0);
				sendPurchaseStateChanged(packageName, request.getLong("NONCE"), orders);
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String notificationId : request.getStringArray("NOTIFY_IDS"))
					notified.remove(notificationId);
				respond(packageName, requestId, 0);
			} else if ("RESTORE_TRANSACTIONS".equals(method)) {
				respond(packageName, requestId, 0);
				if (owned.length() > 0)
					sendPurchaseStateChanged(packageName, request.getLong("NONCE"), owned);
			}
		} catch (Exception e) {
			throw new RemoteException(e.toString());
		}
		return response;
	}

	private Intent broadcast(String packageName, String action) {
		return new Intent(action).setPackage(packageName);
	}

	private void respond(String packageName, long requestId, int responseCode) {
		context.sendBroadcast(broadcast(packageName, "com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}

	private void sendPurchaseStateChanged(String packageName, long nonce, JSONArray orders) throws Exception {
		String signedData = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		// The store signs with the key of the app's developer account, whose public half the app
		// holds; this stub signs with whatever key takePayment gave.
		signature.initSign(paymentKey);
		signature.update(signedData.getBytes("UTF-8"));
		context.sendBroadcast(broadcast(packageName, "com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", signedData)
				.putExtra("inapp_signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
	}
}
