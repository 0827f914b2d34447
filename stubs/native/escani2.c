/*
 * Stand-in for the native library "escani2" (the ESC/I-2 scanner library) behind
 * com.epson.lib.escani2.EscanI2NativeIf. It binds the natives the app calls and hands each, with its
 * EscanI2NativeIf object, to the static method of the same name in the Java class
 * standin.EscanI2StandIn (stubs/java), which plays the scanner and reports written pages through
 * pageWriteEndCallback.
 */
#include <jni.h>
#include <stdarg.h>

static jmethodID find(JNIEnv *env, jclass *c, const char *name, const char *sig)
{
    *c = (*env)->FindClass(env, "standin/EscanI2StandIn");
    return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, sig);
}

static jint fwd(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass c;
    jmethodID m = find(env, &c, name, sig);
    if (m == NULL) return -1;
    va_list ap;
    va_start(ap, sig);
    jint r = (*env)->CallStaticIntMethodV(env, c, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

static void fwd_void(JNIEnv *env, const char *name, jobject o)
{
    jclass c;
    jmethodID m = find(env, &c, name, "(Ljava/lang/Object;)V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, o);
    (*env)->DeleteLocalRef(env, c);
}

#define LIB(name) Java_com_epson_lib_escani2_EscanI2NativeIf_##name
#define O "Ljava/lang/Object;"

JNIEXPORT jint JNICALL LIB(initializeLibraryJni)(JNIEnv *env, jobject o)
{ return fwd(env, "initializeLibraryJni", "(" O ")I", o); }

JNIEXPORT jint JNICALL LIB(releaseLibraryJni)(JNIEnv *env, jobject o)
{ return fwd(env, "releaseLibraryJni", "(" O ")I", o); }

JNIEXPORT jint JNICALL LIB(setScannerJni)(JNIEnv *env, jobject o, jstring ip)
{ return fwd(env, "setScannerJni", "(" O "Ljava/lang/String;)I", o, ip); }

JNIEXPORT jint JNICALL LIB(startScan)(JNIEnv *env, jobject o, jint a1, jint a2, jint a3, jint a4, jint a5,
        jint a6, jint a7, jint a8, jint a9, jint a10, jint a11, jint a12, jint a13, jint a14, jint a15,
        jint a16, jint a17, jint a18, jint a19, jint a20, jint a21)
{
    return fwd(env, "startScan", "(" O "IIIIIIIIIIIIIIIIIIIII)I", o, a1, a2, a3, a4, a5, a6, a7, a8, a9,
               a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20, a21);
}

JNIEXPORT jint JNICALL LIB(releaseScannerJni)(JNIEnv *env, jobject o)
{ return fwd(env, "releaseScannerJni", "(" O ")I", o); }

JNIEXPORT void JNICALL LIB(cancelWaitingJni)(JNIEnv *env, jobject o)
{ fwd_void(env, "cancelWaitingJni", o); }

JNIEXPORT void JNICALL LIB(cancelScanJni)(JNIEnv *env, jobject o)
{ fwd_void(env, "cancelScanJni", o); }

JNIEXPORT jint JNICALL LIB(scan)(JNIEnv *env, jobject o, jint sheet, jstring a, jstring b)
{ return fwd(env, "scan", "(" O "ILjava/lang/String;Ljava/lang/String;)I", o, sheet, a, b); }

JNIEXPORT jint JNICALL LIB(getScanPages)(JNIEnv *env, jobject o, jint side)
{ return fwd(env, "getScanPages", "(" O "I)I", o, side); }

JNIEXPORT jint JNICALL LIB(getScannerInfo)(JNIEnv *env, jobject o, jobject info)
{ return fwd(env, "getScannerInfo", "(" O O ")I", o, info); }

JNIEXPORT jint JNICALL LIB(waitStartRequest)(JNIEnv *env, jobject o)
{ return fwd(env, "waitStartRequest", "(" O ")I", o); }

JNIEXPORT jint JNICALL LIB(getCapability)(JNIEnv *env, jobject o, jobject cap)
{ return fwd(env, "getCapability", "(" O O ")I", o, cap); }
