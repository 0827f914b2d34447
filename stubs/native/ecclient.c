/*
 * Stand-in for the maker's Epson Connect client library libecclient (epson.print.ecclient.EcClientLib),
 * which the print service loads and initializes when it is created. Only initialization and release
 * are bound here; the cloud calls (login, jobs, uploads, previews) belong to the cloud printing
 * stand-in (issue 13) and are not bound yet.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_epson_print_ecclient_EcClientLib_NativeInitialize(JNIEnv *env, jobject o) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_epson_print_ecclient_EcClientLib_Terminate(JNIEnv *env, jobject o) {
}
