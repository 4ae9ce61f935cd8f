/*
 * Loads one persistent random seed or creates it on first use. The AndroidKeyStore key and the
 * preference entries "seed" and "iv" must stay in step: the key is made only when no seed exists,
 * and a seed is only ever read back with that same key. Every later call decrypts and returns the
 * identical Base64 value.
 */
package org.garlanix.kotlin;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps a random 32-byte seed in shared preferences, encrypted with an
 * AES-GCM key held in the AndroidKeyStore, and returns it Base64-encoded.
 */
public final class ForwirohIdentity {
    private static final String ALIAS = "pmai.forwiroh.identity";
    private static final String PREFS = "pmai.forwiroh.identity";

    /**
     * Synchronized so that two first-time callers in one process cannot each generate and commit a
     * different seed.
     */
    public static synchronized String load(Context context) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String encodedSeed = preferences.getString("seed", null);
        // A stored seed without its key cannot be decrypted, so the method throws instead of
        // quietly replacing the identity with a new one.
        if (!keyStore.containsAlias(ALIAS)) {
            if (encodedSeed != null) {
                throw new IllegalStateException("Forwiroh identity key is unavailable");
            }
            KeyGenerator generator =
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] seed;
        if (encodedSeed != null) {
            byte[] iv = Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP);
            // The 128-bit GCM tag makes doFinal throw if the stored ciphertext or IV was altered.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            seed = cipher.doFinal(Base64.decode(encodedSeed, Base64.NO_WRAP));
            // A correct decryption of what this method wrote is always 32 bytes.
            if (seed.length != 32) {
                throw new IllegalStateException("Invalid Forwiroh identity");
            }
        } else {
            seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            // No IV is given, so the cipher picks one, which getIV reads back below and which is
            // stored for decryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(seed);
            SharedPreferences.Editor editor = preferences.edit()
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("seed", Base64.encodeToString(encrypted, Base64.NO_WRAP));
            // commit is synchronous and returns false on failure; throwing avoids handing out a
            // seed that would differ on the next call.
            if (!editor.commit()) {
                throw new IllegalStateException("Cannot save Forwiroh identity");
            }
        }
        // The 32 bytes encode to 44 characters with no line breaks.
        return Base64.encodeToString(seed, Base64.NO_WRAP);
    }
}
