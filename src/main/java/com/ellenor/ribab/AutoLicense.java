/*
 * Checks an offline license token shaped as "AT1.payload.signature" against an installation id.
 * The base64url payload must hold JSON claims for version 1, sku "ribab", this installation and a
 * non-empty orderId. Its bytes must also carry a valid SHA-256 ECDSA signature under the embedded
 * key. toDer turns the raw 64-byte signature into the DER form that Signature expects, and any
 * malformed input or exception yields false.
 */
package com.ellenor.ribab;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.json.JSONObject;

/** Verifies signed license tokens offline. */
public final class AutoLicense {
    /**
     * X.509-encoded EC public key, decoded again on each verify call.
     */
    private static final String PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEAenmtrAWGno1RfywMdsW5PQ2eFRwZ6sSnMvQL0w1lJcr/GBDDqZLfVi+9lkNfqEnYgDXwiw/ew5kZT6iHZ80XA==";

    private AutoLicense() {}

    public static boolean verify(String license, String installationId) {
        if (license == null || installationId == null) {
            return false;
        }
        try {
            // Limit -1 keeps trailing empty parts, so "AT1.x." still splits into three and is then
            // rejected by the signature length check.
            String[] parts = license.trim().split("\\.", -1);
            if (parts.length != 3 || !"AT1".equals(parts[0])) {
                return false;
            }
            int flags = Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING;
            byte[] payload = Base64.decode(parts[1], flags);
            byte[] signature = Base64.decode(parts[2], flags);
            // A 64-byte signature is r and s as two 32-byte big-endian halves.
            if (payload.length == 0 || payload.length > 2048 || signature.length != 64) {
                return false;
            }
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // optInt and optString return 0 and an empty string for absent claims, so missing
            // claims fail these checks.
            if (claims.optInt("v") != 1 || !"ribab".equals(claims.optString("sku"))) {
                return false;
            }
            if (!installationId.equals(claims.optString("installId"))) {
                return false;
            }
            if (claims.optString("orderId").isEmpty()) {
                return false;
            }

            byte[] publicKeyDer = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyDer));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            // The signature covers the decoded payload bytes, not the base64 text.
            verifier.update(payload);
            return verifier.verify(toDer(signature));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static byte[] toDer(byte[] rawSignature) {
        // Sign flag 1 keeps each half non-negative, and toByteArray adds a leading zero when the
        // top bit is set. For example, if r starts with 0x80 it becomes 33 bytes, so with a
        // 32-byte s the array is 71 bytes.
        byte[] r = new BigInteger(1, Arrays.copyOfRange(rawSignature, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(rawSignature, 32, 64)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        int index = 0;
        der[index++] = 0x30;
        // At most 4+33+33 = 70, under 128, so every length fits the single-byte short form.
        der[index++] = (byte) (4 + r.length + s.length);
        der[index++] = 0x02;
        der[index++] = (byte) r.length;
        System.arraycopy(r, 0, der, index, r.length);
        index += r.length;
        der[index++] = 0x02;
        der[index++] = (byte) s.length;
        System.arraycopy(s, 0, der, index, s.length);
        return der;
    }
}
