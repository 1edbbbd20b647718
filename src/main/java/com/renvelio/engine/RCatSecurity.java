/*
 * Issues random nonces and turns the market's signed JSON into VerifiedPurchase records.
 * generateNonce must run before the request whose response is checked, because verifyPurchase
 * accepts a response only if its nonce is in the known set, and it removes that nonce. Each nonce
 * is therefore good for one response. Any parse error yields null rather than a partial list.
 */
package com.renvelio.engine;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verifies the market's signed purchase data, as RCatIAPHelperGooglePlay.VERIFICATION_TYPE says,
 * and only for a nonce given out here.
 */
public class RCatSecurity {
	private static final String TAG = "RCatSecurity";

	// The game's Play public key (base64). It is the game maker's and is not part of these sources;
	// without it no signature verifies.
	private static final String BASE64_PUBLIC_KEY = "";

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Shared by generateNonce and verifyPurchase, which are both synchronized on the class, so the
	 * set is never used by two threads at once.
	 */
	private static HashSet<Long> sKnownNonces = new HashSet<Long>();
	private static String sServerUrl;

	public static class VerifiedPurchase {
		public RCatIAPConsts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
	}

	public static void setServerUrl(String url) {
		sServerUrl = url;
	}

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	/**
	 * The orders of the signed data, or null when it does not verify or its nonce was not given
	 * out here.
	 */
	public static synchronized ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null)
			return null;
		if (RCatIAPHelperGooglePlay.VERIFICATION_TYPE == RCatIAPHelperGooglePlay.VerificationType.INNER_VERIFICATION
				&& !verify(signedData, signature)) {
			Log.w(TAG, "signature does not match data.");
			return null;
		}

		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject jObject = new JSONObject(signedData);
			// remove returns false when the nonce was never issued here or was already consumed,
			// so a repeated response is refused.
			if (!sKnownNonces.remove(jObject.optLong("nonce"))) {
				Log.w(TAG, "Nonce not found");
				return null;
			}
			JSONArray jTransactionsArray = jObject.optJSONArray("orders");
			// A missing orders array gives an empty list, not null, so a caller can tell a
			// verified response without orders from a rejected one.
			for (int i = 0; jTransactionsArray != null && i < jTransactionsArray.length(); i++) {
				JSONObject jElement = jTransactionsArray.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				purchase.purchaseState = RCatIAPConsts.PurchaseState.valueOf(jElement.getInt("purchaseState"));
				purchase.productId = jElement.getString("productId");
				purchase.purchaseTime = jElement.getLong("purchaseTime");
				// orderId falls back to an empty string, and notificationId and developerPayload
				// to null. purchaseState, productId and purchaseTime are required; a missing one
				// throws, which rejects the whole response.
				purchase.orderId = jElement.optString("orderId", "");
				purchase.notificationId = jElement.has("notificationId") ? jElement.getString("notificationId") : null;
				purchase.developerPayload = jElement.optString("developerPayload", null);
				purchases.add(purchase);
			}
		} catch (Exception e) {
			Log.e(TAG, "JSON exception: ", e);
			return null;
		}
		return purchases;
	}

	private static boolean verify(String signedData, String signature) {
		if (TextUtils.isEmpty(BASE64_PUBLIC_KEY) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "no public key or no signature");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any exception while building the key or checking the signature is logged, and the
			// method falls through to false.
			Log.e(TAG, "Signature verification failed", e);
		}
		return false;
	}
}
