/*
 * Keeps the login token, username and expiry in a private SharedPreferences file, with the token
 * encrypted by an AES-GCM key held in the Android Keystore. save encrypts the token and turns
 * either a lifetime in seconds or a server timestamp into one epoch-millisecond expiry. token
 * reads the token back through an in-memory cache, decrypts it, or moves an older plaintext entry
 * into encrypted form. hasSession adds the expiry check on top of token. Any failure to decrypt or
 * store wipes the whole session.
 */
package com.melvorio.qdapp.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores the authenticated session token with Android Keystore encryption.
 * token 使用 AES/GCM + Keystore 加密保存；老版本明文 token 会在首次读取时迁移。
 */
public final class SessionManager {
    private static final String PREF = "qd_app_session";
    private static final String K_TOKEN = "token";
    private static final String K_TOKEN_CIPHER = "token_ciphertext";
    private static final String K_TOKEN_IV = "token_iv";
    private static final String K_USERNAME = "username";
    private static final String K_EXPIRES_AT = "expires_at";
    private static final String K_EXPIRES_EPOCH_MS = "expires_epoch_ms";
    private static final String KEY_ALIAS = "qd_app_session_token_key";
    private final SharedPreferences prefs;
    /**
     * In-memory copy of the decrypted token that saves a Keystore round trip on each read. It is
     * volatile so a value written on one thread is visible to readers on others, and clear()
     * resets it.
     */
    private volatile String cachedToken;

    public SessionManager(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public void save(String token, String username, String expiresAt, long expiresInSeconds) {
        // A null or empty token is handled as a logout.
        if (token == null || token.isEmpty()) { clear(); return; }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // AES-GCM 需要每次加密独立 IV；IV 不需要保密，但必须和密文一起保存。
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            // 无论 expires_in 还是 expires_at，都统一换算成毫秒时间戳保存，便于直接与当前时间比较。
            long expiresEpochMs = expiresInSeconds > 0 ? System.currentTimeMillis() + expiresInSeconds * 1000L : parseServerExpiry(expiresAt);
            prefs.edit()
                .remove(K_TOKEN)
                .putString(K_TOKEN_CIPHER, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString(K_TOKEN_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString(K_USERNAME, username)
                .putString(K_EXPIRES_AT, expiresAt)
                .putLong(K_EXPIRES_EPOCH_MS, expiresEpochMs)
                .apply();
            cachedToken = token;
        } catch (Exception e) {
            // Keystore 异常时宁可清理会话，也不能把 token 明文落盘。
            clear();
        }
    }

    public void clear() {
        cachedToken = null;
        // This wipes the whole preference file, including username and expiry, not just the token.
        prefs.edit().clear().apply();
    }

    /**
     * 读取 encrypted token；Keystore key 被移除、IV 损坏等情况会清空本地会话并返回 null。
     */
    public String token() {
        String memoryToken = cachedToken;
        // A cached token returns at once, without touching the Keystore or preferences.
        if (memoryToken != null && !memoryToken.isEmpty()) return memoryToken;
        String ciphertext = prefs.getString(K_TOKEN_CIPHER, "");
        String iv = prefs.getString(K_TOKEN_IV, "");
        if (!ciphertext.isEmpty() && !iv.isEmpty()) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
                // Without the key the stored ciphertext can never be decrypted, so the session is
                // dropped.
                if (key == null) { clear(); return null; }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length and the stored IV must match what save used, or doFinal
                // throws and the session is cleared.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
                String raw = new String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), StandardCharsets.UTF_8);
                cachedToken = raw;
                return raw;
            } catch (Exception e) { clear(); return null; }
        }
        // 老版本可能明文保存 token；读到后立即换成 encrypted 存储。
        String legacy = prefs.getString(K_TOKEN, null);
        // Migration calls save with 0 seconds, so the expiry comes from the stored expiresAt, and
        // the recursive call then returns the cached token. If save fails it clears everything, so
        // the recursive call finds neither ciphertext nor legacy token and returns null instead of
        // looping.
        if (legacy != null && !legacy.isEmpty()) { save(legacy, username(), expiresAt(), 0); return token(); }
        return null;
    }

    public String username() { return prefs.getString(K_USERNAME, null); }
    public String expiresAt() { return prefs.getString(K_EXPIRES_AT, null); }

    /** 有 token 且未过期时返回 true；已过期或没有可用的过期时间时清空会话并返回 false。 */
    public boolean hasSession() {
        String token = token();
        if (token == null || token.isEmpty()) return false;
        // A missing value reads as 0. The fallback parses expiresAt and saves the result, so later
        // calls skip parsing.
        long expiresEpochMs = prefs.getLong(K_EXPIRES_EPOCH_MS, 0);
        if (expiresEpochMs <= 0) {
            if (expiresAt() != null) {
                expiresEpochMs = parseServerExpiry(expiresAt());
                if (expiresEpochMs > 0) prefs.edit().putLong(K_EXPIRES_EPOCH_MS, expiresEpochMs).apply();
            }
        }
        // An expiry equal to now already counts as expired, and an expiry still 0 after the
        // fallback always clears the session.
        if (expiresEpochMs <= System.currentTimeMillis()) {
            clear();
            return false;
        }
        return true;
    }

    /** 本地是否保存过登录态（加密或老版本明文 token）。 */
    public boolean hasStoredSession() {
        // This only checks that an entry exists; it does not check that it decrypts or is still
        // unexpired.
        return !prefs.getString(K_TOKEN_CIPHER, "").isEmpty() || !prefs.getString(K_TOKEN, "").isEmpty();
    }

    private long parseServerExpiry(String expiresAt) {
        if (expiresAt == null || expiresAt.isEmpty()) return 0;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as a 13th month instead of rolling
        // them into the next year.
        f.setLenient(false);
        // 服务端 expires_at 是字符串但没带时区；按东八区解析。
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // Any failure yields 0, which callers treat as having no usable expiry.
        try { return f.parse(expiresAt).getTime(); } catch (ParseException | NullPointerException ignored) { return 0; }
    }

    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey existing = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        // Reusing the existing key keeps earlier ciphertexts decryptable. A new key is made only
        // when the alias is missing.
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM mode with no padding matches the "AES/GCM/NoPadding" transformation used in save and
        // token.
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }
}
