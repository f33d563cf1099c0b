package app.payment.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The password leaves the device only as its SHA-256 digest (lowercase hex), sealed with the
 * session key like a PIN, so the backend can keep the digest and check it in later sessions.
 */
public class PasswordHasher {
    /**
     * The 32-byte digest becomes 64 hex characters, sealed with n = 0. That is 12 + 64 + 16 = 92
     * bytes, or 124 Base64 characters.
     */
    public static String hash(byte[] key, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // & 0xff turns negative bytes into values from 0 to 255, so each byte becomes
                // exactly two hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return PasswordEncryptor.encrypt(key, hex.toString(), 0L);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 missing", e);
        }
    }
}
