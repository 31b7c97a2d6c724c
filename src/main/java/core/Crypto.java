/*
 * Turns key and salt bytes into an AES key by hashing them together. It encrypts a text with AES
 * in CBC mode under the fixed IV and writes bytes to the app's private cache file, whose existence
 * Util.canChangeModel checks. encrypt produces the bytes that writeCache stores.
 */
package core;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import waon.app.App;

/**
 * AES/CBC encryption of the model change password cache.
 */
public final class Crypto
{
    /** The app file that holds the encrypted model change password. */
    public static final String CACHE_FILE = "KXFZ03.dat";
    /**
     * 16 bytes, the AES block size that a CBC IV must have.
     */
    public static final byte[] IV = {0x3a, 0x71, 0x0c, 0x5e, 0x29, 0x64, 0x17, 0x4b, 0x02, 0x6f, 0x38, 0x55, 0x1d, 0x40, 0x7a, 0x23};

    /** The AES key made from the SHA-256 of key and salt. */
    public static SecretKeySpec createKey(byte[] key, byte[] salt) throws NoSuchAlgorithmException {
        // Hashing key and then salt gives 32 bytes, so the key is AES-256. Swapping the two update
        // calls would give a different key.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key);
        digest.update(salt);
        return new SecretKeySpec(digest.digest(), "AES");
    }

    public static byte[] encrypt(String text, byte[] key, byte[] salt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, createKey(key, salt), new IvParameterSpec(IV));
            // PKCS5 padding rounds up to the next multiple of 16. For example, 10 input bytes give
            // 16 output bytes, and 16 give 32.
            return cipher.doFinal(text.getBytes());
        } catch (GeneralSecurityException e) {
            // Algorithm and key errors become unchecked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** Writes the cache file of the app. */
    public static void writeCache(byte[] data) {
        // MODE_PRIVATE replaces any earlier file. A write failure shows the general error message
        // instead of throwing.
        try (OutputStream out = App.instance.openFileOutput(CACHE_FILE, Context.MODE_PRIVATE)) {
            out.write(data);
        } catch (IOException e) {
            Util.error();
        }
    }
}
