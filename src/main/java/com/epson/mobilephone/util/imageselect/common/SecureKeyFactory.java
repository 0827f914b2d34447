/*
 * Process-wide singleton that encrypts and decrypts strings with AES, using a key taken from the
 * native "imageselect" library. The constructor loads the library and reads the key once through
 * navite_getKey. Encode turns text into UTF-8 bytes, encrypts them with a key fitted by
 * makeKeyBytes, and writes URL-safe unwrapped Base64; Decode reverses this. Failures inside Encode
 * and Decode give an empty string instead of an exception. getInstance chooses the provider name
 * that getCipher asks for, and the default provider is used when that one is missing.
 */
package com.epson.mobilephone.util.imageselect.common;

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
    /**
     * Set by the first getInstance(Context) call; the no-argument getInstance returns null until
     * then.
     */
    static SecureKeyFactory instance;
    private final int ENCRYPT_KEY_BYTES = 16; // 鍵長:128bit
    private final String ENCRYPT_ALGORITHM = "AES";
    private final String ENCRYPT_METHOD = "AES/ECB/PKCS5Padding";
    private final String ENCRYPT_PROVIDER = "AndroidOpenSSL";
    private final Charset charset = Charset.forName("UTF8");
    protected Context mAppContext = null;
    /**
     * Provider name passed to Cipher.getInstance. It goes back to "AndroidOpenSSL" whenever
     * getInstance is called with a null provider.
     */
    String mSecurityProvider = "AndroidOpenSSL";

    /**
     * Both are implemented in the native library loaded by the constructor; only navite_getKey is
     * called here.
     */
    native byte [] navite_getAppKey(Context context);
    native byte [] navite_getKey(Context context);

    private byte[] key = null;
    protected SecureKeyFactory(Context context){
        try {
            System.loadLibrary("imageselect");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAppContext = context.getApplicationContext();
        // If the native call returns null, Encode and Decode always return an empty string.
        key = navite_getKey(mAppContext);
    }

    public static SecureKeyFactory getInstance(Context context){
        return getInstance(context, null);
    }

    public static SecureKeyFactory getInstance(Context context, String provider){
        // The context matters only on first creation. Later calls keep the first application
        // context and key and change only the provider.
        if(instance == null) {
            instance = new SecureKeyFactory(context);
        }
        if(provider == null){
            instance.mSecurityProvider = "AndroidOpenSSL";
        }else if(!instance.mSecurityProvider.equals(provider)){
            instance.mSecurityProvider = provider;
        }
        return instance;
    }
    public static SecureKeyFactory getInstance(){
        return instance;
    }

    private Cipher getCipher()
            throws NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher;
        try {
            // A missing provider or algorithm falls back to the default provider.
            // NoSuchPaddingException goes to the caller, where encodeAes and decodeAes turn it
            // into null.
            cipher = Cipher.getInstance(ENCRYPT_METHOD, mSecurityProvider);
        } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            cipher = Cipher.getInstance(ENCRYPT_METHOD);
        }
        return cipher;
    }
    public String getKey(){
        return key.toString();
    }
    public String Encode(final String inputStr) {
        if(key == null){
            return "";
        }
        // A null inputStr throws NullPointerException here, before any encryption.
        byte[] encryptedStrBytes = encodeAes(inputStr.getBytes(charset), key);
        if(encryptedStrBytes == null){
            return "";
        }
        String encryptedString = Base64.encodeToString(encryptedStrBytes, Base64.URL_SAFE | Base64.NO_WRAP);
        if(encryptedString == null){
            return "";
        }
        return encryptedString;
    }

    public String Decode(final String inputEncryptedStr) {
        if(key == null){
            return "";
        }
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
        // here.
        byte[] encryptedStrBytes = Base64.decode(inputEncryptedStr, Base64.URL_SAFE | Base64.NO_WRAP);
        if(encryptedStrBytes == null){
            return "";
        }
        byte[] plainStr = decodeAes(encryptedStrBytes, key);
        if(plainStr == null){
            return "";
        }
        return new String(plainStr, charset);
    }
    byte[] encodeAes(byte[] str, byte[] keyStr) {
        if (str == null || keyStr == null) {
            return null;
        }
        try {
            byte[] keyForEncrypt = makeKeyBytes(ENCRYPT_KEY_BYTES, keyStr);
            Cipher cipher = getCipher();
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyForEncrypt, ENCRYPT_ALGORITHM));
            return cipher.doFinal(str);
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return null;
        }
    }
    /**
     * Fits the key to exactly byteLen bytes. With byteLen 16, a 10-byte original keeps bytes 0–9
     * and fills 10–15 with 0, and a 20-byte original keeps only its first 16 bytes.
     */
    byte[] makeKeyBytes(int byteLen, byte[] originalBytes) {
        byte[] keyBytes = new byte[byteLen];
        for (int i = 0; i < byteLen; i++) {
            if (i < originalBytes.length) {
                keyBytes[i] = originalBytes[i];
            } else {
                keyBytes[i] = 0;
            }
        }
        return keyBytes;
    }
    byte[] decodeAes(byte[] str, byte[] keyStr){
        if( null == str || null == keyStr){
            return null;
        }
        try {
            byte[] keyForEncrypt = makeKeyBytes(ENCRYPT_KEY_BYTES, keyStr);
            Cipher cipher = getCipher();
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyForEncrypt, ENCRYPT_ALGORITHM));
            return cipher.doFinal(str);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the 16-byte MD5 digest of passwd, or the one-element array {0} if MD5 is
     * unavailable. Nothing else in this class uses it.
     */
    public static byte[] getMd5(byte[] passwd){
        MessageDigest md = null;
        byte[] ret = new byte[]{0};
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(passwd);
            ret = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ret;
    }
};
