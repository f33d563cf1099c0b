package app.net;

import android.content.Context;

/**
 * Keeps the sealed session tokens (ASCII bytes) between starts.
 */
public interface TokenStore {
    void save(Context context, byte[] data);

    /**
     * May return null or an empty array when nothing is stored. SessionCrypto.load treats both as
     * no tokens.
     */
    byte[] load(Context context);
}
