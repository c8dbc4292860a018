/*
 * verifyPurchase rebuilds the public key from its Base64 text and runs the signature check over
 * the signed text's bytes. Every failure becomes false with a log line instead of an exception:
 * missing input, an undecodable key, bad Base64 or a signature that does not match.
 */
package com.drasano.iabutil;

import android.text.TextUtils;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/**
 * Checks a purchase's signature against the app's public key (RSA with SHA-1, the key as
 * Base64 of its X.509 form). With debug set, a purchase of Google's reserved test products
 * (ids starting "android.test.") passes without one, since the service does not sign those.
 */
public class Security {
	private static final String TAG = "IABUtil/Security";
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * One static switch shared by every caller. While it is true, the reserved-test shortcut runs
	 * before any input is checked, so such a purchase passes even with an empty key or signature.
	 */
	public static boolean debug = false;

	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (debug && isReservedTestPurchase(signedData)) {
			return true;
		}
		// TextUtils.isEmpty treats null and "" alike, so any absent piece fails here before a key
		// is built.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			// The bytes come from the platform's default charset, so they match the signed bytes
			// only if that encoding reproduces them.
			sig.update(signedData.getBytes());
			if (sig.verify(Base64.decode(signature))) {
				return true;
			}
			Log.e(TAG, "Signature verification failed.");
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
		}
		return false;
	}

	static boolean isReservedTestPurchase(String signedData) {
		try {
			// Unparsable JSON gives false through the catch. A missing productId reads as "",
			// which lacks the prefix, so that also gives false.
			return new JSONObject(signedData).optString("productId").startsWith("android.test.");
		} catch (Exception e) {
			return false;
		}
	}
}
