package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.net.TokenStore;

/**
 * Session state of the payment client: the ids and key of the current backend session, and the
 * device's token and id, which are kept sealed (AES/GCM under a local storage key) in a TokenStore.
 * The storage key is recorded in the app's preferences: the keyed constructor records the key it
 * is given, the other one uses the recorded key, or records a new random one.
 */
public class SessionCrypto {
    private static final String PREFS = "session_crypto";
    private static final String PREF_STORAGE_KEY = "storage_key";
    /**
     * GCM uses a 12-byte IV. The stored blob is the IV followed by the ciphertext and its 16-byte
     * tag (TAG_BITS 128).
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The token and device id kept between starts. */
    public static class Tokens {
        public String token = "";
        public String deviceId = "";
    }

    public long userId;
    public long sessionId;
    public byte[] cryptoKey;
    public final Tokens tokenStore = new Tokens();

    private final Context context;
    private final byte[] storageKey;

    /**
     * Uses the recorded key, or records a new random 16-byte one. commit() writes synchronously,
     * so the key is on disk before any token is sealed under it.
     */
    public SessionCrypto(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String recorded = prefs.getString(PREF_STORAGE_KEY, null);
        byte[] key;
        if (recorded != null) {
            key = Base64.decode(recorded, Base64.NO_WRAP);
        } else {
            key = new byte[16];
            RANDOM.nextBytes(key);
            prefs.edit().putString(PREF_STORAGE_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        }
        // The recorded key is never the cipher key itself. deriveKey turns a key of any length
        // into a valid 16-byte AES key.
        this.storageKey = deriveKey(key);
    }

    /**
     * Overwrites the recorded key. Tokens sealed under the previous key then fail their tag check,
     * and load yields "" for both.
     */
    public SessionCrypto(Context context, byte[] key) {
        this.context = context;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_STORAGE_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        this.storageKey = deriveKey(key);
    }

    /** Reads the token and device id; both are "" when nothing readable is stored. */
    public void load(TokenStore store) {
        // Reset first, so every early return or caught failure leaves both fields "" instead of
        // earlier values.
        tokenStore.token = "";
        tokenStore.deviceId = "";
        byte[] stored = store.load(context);
        if (stored == null || stored.length == 0) {
            return;
        }
        try {
            // A wrong key or altered data fails the GCM tag check, which is a
            // GeneralSecurityException. Input shorter than 12 bytes makes GCMParameterSpec throw
            // IllegalArgumentException. Bad Base64 does the same. All three are caught below.
            byte[] raw = Base64.decode(new String(stored, StandardCharsets.US_ASCII), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(storageKey, "AES"),
                    new GCMParameterSpec(TAG_BITS, raw, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            String token = in.readUTF();
            String deviceId = in.readUTF();
            // Assigned only after both strings are read, so a truncated plaintext never sets the
            // token alone.
            tokenStore.token = token;
            tokenStore.deviceId = deviceId;
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /** Seals the token and device id into the store as ASCII text. */
    public void save(TokenStore store) {
        try {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(plain);
            // writeUTF writes a 2-byte length followed by modified UTF-8. A value over 65535
            // encoded bytes throws UTFDataFormatException, which ends in IllegalStateException.
            out.writeUTF(tokenStore.token == null ? "" : tokenStore.token);
            out.writeUTF(tokenStore.deviceId == null ? "" : tokenStore.deviceId);
            out.flush();

            // A fresh IV on every save. GCM must never reuse an IV under the same key.
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(storageKey, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.toByteArray());
            byte[] raw = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, raw, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, raw, IV_LENGTH, sealed.length);
            store.save(context, Base64.encodeToString(raw, Base64.NO_WRAP).getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot seal the session tokens", e);
        }
    }

    /** Makes a new device id, keeps it with the token and returns it. */
    public String generateKey(TokenStore store) {
        // Only the device id is replaced. The current token is kept and saved with it at once.
        tokenStore.deviceId = UUID.randomUUID().toString();
        save(store);
        return tokenStore.deviceId;
    }

    private static byte[] deriveKey(byte[] key) {
        try {
            // The first 16 bytes of the SHA-256 digest make an AES-128 key.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 missing", e);
        }
    }
}
