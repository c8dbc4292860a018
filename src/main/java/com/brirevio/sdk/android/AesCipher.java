/*
 * Encrypts strings and decrypts byte ranges with AES in CBC mode with PKCS5 padding. The key is
 * derived from a passphrase and the IV is given by the caller. The constructor fixes the key, the
 * IV and one shared Cipher, and each encrypt or decrypt call re-initialises that Cipher, so the
 * two can be called in any order.
 */
package com.brirevio.sdk.android;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {
    private static final byte[] EMPTY_IV = new byte[16];

    // Protected
    protected SecretKeySpec keySpec;
    protected AlgorithmParameterSpec ivSpec;
    protected Cipher cipher;

    protected AesCipher(String key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(key.getBytes());

        byte[] md5 = new byte[16];
        // An MD5 digest is always 16 bytes, so the whole digest is copied and the result is a
        // 128-bit AES key; the passphrase bytes come from the platform default charset.
        System.arraycopy(md.digest(), 0, md5, 0, md5.length);

        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        keySpec = new SecretKeySpec(md5, "AES");
        // The iv length is not checked here; a length other than 16 makes cipher.init fail later,
        // and encrypt reports that as IOException.
        ivSpec = new IvParameterSpec(iv);
    }

    protected byte[] encrypt(String s) throws IOException {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(s.getBytes("UTF-8"));
        } catch (InvalidKeyException e) {
            throw new IOException();
        } catch (InvalidAlgorithmParameterException e) {
            throw new IOException();
        } catch (IllegalBlockSizeException e) {
            throw new IOException();
        } catch (BadPaddingException e) {
            throw new IOException();
        }
    }

    /**
     * data[start, start+size) must hold whole 16-byte blocks with valid padding; any key, IV,
     * block-size or padding failure propagates unwrapped.
     */
    protected byte[] decrypt(byte[] data, int start, int size) throws Exception {
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        return cipher.doFinal(data, start, size);
    }
}
