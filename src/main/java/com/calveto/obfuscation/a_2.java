/*
 * Encrypts each stored value with AES in CBC mode under a key stretched by PBKDF2 from the package
 * name joined to the device id, using the salt both for the key and for the IV. encode prefixes
 * the value with its key name and a newline, encrypts, and writes Base64 without line breaks.
 * decode reverses these steps and refuses any plaintext whose prefix names a different key.
 */
package com.calveto.obfuscation;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES codec whose key is derived from the salt, the package name and the device id. The stored
 * key name is encoded with each value, so a value decodes only under the key it was stored with.
 */
public final class a_2 implements ValueCodec {

    private final SecretKeySpec secret;
    private final IvParameterSpec iv;

    public a_2(byte[] salt, String packageName, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            // Arrays.copyOf pads a salt shorter than 16 bytes with zero bytes and cuts a longer
            // one, so the IV is always the 16 bytes AES needs.
            iv = new IvParameterSpec(Arrays.copyOf(salt, 16));
        } catch (GeneralSecurityException e) {
            // Construction fails with an unchecked exception when the platform lacks the key
            // factory or the key cannot be made.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new Cipher is made for every call, so encode and decode share no cipher state.
     */
    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, secret, iv);
        return cipher;
    }

    @Override
    public String encode(String value, String key) {
        try {
            // The key name travels inside the ciphertext, so a value copied to another key fails
            // the prefix check in decode.
            byte[] plain = (key + "\n" + value).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String decode(String value, String key) throws ValidationException {
        String plain;
        try {
            plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.DEFAULT)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad Base64, a wrong key and broken padding all surface as the same
            // ValidationException.
            throw new ValidationException(e.getMessage());
        }
        if (!plain.startsWith(key + "\n"))
            throw new ValidationException("Value not stored under " + key);
        // Drops the key name and its newline, which is key.length() + 1 characters.
        return plain.substring(key.length() + 1);
    }

}
