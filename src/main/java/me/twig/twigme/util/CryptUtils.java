/*
 * Turns a string into Base64 of a fresh random 16-byte IV followed by its AES/CBC/PKCS5 cipher
 * text, and reverses that. Both directions rebuild the key through key() on every call, so nothing
 * is held between calls.
 */
package me.twig.twigme.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values that StoredData keeps in SharedPreferences (AES/CBC, a random IV stored in
 * front of the cipher text, Base64). decrypt(encrypt(s)) gives s back; null stays null.
 */
public class CryptUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * The key is the first 16 bytes of a SHA-256 digest of a fixed string, giving AES-128; the
     * same bytes come out on every call, which lets decrypt read what encrypt wrote.
     */
    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("me.twig.twigme.StoredData".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on each call makes two encryptions of the same value differ.
            new java.security.SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Encryption failures surface as an unchecked exception rather than as null, unlike
            // decrypt.
            throw new IllegalStateException(e);
        }
    }

    /** Returns null for null or for text that is not a value of encrypt. */
    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            // Input no longer than the IV cannot hold a cipher block (for example 16 decoded
            // bytes), so it returns null before any decryption is tried.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
