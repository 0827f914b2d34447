/*
 * Stand-in for the native library "escan" (the ESC/I scanner driver) behind epson.scan.lib.escanLib.
 * It binds the natives the app calls and hands each, with its escanLib object, to the static method
 * of the same name in the Java class standin.EscanStandIn (stubs/java), which plays the scanner and
 * answers through escanLib's fields and callbacks.
 */
#include <jni.h>
#include <stdarg.h>

static jint fwd(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, "standin/EscanStandIn");
    if (c == NULL) return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL) return -1;
    va_list ap;
    va_start(ap, sig);
    jint r = (*env)->CallStaticIntMethodV(env, c, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

#define LIB(name) Java_epson_scan_lib_escanLib_##name
#define O "Ljava/lang/Object;"

JNIEXPORT jint JNICALL LIB(escanWrapperInitDriver)(JNIEnv *env, jobject o)
{ return fwd(env, "escanWrapperInitDriver", "(" O ")I", o); }

JNIEXPORT jint JNICALL LIB(escanWrapperReleaseDriver)(JNIEnv *env, jobject o)
{ return fwd(env, "escanWrapperReleaseDriver", "(" O ")I", o); }

JNIEXPORT jint JNICALL LIB(escanWrapperFindScanner)(JNIEnv *env, jobject o, jint timeout)
{ return fwd(env, "escanWrapperFindScanner", "(" O "I)I", o, timeout); }

JNIEXPORT jint JNICALL LIB(escanWrapperCancelFindScanner)(JNIEnv *env, jobject o)
{ return fwd(env, "escanWrapperCancelFindScanner", "(" O ")I", o); }

JNIEXPORT jint JNICALL LIB(escanProbeScanner)(JNIEnv *env, jobject o, jint timeout, jint instance, jcharArray ip, jint len)
{ return fwd(env, "escanProbeScanner", "(" O "II[CI)I", o, timeout, instance, ip, len); }

JNIEXPORT jint JNICALL LIB(escanProbeScannerById)(JNIEnv *env, jobject o, jint timeout, jcharArray id, jcharArray name)
{ return fwd(env, "escanProbeScannerById", "(" O "I[C[C)I", o, timeout, id, name); }

JNIEXPORT jint JNICALL LIB(escanWrapperSetScanner)(JNIEnv *env, jobject o, jint index)
{ return fwd(env, "escanWrapperSetScanner", "(" O "I)I", o, index); }

JNIEXPORT jint JNICALL LIB(escanWrapperGetSupportedOption)(JNIEnv *env, jobject o, jintArray options, jintArray resolutions)
{ return fwd(env, "escanWrapperGetSupportedOption", "(" O "[I[I)I", o, options, resolutions); }

JNIEXPORT jint JNICALL LIB(escanWrapperSetImageName)(JNIEnv *env, jobject o, jstring name)
{ return fwd(env, "escanWrapperSetImageName", "(" O "Ljava/lang/String;)I", o, name); }

JNIEXPORT jint JNICALL LIB(escanWrapperStartJob)(JNIEnv *env, jobject o, jintArray attrib)
{ return fwd(env, "escanWrapperStartJob", "(" O "[I)I", o, attrib); }

JNIEXPORT jint JNICALL LIB(doScan)(JNIEnv *env, jobject o, jint x, jint y, jint shift, jboolean rotate, jint maxPages)
{ return fwd(env, "doScan", "(" O "IIIZI)I", o, x, y, shift, (jint) rotate, maxPages); }

JNIEXPORT jint JNICALL LIB(escanWrapperEndJob)(JNIEnv *env, jobject o)
{ return fwd(env, "escanWrapperEndJob", "(" O ")I", o); }

JNIEXPORT jint JNICALL LIB(escanWrapperCancelJob)(JNIEnv *env, jobject o)
{ return fwd(env, "escanWrapperCancelJob", "(" O ")I", o); }
