/*
 * Stand-in for the maker's key library libkeyenclib (com.epson.mobilephone.common.keyenc.SecureKeyFactory):
 * navite_getKey gives the AES-128 key that SecureKeyFactory encodes and decodes with. The stand-in's key is
 * its own, not the maker's, so the service keys the app keeps encoded (SecureKeyStore) decode to nothing;
 * the cloud services here are stand-ins and need none.
 */
#include <jni.h>

static const char KEY[16] = "standin-key-0001";

JNIEXPORT jbyteArray JNICALL Java_com_epson_mobilephone_common_keyenc_SecureKeyFactory_navite_1getKey(JNIEnv *env, jobject self, jobject context) {
    jbyteArray key = (*env)->NewByteArray(env, sizeof KEY);
    if (key != NULL) {
        (*env)->SetByteArrayRegion(env, key, 0, sizeof KEY, (const jbyte *) KEY);
    }
    return key;
}
