/*
 * Keeps text values in one private preferences file. Each value is stored as the Base64 of a
 * random 12-byte IV followed by the AES-GCM ciphertext and tag. The 256-bit AES key is kept
 * Base64-encoded in a second private preferences file, and the first encrypt or decrypt that finds
 * no key creates one. Every public method is synchronized on the class, so two threads cannot each
 * generate and store their own key. A stored value that cannot be decrypted is read back as the
 * caller's default rather than raising an error.
 */
package secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted key/value text store on the device. Values are sealed with AES-GCM under a key the
 * app generates on first use and keeps in its own private preferences.
 */
public class SecureStorage {

    private static final String STORE_FILE = "secure_storage";
    private static final String KEY_FILE = "secure_storage_key";
    private static final String KEY_NAME = "key";
    private static final int IV_LENGTH = 12;

    /**
     * A null value deletes the entry instead of encrypting it, so a later getString returns its
     * default.
     */
    public static synchronized void putString(String key, String value, Context context) {
        SharedPreferences store = context.getSharedPreferences(STORE_FILE, Context.MODE_PRIVATE);
        if (value == null) {
            store.edit().remove(key).apply();
            return;
        }
        store.edit().putString(key, encrypt(value, context)).apply();
    }

    public static synchronized String getString(String key, Context context, String defaultValue) {
        SharedPreferences store = context.getSharedPreferences(STORE_FILE, Context.MODE_PRIVATE);
        String sealed = store.getString(key, null);
        if (sealed == null) return defaultValue;
        // decrypt returns null on any failure, which becomes defaultValue here just as a missing
        // entry does.
        String value = decrypt(sealed, context);
        return value != null ? value : defaultValue;
    }

    public static synchronized void remove(String key, Context context) {
        context.getSharedPreferences(STORE_FILE, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    private static SecretKey key(Context context) throws GeneralSecurityException {
        SharedPreferences keys = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
        String stored = keys.getString(KEY_NAME, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey secretKey = generator.generateKey();
        // commit writes synchronously, so the key is on disk before putString hands the value
        // sealed under it to the asynchronous apply.
        keys.edit().putString(KEY_NAME, Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP)).commit();
        return secretKey;
    }

    private static String encrypt(String value, Context context) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call, because GCM must not reuse an IV under the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Output layout is bytes 0-11 for the IV, then the ciphertext with its 16-byte tag
            // appended. A 5-byte UTF-8 value gives 12 + 5 + 16 = 33 bytes before Base64.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Wrapped in an unchecked exception, so putString propagates it and stores nothing.
            throw new IllegalStateException("Cannot encrypt value", e);
        }
    }

    /** Null when the stored text cannot be opened (e.g. sealed under a lost key). */
    private static String decrypt(String sealed, Context context) {
        try {
            byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read back from the first IV_LENGTH bytes and only the rest is decrypted. A
            // wrong key, a bad tag or malformed Base64 all end in the catch.
            cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
