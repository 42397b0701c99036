/*
 * Encrypts and decrypts text with AES/CBC, using a key from deriveKey and an IV carried inside
 * each message. A caller derives the key from QR_KEY and QR_SALT, then passes it to encrypt or
 * decrypt. The string encrypt returns is exactly the input decrypt expects.
 */
package com.dralario.pwdcheck.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the encrypted QR payload: a 128-bit key derived with PBKDF2 from a password and salt,
 * and text encrypted with a random IV that is sent in front of the cipher text.
 */
public class CipherUtil {
    /** Password and salt of the app's own encrypted WiFi QR code, for writing and reading it. */
    public static final String QR_KEY = "YOUR_KEY";
    public static final String QR_SALT = "uJBkczcvLOrAeMdpk+AK3A";

    /**
     * PBKDF2 with HMAC-SHA1, 1000 iterations and a 128-bit output gives a 16-byte AES-128 key. The
     * same password and salt always give the same key, which is what lets decrypt read what
     * encrypt wrote.
     */
    public static SecretKeySpec deriveKey(String password, String base64Salt) throws Exception {
        byte[] salt = Base64.decode(base64Salt, Base64.DEFAULT);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Returns Base64 of IV followed by the AES/CBC cipher text of the UTF-8 text.
     */
    public static String encrypt(SecretKeySpec key, String text) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV for each call makes the same text encrypt differently every time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The output is 16 bytes of IV, then the cipher text padded up to a multiple of 16. For
        // example, 20 bytes of text pad to 32, giving 48 bytes and 64 Base64 characters. NO_WRAP
        // keeps the result on one line.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt: the first 16 bytes are the IV, the rest the AES/CBC cipher text.
     */
    public static String decrypt(SecretKeySpec key, String base64) throws Exception {
        byte[] in = Base64.decode(base64, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Input shorter than 16 bytes makes the IV spec throw. Anything thrown here or by doFinal
        // goes to the caller.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
