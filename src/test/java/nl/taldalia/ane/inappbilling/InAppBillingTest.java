/*
 * Drives the in-app billing extension end to end through AirHost, with MarketBillingService as the
 * store, which answers unpaid until takePayment gives it the private half of keys. Each test
 * starts from two fresh RSA key pairs and a newly loaded inappbilling context. init hands over the
 * public half of keys, so only data signed with keys verifies, while otherKeys gives signatures
 * that must be refused. Events are checked in order as "code level" strings.
 */
package nl.taldalia.ane.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;

import nl.taldalia.ane.AirHost;
import nl.taldalia.ane.inappbilling.services.Security;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
	private final AirHost host = new AirHost();
	private KeyPair keys;
	private KeyPair otherKeys;

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		otherKeys = generator.generateKeyPair();
		host.load("inappbilling", null);
	}

	private void init() throws Exception {
		// Base64 of the X.509 encoding, the form Security decodes into an RSA public key.
		host.call("initBillingService", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
	}

	private JSONObject lastData(String code) throws Exception {
		// Takes the newest event, checks its code, and parses what follows the separating space as
		// JSON.
		String event = host.events.get(host.events.size() - 1);
		assertTrue(event, event.startsWith(code + " "));
		return new JSONObject(event.substring(code.length() + 1));
	}

	@Test
	public void initReportsServiceReady() throws Exception {
		init();
		// The level is empty, so the event string ends in a space.
		assertEquals(List.of("serviceReady "), host.events);
	}

	@Test
	public void purchaseIsCanceledUnpaidAndSucceedsPaid() throws Exception {
		init();
		host.call("purchaseItem", "sword", "p1");
		// Without takePayment the store answers RESULT_USER_CANCELED, giving purchaseUserCancel
		// with only the product id, yet its buy page intent is still started.
		assertEquals("purchaseUserCancel {\"productID\":\"sword\"}", host.events.get(1));
		assertEquals("com.android.vending.billing.BUY_PAGE", host.startedActivities.get(0).getAction());

		host.store.takePayment(keys.getPrivate());
		host.call("purchaseItem", "shield", "p2");
		// Three events: serviceReady, the earlier cancel, then the success reported from the
		// signed order.
		assertEquals(3, host.events.size());
		JSONObject data = lastData("purchaseSuccess");
		assertEquals("shield", data.getString("productID"));
		assertEquals("p2", data.getString("payload"));
		assertEquals("PURCHASED", data.getString("purchaseState"));
	}

	@Test
	public void restoreReportsTheOwnedOrders() throws Exception {
		init();
		host.call("restoreManagedTransactions");
		// With nothing owned, the store sends no PURCHASE_STATE_CHANGED, so success comes with no
		// order events.
		assertEquals(List.of("serviceReady ", "transactionsRestoreSuccess "), host.events);

		host.store.takePayment(keys.getPrivate());
		// The word null becomes an ActionScript null, so no payload is sent.
		host.call("purchaseItem", "sword", "null");
		host.call("restoreManagedTransactions");
		// Events so far: serviceReady, the first restore, purchaseSuccess from the buy, this
		// restore, then the restored order as purchaseSuccess, five in all.
		assertEquals("transactionsRestoreSuccess ", host.events.get(3));
		assertEquals("sword", lastData("purchaseSuccess").getString("productID"));
		assertEquals(5, host.events.size());
	}

	@Test
	public void storeUnavailableAndMissingArgument() throws Exception {
		// With no argument, the function only logs Argument error. and dispatches nothing.
		host.call("initBillingService");
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Argument error.")));
		assertTrue(host.events.isEmpty());

		// From here binding fails, so every request ends with RESULT_SERVICE_UNAVAILABLE.
		shadowOf(host.application).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		init();
		host.call("purchaseItem", "sword", "p1");
		host.call("restoreManagedTransactions");
		assertEquals(List.of("servicNotSupported ", "purchaseFail {\"productID\":\"sword\"}", "transactionsRestoreFail "), host.events);
	}

	/**
	 * Signs as the store does, SHA1withRSA over the UTF-8 bytes, and broadcasts the data directly
	 * without the store; runAndroid then delivers it.
	 */
	private void sendPurchaseStateChanged(String signedData, PrivateKey key) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(signedData.getBytes("UTF-8"));
		host.application.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
				.putExtra(Consts.INAPP_SIGNED_DATA, signedData)
				.putExtra(Consts.INAPP_SIGNATURE, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
		host.runAndroid();
	}

	@Test
	public void onlyVerifiedOrdersAreReported() throws Exception {
		init();
		JSONArray orders = new JSONArray()
				.put(new JSONObject().put("productId", "sword").put("orderId", "1").put("purchaseState", 1))
				.put(new JSONObject().put("productId", "shield").put("orderId", "2").put("purchaseState", 2));
		// Taking the nonce from Security.generateNonce makes it one the app knows, as if the app
		// had sent a request.
		String signedData = new JSONObject().put("nonce", Security.generateNonce()).put("orders", orders).toString();

		sendPurchaseStateChanged(signedData, otherKeys.getPrivate());
		// Signed with the wrong key, so verification fails and only serviceReady remains.
		assertEquals(1, host.events.size());

		sendPurchaseStateChanged(signedData, keys.getPrivate());
		// With the right key both orders are reported: purchaseState 1 gives purchaseCancel and 2
		// gives purchaseRefund.
		assertEquals(3, host.events.size());
		assertTrue(host.events.get(1).startsWith("purchaseCancel {"));
		assertEquals("shield", lastData("purchaseRefund").getString("productID"));

		// The nonce is used up: the same data again is dropped.
		sendPurchaseStateChanged(signedData, keys.getPrivate());
		assertEquals(3, host.events.size());
	}
}
