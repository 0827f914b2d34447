/*
 * Encrypts and decrypts strings with AES-128 under a key obtained from the native library
 * keyenclib, carrying ciphertext as URL-safe Base64 without line wraps. The first getInstance call
 * builds the single shared instance, which loads the library and fetches the key once. Every
 * getInstance call also sets the security provider used for later cipher lookups. Encode turns
 * text into UTF-8 bytes, encrypts them via encodeAes and Base64-encodes the result, and Decode
 * reverses these steps through decodeAes. A missing key or any failed step yields an empty string,
 * not an exception.
 */
package com.epson.mobilephone.common.keyenc;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SecureKeyFactory {

    static SecureKeyFactory instance = null;

    private final int ENCRYPT_KEY_BYTES = 16;   //AES-128
    private final String ENCRYPT_ALGORITHM ="AES";
    private final String ENCRYPT_METHOD = "AES/ECB/PKCS5Padding";
    private static final String ENCRYPT_PROVIDER = "AndroidOpenSSL";
    private final Charset charset = Charset.forName("UTF8");
    protected Context mAppContext = null;
    String mSecurityProvider = ENCRYPT_PROVIDER;

    /**
     * Passing no provider resets the shared instance to the default provider, even if an earlier
     * call chose another.
     */
    public static SecureKeyFactory getInstance(Context context) {
        return getInstance(context, null);
    }

    public static SecureKeyFactory getInstance(Context context, String provider) {
        // Only the first call builds the instance, so any context passed later is ignored, while
        // the provider is rewritten on every call.
        if (instance == null) {
            instance = new SecureKeyFactory(context);
        }
        if (provider == null) {
            instance.mSecurityProvider = ENCRYPT_PROVIDER;
        } else if (!instance.mSecurityProvider.equals(provider)) {
            instance.mSecurityProvider = provider;
        }

        return instance;
    }

    protected SecureKeyFactory(Context context) {
        try {
            System.loadLibrary("keyenclib");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The key is read once here. If the native call returns null, Encode and Decode always
        // return an empty string.
        mAppContext = context.getApplicationContext();
        key = navite_getKey(mAppContext);
    }

    private Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher;

        try {
            // Tries the configured provider first. If that provider or the algorithm is absent, it
            // falls back to the platform default for the same transformation, and a failure there
            // propagates.
            cipher = Cipher.getInstance(ENCRYPT_METHOD, mSecurityProvider);
        } catch (NoSuchProviderException | NoSuchAlgorithmException exception) {
            exception.printStackTrace();
            cipher = Cipher.getInstance(ENCRYPT_METHOD);
        }
        return cipher;
    }

    private byte[] key = null;

    public String Encode(String data) {
        if (key == null) {
            return "";
        }

        byte[] dataByte = data.getBytes(charset);

        byte[] encryptedData = encodeAes(dataByte, key);
        if (encryptedData == null) {
            return "";
        }

        String encodedData = Base64.encodeToString(encryptedData, Base64.URL_SAFE |  Base64.NO_WRAP);

        if (encodedData == null) {
            return "";
        }

        return encodedData;
    }

    public String Decode(String data) {
        if (key == null) {
            return "";
        }

        // Uses the same flags as Encode, so text produced there decodes back to the same
        // ciphertext bytes.
        byte[] dataByte = Base64.decode(data, Base64.URL_SAFE |  Base64.NO_WRAP);
        if (dataByte == null) {
            return "";
        }

        byte[] decodedData = decodeAes(dataByte, key);
        if (decodedData == null) {
            return "";
        }

        String decodeStr = new String(decodedData, charset);

        return decodeStr;
    }

    byte[] encodeAes(byte[] encodeData, byte[] key) {

        if (encodeData == null || key == null) {
            return null;
        }

        try {
            // The key is cut or padded to exactly 16 bytes before each call, exactly as decodeAes
            // does, so both sides build the same SecretKeySpec.
            byte[] encodedKey = makeKeyBytes(ENCRYPT_KEY_BYTES, key);

            Cipher cipher = getCipher();
            SecretKeySpec keySpec = new SecretKeySpec(encodedKey, ENCRYPT_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            // PKCS5 padding always adds bytes, rounding up to the next multiple of 16: 5 input
            // bytes give 16, and 16 give 32.
            return cipher.doFinal(encodeData);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    byte[] makeKeyBytes(int needKeyBytes, byte[] srcKeyBytes) {

        // Copies the first needKeyBytes bytes and zero-fills any shortfall, so a 10-byte source
        // gets 6 zeros and a 20-byte source drops its last 4. Callers check for a null source
        // first.
        byte[] destinationKeyBytes = new byte[needKeyBytes];
        for (int i = 0; i < needKeyBytes; i++) {
            if (i < srcKeyBytes.length) {
                destinationKeyBytes[i] = srcKeyBytes[i];
            } else {
                destinationKeyBytes[i] = 0;
            }
        }

        return destinationKeyBytes;
    }

    byte[] decodeAes(byte[] decodeData, byte[] key) {

        if (decodeData == null || key == null) {
            return null;
        }

        try {
            byte[] encodedKey = makeKeyBytes(ENCRYPT_KEY_BYTES, key);

            Cipher cipher = getCipher();
            SecretKeySpec keySpec = new SecretKeySpec(encodedKey, ENCRYPT_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            // A wrong key or altered ciphertext typically fails the padding check and throws; the
            // catch returns null, which Decode maps to an empty string.
            return cipher.doFinal(decodeData);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    public static byte[] getMd5(byte[] data) {

        // Starts as a one-byte array so that a missing MD5 algorithm returns it instead of null. A
        // real MD5 digest is always 16 bytes.
        byte[] dataByte = {0};
        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);

            dataByte = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return dataByte;
    }

    native byte[] navite_getAppKey(Context context);

    native byte[] navite_getKey(Context context);
}
