/*
 * Stand-in for libescpr-maintenance, the printer maintenance library of epson.maintain.escprLib
 * (a native library of the printer's maker, absent here). Each native method hands its call to
 * the Java class standin.MaintenanceLibStandIn (stubs/java), which answers for the stand-in
 * printer; found printers are reported as the library does: escprLib.printerList is set to the
 * printer's line and escprLib.findPrinterCB() is called.
 */
#define BRIDGE "standin/MaintenanceLibStandIn"
#include "bridge.h"

static jobject callObject(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, BRIDGE);
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->CallStaticObjectMethodV(env, c, m, ap);
    va_end(ap);
    return r;
}

/* Hands a found printer's line to escprLib.findPrinterCB through its printerList field. */
static void report(JNIEnv *env, jobject self, jobject line)
{
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, c, "printerList", "Ljava/lang/String;"), line);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, c, "findPrinterCB", "()V"));
}

#define FN(name) Java_epson_maintain_escprLib_##name

JNIEXPORT jint JNICALL FN(epsWrapperProbePrinter)(JNIEnv *env, jobject self, jint timeout, jint type, jcharArray target)
{
    jsize n = (*env)->GetArrayLength(env, target);
    jchar *chars = (*env)->GetCharArrayElements(env, target, NULL);
    jstring text = (*env)->NewString(env, chars, n);
    (*env)->ReleaseCharArrayElements(env, target, chars, JNI_ABORT);
    jobject line = callObject(env, "probe", "(IILjava/lang/String;)Ljava/lang/String;", timeout, type, text);
    if (line == NULL) {
        return -1300;
    }
    report(env, self, line);
    return 0;
}

JNIEXPORT jint JNICALL FN(epsWrapperFindPrinter)(JNIEnv *env, jobject self, jint type, jint timeout)
{
    report(env, self, callObject(env, "find", "(II)Ljava/lang/String;", type, timeout));
    return callInt(env, "listen", "(I)I", timeout);
}

JNIEXPORT jint JNICALL FN(epsWrapperInitDriver)(JNIEnv *env, jobject self, jint protocol)
{
    return callInt(env, "initDriver", "(I)I", protocol);
}

JNIEXPORT jint JNICALL FN(epsWrapperReleaseDriver)(JNIEnv *env, jobject self)
{
    return callInt(env, "releaseDriver", "()I");
}

JNIEXPORT jint JNICALL FN(epsWrapperSetPrinter)(JNIEnv *env, jobject self, jint pos)
{
    return callInt(env, "setPrinter", "(I)I", pos);
}

JNIEXPORT jint JNICALL FN(epsWrapperGetStatus)(JNIEnv *env, jobject self, jintArray status)
{
    return callInt(env, "getStatus", "([I)I", status);
}

JNIEXPORT jstring JNICALL FN(epsWrapperGetIp)(JNIEnv *env, jobject self)
{
    return callObject(env, "getIp", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL FN(epsWrapperGetId)(JNIEnv *env, jobject self)
{
    return callObject(env, "getId", "()Ljava/lang/String;");
}

JNIEXPORT jint JNICALL FN(epsWrapperGetLang)(JNIEnv *env, jobject self)
{
    return callInt(env, "getLang", "()I");
}

JNIEXPORT jint JNICALL FN(epsWrapperCancelFindPrinter)(JNIEnv *env, jobject self)
{
    return callInt(env, "cancelFind", "()I");
}

JNIEXPORT jint JNICALL FN(epsWrapperDoMainteCmd)(JNIEnv *env, jobject self, jint cmd)
{
    return callInt(env, "doMainteCmd", "(I)I", cmd);
}

JNIEXPORT jint JNICALL FN(epsWrapperGetSupportedMedia)(JNIEnv *env, jobject self)
{
    return callInt(env, "getSupportedMedia", "()I");
}

JNIEXPORT jint JNICALL FN(epsWrapperGetInkInfo)(JNIEnv *env, jobject self, jobject info)
{
    return callInt(env, "getInkInfo", "(Ljava/lang/Object;)I", info);
}

JNIEXPORT jintArray JNICALL FN(epsWrapperGetMediaInfo)(JNIEnv *env, jobject self, jint id, jint resolution)
{
    return callObject(env, "getMediaInfo", "(II)[I", id, resolution);
}

JNIEXPORT jintArray JNICALL FN(epsWrapperGetPaperInfo)(JNIEnv *env, jobject self)
{
    return callObject(env, "getPaperInfo", "()[I");
}

JNIEXPORT jint JNICALL FN(getFirmwareInfo)(JNIEnv *env, jobject self, jobject info)
{
    return callInt(env, "getFirmwareInfo", "(Ljava/util/EnumMap;)I", info);
}

JNIEXPORT jint JNICALL FN(getBatteryInfo)(JNIEnv *env, jobject self, jobject info)
{
    return callInt(env, "getBatteryInfo", "(Lepson/maintain/BatteryInfo;)I", info);
}

JNIEXPORT jintArray JNICALL FN(epsWrapperGetMaintenanceBoxInformation)(JNIEnv *env, jobject self)
{
    return callObject(env, "getMaintenanceBoxInformation", "()[I");
}
