package nl.taldalia.ane.inappbilling.services;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the store's signed data against the app's public key, and the nonces that the app sent.
 */
public class Security {
	private static final String TAG = Security.class.getName();

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Base64 of the X.509-encoded RSA public key that ActionScript hands to initBillingService. */
	public static String base64EncodedPublicKey;

	/** The nonces that the app sent and whose data has not come back yet. */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	/**
	 * Returns the orders of the signed data, or null when the signature does not verify with the
	 * public key or the nonce is not one that the app sent.
	 */
	public static JSONArray verifyPurchase(String signedData, String signature) {
		// A null signedData, or an empty signature or public key, rejects before any key is
		// decoded.
		if (signedData == null || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64EncodedPublicKey)) {
			Log.w(TAG, "data, signature or public key missing");
			return null;
		}
		try {
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64EncodedPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			// Verified over the exact UTF-8 bytes of signedData, before it is parsed.
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.w(TAG, "signature does not match data");
				return null;
			}
			JSONObject json = new JSONObject(signedData);
			// The nonce is consumed only after the signature verifies, so data signed with a wrong
			// key does not use it up. A missing nonce reads as 0.
			if (!sKnownNonces.remove(json.optLong("nonce"))) {
				Log.w(TAG, "nonce not found: " + json.optLong("nonce"));
				return null;
			}
			// A missing orders array throws JSONException, which the catch below turns into null.
			return json.getJSONArray("orders");
		} catch (Exception e) {
			Log.w(TAG, "signed data not verified", e);
			return null;
		}
	}
}
