/*
 * Keeps a device key pair and an encrypted session token in Android Keystore and private
 * preferences. The constructor creates a P-256 signing key and an AES-GCM key, each only if its
 * alias is absent. publicKey and id expose the public key and its SHA-256 fingerprint, and sign
 * makes ECDSA signatures with the private key. save encrypts the token and stores it with the
 * email. token decrypts it and erases both entries if that fails.
 */
package com.branono.codex;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

final class DeviceIdentity {
    private static final String EC = "branono-device-v1";
    private static final String AES = "branono-session-v1";
    private final KeyStore store;
    private final SharedPreferences prefs;

    DeviceIdentity(Context context) throws Exception {
        store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Keys are created only when missing, so the same pair persists across instances and app
        // restarts and id stays stable.
        if (!store.containsAlias(EC)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(EC,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        if (!store.containsAlias(AES)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(AES,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        prefs = context.getSharedPreferences("branono-private", Context.MODE_PRIVATE);
    }

    /**
     * Each byte becomes two lowercase hex digits, and & 255 maps negative bytes into 0..255, so -1
     * becomes "ff".
     */
    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte item : data) out.append(String.format("%02x", item & 255));
        return out.toString();
    }

    static String hash(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    String publicKey() throws Exception {
        return Base64.encodeToString(store.getCertificate(EC).getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * The id is the 64-character hex SHA-256 of the encoded public key, so it changes only if the
     * key pair is recreated.
     */
    String id() throws Exception {
        return hash(store.getCertificate(EC).getPublicKey().getEncoded());
    }

    String sign(String message) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // Keystore keys take no password, hence the null.
        signature.initSign((PrivateKey) store.getKey(EC, null));
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    synchronized String token() {
        try {
            String stored = prefs.getString("session", "");
            // No stored session yields an empty string rather than an exception.
            if (stored.isEmpty()) return "";
            byte[] combined = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, store.getKey(AES, null),
                    new GCMParameterSpec(128, combined, 0, 12));
            return new String(cipher.doFinal(combined, 12, combined.length - 12), StandardCharsets.UTF_8);
        } catch (Exception error) {
            // Any decode, key or authentication failure wipes the session and email, so callers
            // see a signed-out state instead of an error.
            forget();
            return "";
        }
    }

    synchronized void save(String sessionToken, String email) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the keystore generates a fresh random one, which getIV returns
        // below.
        cipher.init(Cipher.ENCRYPT_MODE, store.getKey(AES, null));
        byte[] encrypted = cipher.doFinal(sessionToken.getBytes(StandardCharsets.UTF_8));
        // Stored layout: 12-byte IV followed by the ciphertext.
        byte[] combined = new byte[encrypted.length + 12];
        System.arraycopy(cipher.getIV(), 0, combined, 0, 12);
        System.arraycopy(encrypted, 0, combined, 12, encrypted.length);
        // commit writes synchronously, so the token and email are on disk when save returns.
        prefs.edit().putString("session", Base64.encodeToString(combined, Base64.NO_WRAP)).putString("email", email).commit();
    }

    String email() {
        // Returns an empty string before any save and after forget.
        return prefs.getString("email", "");
    }

    synchronized void forget() {
        prefs.edit().remove("session").remove("email").commit();
    }
}
