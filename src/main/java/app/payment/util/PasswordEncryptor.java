package app.payment.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals a secret with the session key the backend issued (SessionResponse.data), so that only the
 * backend can open it: AES/GCM/NoPadding, a random 12-byte IV, a 128-bit tag, the 8 bytes of n
 * (big-endian) as associated data. The result is Base64 (no line breaks) of IV followed by the
 * ciphertext.
 */
public class PasswordEncryptor {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * key must be 16, 24 or 32 bytes. Any other length throws InvalidKeyException, which is
     * rethrown as IllegalStateException.
     */
    public static String encrypt(byte[] key, String secret, long n) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for every call, so the same key never repeats an IV.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            // The 8 big-endian bytes of n are authenticated. For n = 1 they are 00 00 00 00 00 00
            // 00 01. Opening with any other n fails the tag check.
            cipher.updateAAD(ByteBuffer.allocate(8).putLong(n).array());
            // Output size is 12 + the UTF-8 length + 16. A 4-digit PIN gives 32 bytes, which is 44
            // Base64 characters.
            byte[] sealed = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot seal the secret", e);
        }
    }
}
