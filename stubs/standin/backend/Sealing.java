// Part of the stand-in for the app's payment backend: opens what the app seals with the session key it
// issued (PIN, password digests: AES/GCM, 12-byte IV first, AAD = 8 zero bytes, Base64) and makes the
// password digest (lowercase hex SHA-256) it keeps as the verifier.
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Sealing {
    private Sealing() {
    }

    /** The secret sealed in text with key, or null when it does not open (wrong key, tampered, not Base64). */
    static String open(byte[] key, String text) {
        if (key == null || text == null || text.isEmpty()) {
            return null;
        }
        try {
            byte[] raw = Base64.getDecoder().decode(text);
            if (raw.length <= 12) {
                return null;
            }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, raw, 0, 12));
            c.updateAAD(new byte[8]);
            return new String(c.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The password digest sealed in text, or null. */
    static byte[] openDigest(byte[] key, String text) {
        String hex = open(key, text);
        return hex != null && hex.matches("[0-9a-f]{64}") ? hex.getBytes(StandardCharsets.US_ASCII) : null;
    }

    static byte[] digest(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().getBytes(StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
