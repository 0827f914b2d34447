/*
 * Stand-in for libescpr-wifidirect, the printer's side of the Wi-Fi Direct setup behind
 * com.epson.mobilephone.common.wifidirect.escprLib (a native library of the printer's maker,
 * absent here). Each native method hands its call to the Java class standin.WiFiDirectLibStandIn
 * (stubs/java), which answers for the stand-in printer; a found printer is reported as the library
 * does: escprLib.printerList is set to the printer's line and escprLib.findPrinterCB() is called.
 */
#define BRIDGE "standin/WiFiDirectLibStandIn"
#include "bridge.h"

static jstring toString(JNIEnv *env, jcharArray chars)
{
    jsize n = (*env)->GetArrayLength(env, chars);
    jchar *p = (*env)->GetCharArrayElements(env, chars, NULL);
    jstring s = (*env)->NewString(env, p, n);
    (*env)->ReleaseCharArrayElements(env, chars, p, JNI_ABORT);
    return s;
}

#define FN(name) Java_com_epson_mobilephone_common_wifidirect_escprLib_##name

JNIEXPORT jint JNICALL FN(epsWrapperInitDriver)(JNIEnv *env, jobject self, jint protocol)
{
    return callInt(env, "initDriver", "(I)I", protocol);
}

JNIEXPORT jint JNICALL FN(epsWrapperReleaseDriver)(JNIEnv *env, jobject self)
{
    return callInt(env, "releaseDriver", "()I");
}

JNIEXPORT jint JNICALL FN(epsWrapperFindPrinter)(JNIEnv *env, jobject self, jint protocol, jint timeout)
{
    jclass bridge = (*env)->FindClass(env, BRIDGE);
    jobject line = (*env)->CallStaticObjectMethod(env, bridge,
            (*env)->GetStaticMethodID(env, bridge, "find", "()Ljava/lang/String;"));
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, c, "printerList", "Ljava/lang/String;"), line);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, c, "findPrinterCB", "()V"));
    return callInt(env, "listen", "(I)I", timeout);
}

JNIEXPORT jint JNICALL FN(epsWrapperCancelFindPrinter)(JNIEnv *env, jobject self)
{
    return callInt(env, "cancelFind", "()I");
}

JNIEXPORT jint JNICALL FN(epsWrapperStartWifiDirect)(JNIEnv *env, jobject self, jcharArray printerIp)
{
    return callInt(env, "startWifiDirect", "(Ljava/lang/String;)I", toString(env, printerIp));
}

JNIEXPORT jint JNICALL FN(epsWrapperGetConnectStrings)(JNIEnv *env, jobject self, jbyteArray engineId, jobject strings)
{
    return callInt(env, "connectStrings", "([BLjava/lang/Object;)I", engineId, strings);
}

JNIEXPORT jint JNICALL FN(epsWrapperGetSetupConnectStrings)(JNIEnv *env, jobject self, jobject strings)
{
    return callInt(env, "setupConnectStrings", "(Ljava/lang/Object;)I", strings);
}

JNIEXPORT jint JNICALL FN(epsWrapperGetAutoGoTimeOutValues)(JNIEnv *env, jobject self, jcharArray ssid, jobject info)
{
    return callInt(env, "getAutoGoTimeout", "(Ljava/lang/String;Ljava/lang/Object;)I", toString(env, ssid), info);
}

JNIEXPORT jint JNICALL FN(epsWrapperSetAutoGoTimeOut)(JNIEnv *env, jobject self, jcharArray printerIp, jint seconds)
{
    return callInt(env, "setAutoGoTimeout", "(Ljava/lang/String;I)I", toString(env, printerIp), seconds);
}
