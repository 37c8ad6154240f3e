/*
 * Wraps each public call in a BillingRequest subclass whose run builds the request Bundle (method,
 * API version, package name, then the subclass's own parameters) and sends it through the bound
 * service. While mService is null, requests wait in mPendingRequests and bindService is called;
 * onServiceConnected then sends them in the order they were made. An answer with a REQUEST_ID is
 * parked in mSentRequests until BillingReceiver hands over the matching RESPONSE_CODE broadcast
 * through broadcastReceived, and one without a REQUEST_ID is settled at once. An IN_APP_NOTIFY
 * broadcast leads to GetPurchaseInformation, whose signed PURCHASE_STATE_CHANGED answer is
 * verified, reported order by order, then confirmed with ConfirmNotifications.
 */
package nl.taldalia.ane.inappbilling.services;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import nl.taldalia.ane.inappbilling.Consts;
import nl.taldalia.ane.inappbilling.Consts.PurchaseState;
import nl.taldalia.ane.inappbilling.Consts.ResponseCode;
import nl.taldalia.ane.inappbilling.EventHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds the store's billing service, sends it the requests and hands its answers to the
 * EventHandler. Requests wait until the service is connected.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = BillingService.class.getName();

	/** The newest service; BillingReceiver hands the store's broadcasts to it. */
	static BillingService sCurrent;

	/**
	 * Null until onServiceConnected, and set back to null on disconnect or after a
	 * RemoteException; request tests it to choose between sending now and queuing.
	 */
	private IMarketBillingService mService;
	/**
	 * The request subclasses report to it, so setEventHandler must be called before any answer can
	 * arrive.
	 */
	private EventHandler mEventHandler;
	/**
	 * Must be set before the first request: request binds through it and run reads the package
	 * name from it.
	 */
	private Context mContext;

	/**
	 * Requests made while unbound, oldest first; emptied by onServiceConnected, or answered at
	 * once with RESULT_SERVICE_UNAVAILABLE when binding fails.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/** The sent requests by the REQUEST_ID that their RESPONSE_CODE broadcast names. */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Subclasses override addParams, responseReceived and responseCodeReceived; the base versions
	 * add nothing, ignore the bundle and only log.
	 */
	abstract class BillingRequest {
		private final String mMethod;

		BillingRequest(String method) {
			mMethod = method;
		}

		void run() throws RemoteException {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			addParams(request);
			Bundle response = mService.sendBillingRequest(request);
			// getLong gives the -1 default when REQUEST_ID is absent, which the test below treats
			// as no broadcast to wait for; if RESPONSE_CODE is absent too, getInt gives 0, which
			// valueOf maps to RESULT_OK.
			long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
			// Without a REQUEST_ID no broadcast follows: the answer is the response code itself.
			if (requestId >= 0)
				mSentRequests.put(requestId, this);
			else
				responseCodeReceived(ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
			// Runs after the code is handled, so without a REQUEST_ID responseCodeReceived comes
			// before responseReceived.
			responseReceived(response);
		}

		void addParams(Bundle request) {}

		void responseReceived(Bundle response) {}

		void responseCodeReceived(ResponseCode responseCode) {
			Log.d(TAG, mMethod + " answered " + responseCode);
		}
	}

	class CheckBillingSupported extends BillingRequest {
		private final String mItemType;

		CheckBillingSupported(String itemType) {
			super(Consts.CHECK_BILLING_SUPPORTED);
			mItemType = itemType;
		}

		@Override
		void addParams(Bundle request) {
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			// Only RESULT_OK counts as supported; any other code, such as
			// RESULT_SERVICE_UNAVAILABLE after a failed bind, reports false for the item type.
			mEventHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK, mItemType);
		}
	}

	/**
	 * Passes itself to the handler, and mProductId is public, so the outcome can be tied to the
	 * product it was for.
	 */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		private final String mItemType;
		private final String mDeveloperPayload;

		RequestPurchase(String productId, String itemType, String developerPayload) {
			super(Consts.REQUEST_PURCHASE);
			mProductId = productId;
			mItemType = itemType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request) {
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
			// A null payload leaves the key out of the bundle instead of storing a null.
			if (mDeveloperPayload != null)
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
		}

		@Override
		void responseReceived(Bundle response) {
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// The purchase intent goes to the handler with an empty fill-in Intent; a response
			// without one shows nothing, and only the response code reports the outcome.
			if (pendingIntent != null)
				mEventHandler.buyPageIntentResponse(pendingIntent, new Intent());
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			mEventHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super(Consts.RESTORE_TRANSACTIONS);
		}

		@Override
		void addParams(Bundle request) {
			// Registers a fresh nonce with Security, so the signed orders sent back are accepted
			// once and only for a request this app made.
			request.putLong(Consts.BILLING_REQUEST_NONCE, Security.generateNonce());
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			mEventHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	/**
	 * No responseCodeReceived override, so its outcome is only logged; the orders themselves come
	 * back as a PURCHASE_STATE_CHANGED broadcast.
	 */
	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			super(Consts.GET_PURCHASE_INFORMATION);
			mNotifyIds = notifyIds;
		}

		@Override
		void addParams(Bundle request) {
			request.putLong(Consts.BILLING_REQUEST_NONCE, Security.generateNonce());
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
		}
	}

	/**
	 * Tells the store that the listed notifications were handled; its outcome is only logged by
	 * the base class.
	 */
	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds) {
			super(Consts.CONFIRM_NOTIFICATIONS);
			mNotifyIds = notifyIds;
		}

		@Override
		void addParams(Bundle request) {
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
		}
	}

	public BillingService() {
		// Each new instance replaces sCurrent, so broadcasts reach only the newest one.
		sCurrent = this;
	}

	public void setEventHandler(EventHandler eventHandler) {
		mEventHandler = eventHandler;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void checkBillingSupported(String itemType) {
		request(new CheckBillingSupported(itemType));
	}

	public void requestPurchase(String productId, String itemType, String developerPayload) {
		request(new RequestPurchase(productId, itemType, developerPayload));
	}

	public void restoreTransactions() {
		request(new RestoreTransactions());
	}

	private void request(BillingRequest request) {
		if (mService != null) {
			send(request);
			return;
		}
		// Queued before binding so onServiceConnected finds it; when bindService returns false,
		// every queued request, including any from earlier calls, gets RESULT_SERVICE_UNAVAILABLE.
		mPendingRequests.add(request);
		Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		if (!mContext.bindService(bind, this, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "could not bind to the store's billing service");
			while (!mPendingRequests.isEmpty())
				mPendingRequests.remove().responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	private void send(BillingRequest request) {
		try {
			request.run();
		} catch (RemoteException e) {
			Log.w(TAG, "remote billing service crashed", e);
			// Dropping the binder makes the next request bind again instead of calling the failed
			// one.
			mService = null;
			request.responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Sends in the order the requests were queued.
		while (!mPendingRequests.isEmpty())
			send(mPendingRequests.remove());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Requests already in mSentRequests stay there; the next request binds again.
		mService = null;
	}

	/** One of the store's broadcasts, from BillingReceiver. */
	void broadcastReceived(Intent intent) {
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// Removing the entry means a repeated broadcast for the same REQUEST_ID is ignored, as
			// is one with a missing id (the -1 default) or an unknown id.
			BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			// A missing response_code gives -1, which ResponseCode.valueOf maps to RESULT_ERROR.
			if (request != null)
				request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
		} else if (Consts.ACTION_NOTIFY.equals(action)) {
			// The orders behind this notification come back as PURCHASE_STATE_CHANGED, handled by
			// purchaseStateChanged.
			request(new GetPurchaseInformation(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }));
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA), intent.getStringExtra(Consts.INAPP_SIGNATURE));
		}
	}

	/** Reports each verified order, then confirms the orders' notifications to the store. */
	private void purchaseStateChanged(String signedData, String signature) {
		JSONArray orders = Security.verifyPurchase(signedData, signature);
		// Null covers a missing key or data, a bad signature, an unknown nonce and unparsable
		// JSON; then nothing is reported or confirmed.
		if (orders == null)
			return;
		ArrayList<String> notifyIds = new ArrayList<String>();
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			// Orders without a notificationId are reported but not confirmed.
			if (order.has("notificationId"))
				notifyIds.add(order.optString("notificationId"));
			// purchaseState is an index into PurchaseState: 0 PURCHASED, 1 CANCELED, 2 REFUNDED,
			// and a missing field gives 0; a missing developerPayload becomes null rather than an
			// empty string.
			mEventHandler.purchaseResponse(mContext, PurchaseState.valueOf(order.optInt("purchaseState")),
					order.optString("productId"), order.optString("orderId"), order.optLong("purchaseTime"),
					order.has("developerPayload") ? order.optString("developerPayload") : null);
		}
		// One ConfirmNotifications covers the whole batch; for example, orders carrying ids a and
		// b send NOTIFY_IDS [a, b].
		if (!notifyIds.isEmpty())
			request(new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])));
	}
}
