package com.epson.mobilephone.common.escpr;

import java.util.Arrays;
import java.util.Base64;

/**
 * Byte helpers of EncryptionProcessing.
 */
class Utils {

    static byte[] getByteFromBase64String(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    /**
     * A key of exactly length bytes: a longer one is cut, a shorter one is padded with zeros.
     */
    static byte[] makeKeyBytes(int length, byte[] key) {
        return Arrays.copyOf(key, length);
    }
}
