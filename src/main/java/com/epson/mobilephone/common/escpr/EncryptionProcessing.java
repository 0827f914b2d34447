/*
 * Cryptographic helpers: AES-128 in CBC mode without padding over Base64 strings, HMAC-SHA256,
 * random IV and engine-id bytes, and ECDH key agreement on secp256r1. For a key exchange,
 * createECDHKeyPair yields a PKCS#8 private key and a 65-byte uncompressed public point;
 * createSharedKey later needs that stored private key plus the peer's point in the same 65-byte
 * form. Failures are reported differently: the AES and key-pair methods return null, while
 * getHMacSha256 and createSharedKey return a single zero byte.
 */
package com.epson.mobilephone.common.escpr;

import com.epson.mobilephone.common.EpLog;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class EncryptionProcessing {

    /**
     * Key and IV are both normalized to this length by Utils.makeKeyBytes before use.
     */
    private static final int ENCRYPT_KEY_BYTES = 16;
    private static final String ENCRYPT_ALGORITHM = "AES";
    /**
     * Transformation used by both AES methods. With NoPadding, the input length must be a multiple
     * of 16, or doFinal throws and the method returns null.
     */
    private static final String ENCRYPT_METHOD_O = "AES_128/CBC/NoPadding";

    private static final String ENCRYPT_METHOD_BASE = "AES/CBC/NoPadding";
    /**
     * Decodes the Base64 input, encrypts it, and returns the ciphertext as Base64. Example: 32
     * input bytes give 32 output bytes, which encode to 44 characters.
     */
    static String encode_AES128(String inBase64Data, String inBase64Key, String inBase64IV){
        try {
            byte[] byteData = Utils.getByteFromBase64String(inBase64Data);
            byte[] byteKey = Utils.makeKeyBytes(ENCRYPT_KEY_BYTES, Utils.getByteFromBase64String(inBase64Key));
            byte[] byteIV = Utils.makeKeyBytes(ENCRYPT_KEY_BYTES, Utils.getByteFromBase64String(inBase64IV));

            final SecretKeySpec k = new SecretKeySpec(byteKey, ENCRYPT_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(byteIV);

            final Cipher c = Cipher.getInstance(ENCRYPT_METHOD_O);
            c.init(Cipher.ENCRYPT_MODE, k, iv);

            final byte[] byteResult = c.doFinal(byteData);
            String outBase64Data =  Base64.getEncoder().encodeToString(byteResult);

            EpLog.i("inData Length = "+byteData.length);
            EpLog.i("byteResult Length = "+byteResult.length);

            return outBase64Data;
        } catch (Exception e) {
            // Any failure, such as malformed Base64 or a bad block length, is logged and turned
            // into null.
            EpLog.e(e.getMessage());
            return null;
        }
    }

    /**
     * Mirror of encode_AES128 in decrypt mode; the result is the plaintext bytes re-encoded as
     * Base64, not a text string.
     */
    static String decode_AES128(String inBase64Data, String inBase64Key, String inBase64IV){
        try {
            byte[] byteData = Utils.getByteFromBase64String(inBase64Data);
            byte[] byteKey = Utils.makeKeyBytes(ENCRYPT_KEY_BYTES, Utils.getByteFromBase64String(inBase64Key));
            byte[] byteIV = Utils.makeKeyBytes(ENCRYPT_KEY_BYTES, Utils.getByteFromBase64String(inBase64IV));

            final SecretKeySpec k = new SecretKeySpec(byteKey, ENCRYPT_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(byteIV);

            final Cipher c = Cipher.getInstance(ENCRYPT_METHOD_O);
            c.init(Cipher.DECRYPT_MODE, k, iv);

            final byte[] byteResult = c.doFinal(byteData);
            String outBase64Data =  Base64.getEncoder().encodeToString(byteResult);

            EpLog.i("inData Length = "+byteData.length);
            EpLog.i("byteResult Length = "+byteResult.length);

            return outBase64Data;
        } catch (Exception e) {
            EpLog.e(e.getMessage());
            return null;
        }
    }

    /**
     * On success returns the 32-byte HMAC; on any failure, including a null key, returns the
     * 1-byte array {0}, so a caller can tell the two apart by length.
     */
    static byte[] getHMacSha256(byte[] data, byte[] secret_key) {
        byte[] rtn_data = new byte[]{(byte) 0};

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret = new SecretKeySpec(secret_key, "HmacSHA256");
            mac.init(secret);
            rtn_data = mac.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rtn_data;
    }

    /**
     * 16 random bytes, one AES block, suitable as the IV for the AES methods.
     */
    static byte[] getInitialVector(){
        SecureRandom secureRondom = new SecureRandom();
        byte iv[] = new byte[16];
        secureRondom.nextBytes(iv);
        return iv;
    }

    /**
     * Returns 10 bytes from SecureRandom.
     */
    static byte[] generateInternalEngineId() {
        SecureRandom secureRondom = new SecureRandom();

        byte internalEngineId[] = new byte[10];
        secureRondom.nextBytes(internalEngineId);

        return internalEngineId;
    }


    /**
     * EEC用鍵のペア （公開鍵・秘密鍵）を生成する
     *
     * @return 秘密鍵（0番目）・公開鍵（1番目）の配列
     */
    public static ArrayList<byte[]> createECDHKeyPair() {
        // Element 0 is the private key in PKCS#8 form, which createSharedKey parses back. Element
        // 1 is the 65-byte uncompressed public point. Any exception gives null.
        try {
            ECGenParameterSpec ecParamSpec = new ECGenParameterSpec("secp256r1");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(ecParamSpec);

            KeyPair keyPair = kpg.generateKeyPair();

            ArrayList<byte[]> result = null;

            if (keyPair != null) {
                //自分の秘密鍵とEqc（Q2.x、Q2.y）を保存する
                byte[] privateKey = keyPair.getPrivate().getEncoded();
                byte publicKey[] = toUncompressedPoint((ECPublicKey) keyPair.getPublic());

                result = new ArrayList<>();
                result.add(privateKey);
                result.add(publicKey);
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 32byte*2 の形式の公開鍵を作成する
     *
     * @param key ECPublicKey
     * @return 32byte*2 の形式の公開鍵
     */
    static byte[] toUncompressedPoint(ECPublicKey key) {
        // javaの場合は key.getW().getAffineX()とkey.getW().getAffineY()で、それぞれの値を取得できる
        int coordinateOffset = (key.getParams().getOrder().bitLength() + 7) / 8;
        byte[] X = null;
        byte[] Y = null;
        // For secp256r1 the order has 256 bits, so coordinateOffset is (256+7)/8 = 32 and the
        // buffer is 2*32+1 = 65 bytes.
        byte[] encoded = new byte[2 * coordinateOffset + 1];
        int pos = 0;

        // 0x04 is the SEC1 prefix for an uncompressed point, followed by X and then Y.
        encoded[pos++] = 0x04;

        X = key.getW().getAffineX().toByteArray();
        // toByteArray is minimal signed big-endian. A short value is right-aligned so the
        // zero-filled buffer supplies the leading zeros, e.g. a 31-byte X lands at offsets 2 to
        // 32.
        if (X.length <= coordinateOffset) {
            System.arraycopy(X, 0, encoded, pos + coordinateOffset - X.length, X.length);
        } else if ((X.length == coordinateOffset + 1) && (X[0] == 0)) {
            // A 33-byte array whose first byte is 0 is just a sign byte added because the top bit
            // is set; that byte is skipped.
            System.arraycopy(X, 1, encoded, pos, coordinateOffset);
        } else {
            throw new IllegalStateException("x value is too large");
        }
        pos += coordinateOffset;

        Y = key.getW().getAffineY().toByteArray();
        if (Y.length <= coordinateOffset) {
            System.arraycopy(Y, 0, encoded, pos + coordinateOffset - Y.length, Y.length);
        } else if ((Y.length == coordinateOffset + 1) && (Y[0] == 0)) {
            System.arraycopy(Y, 1, encoded, pos, coordinateOffset);
        } else {
            throw new IllegalStateException("y value is too large");
        }

        return encoded;
    }

    /**
     * EEC用共通鍵を生成する
     *
     * @param seckey  秘密鍵
     * @param pubkeyq 公開鍵
     * @return 共有鍵（失敗時は 1byte の 0）
     */
    public static byte[] createSharedKey(byte[] seckey, byte[] pubkeyq) {
        // Parses the PKCS#8 private key, rebuilds the peer point on the same curve, and runs ECDH.
        // Only a 32-byte secret is returned; every other outcome yields {0}.
        try {
            //秘密鍵情報のPKCS#8エンコーディングからインスタンス作成
            KeyFactory kf = KeyFactory.getInstance("EC");
            ECPrivateKey privatekey = (ECPrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(seckey));

            //ECDH鍵共有
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(privatekey);

            //公開鍵
            ECPublicKey publickey = decodeECPublicKey(privatekey.getParams(), pubkeyq);
            // A peer point that cannot be turned into a public key ends here without running the
            // agreement.
            if (publickey == null) {
                EpLog.d("printer public key is invalid...");
                return new byte[]{(byte) 0};
            }

            //共有鍵が作れるかどうかチェック
            ka.doPhase(publickey, true);

            //共有鍵生成
            byte[] sharedKey = ka.generateSecret();

            // For P-256 the ECDH secret is the 32-byte X coordinate, so any other length is
            // treated as failure.
            if (sharedKey.length == 32) {
                return sharedKey;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[]{(byte) 0};
    }

    /**
     * 鍵Qeqcを用いて ECPublicKey を作成する
     *
     * @return ECPublicKey
     */
    private static ECPublicKey decodeECPublicKey(ECParameterSpec params, byte[] keyQ) {
        // For P-256 this is 256/8 = 32 bytes per coordinate.
        int fieldSize = (params.getOrder().bitLength() / 8);

        // Byte 0 is skipped without checking it; X comes from bytes 1 to 32 and Y from bytes 33 to
        // 64. A shorter array is zero-padded by copyOfRange or makes it throw, and that exception
        // reaches createSharedKey's catch.
        BigInteger Qx = new BigInteger(1, Arrays.copyOfRange(keyQ, 1, fieldSize + 1));
        BigInteger Qy = new BigInteger(1, Arrays.copyOfRange(keyQ, fieldSize + 1, fieldSize * 2 + 1));
        ECPoint ecPoint = new ECPoint(Qx, Qy);

        ECPublicKeySpec pubKey = new ECPublicKeySpec(ecPoint, params);
        try {
            // Any rejection of the point is printed and turned into null.
            KeyFactory kf = KeyFactory.getInstance("EC");
            return (ECPublicKey) kf.generatePublic(pubKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
