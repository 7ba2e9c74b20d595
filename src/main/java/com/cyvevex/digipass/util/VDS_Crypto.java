/*
 * Provides the two primitives that the PIN code builds on: an iterated SHA-256 that derives
 * fixed-length keys from text, and two-key triple DES that encrypts or decrypts blocks under such
 * keys. Both turn the checked GeneralSecurityException into an IllegalStateException.
 */
package com.cyvevex.digipass.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VDS_Crypto {

    /** SHA-256 of the text, hashed again until {@code rounds} in all; the first {@code length} bytes. */
    public static byte[] VDS_bHash(String text, int rounds, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            // The first digest is round one, so rounds 4 gives four SHA-256 passes, and rounds 0
            // or 1 gives one.
            for (int i = 1; i < rounds; i++) {
                hash = digest.digest(hash);
            }
            return Arrays.copyOf(hash, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Two-key triple DES (K1 K2 K1), no padding, ECB when iv is null; mode 9 encrypts, 8 decrypts. */
    public static byte[] vdsDESCipher(byte mode, byte[] key, byte[] data, byte[] iv) {
        try {
            byte[] key24 = Arrays.copyOf(key, 24);
            // copyOf zero-pads the key to 24 bytes, and copying its first 8 bytes to 16..23 makes
            // the third DES key equal the first.
            System.arraycopy(key, 0, key24, 16, 8);
            SecretKeySpec keySpec = new SecretKeySpec(key24, "DESede");
            // Any mode other than 9 decrypts.
            int cipherMode = (mode == 9) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            Cipher cipher = Cipher.getInstance((iv == null) ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
            if (iv == null) {
                cipher.init(cipherMode, keySpec);
            } else {
                cipher.init(cipherMode, keySpec, new IvParameterSpec(iv));
            }
            // With NoPadding the data must be a multiple of 8 bytes; otherwise doFinal fails and
            // the failure is rethrown.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
