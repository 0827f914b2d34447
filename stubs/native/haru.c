/*
 * Stand-in for the native PDF writer library "haru" behind epson.scan.lib.libHaru. It hands each
 * native, with its libHaru object, to the static method of the same name in the Java class
 * standin.HaruStandIn (stubs/java), which writes the PDF with Apache PDFBox.
 */
#include <jni.h>
#include <stdarg.h>

static jint fwd(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, "standin/HaruStandIn");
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

JNIEXPORT jint JNICALL Java_epson_scan_lib_libHaru_initDoc(JNIEnv *env, jobject o)
{ return fwd(env, "initDoc", "(Ljava/lang/Object;)I", o); }

JNIEXPORT jint JNICALL Java_epson_scan_lib_libHaru_addPage(JNIEnv *env, jobject o, jstring jpeg)
{ return fwd(env, "addPage", "(Ljava/lang/Object;Ljava/lang/String;)I", o, jpeg); }

JNIEXPORT jint JNICALL Java_epson_scan_lib_libHaru_EndDoc(JNIEnv *env, jobject o, jstring pdf)
{ return fwd(env, "EndDoc", "(Ljava/lang/Object;Ljava/lang/String;)I", o, pdf); }
