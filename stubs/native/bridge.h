/*
 * The JNI stand-ins' bridge to their Java side: calls a static int method of the class BRIDGE
 * (stubs/java), which the including file defines before it includes this.
 */
#include <jni.h>
#include <stdarg.h>

static jint callInt(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, BRIDGE);
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    va_list ap;
    va_start(ap, sig);
    jint r = (*env)->CallStaticIntMethodV(env, c, m, ap);
    va_end(ap);
    return r;
}
