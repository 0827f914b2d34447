/*
 * Stand-in for libecclient, the maker's cloud print client of epson.print.ecclient.EcClientLib
 * (a native library of the printer's maker, absent here). Each native method the app calls hands
 * its call, with the EcClientLib object first, to the Java class standin.EcClientStandIn
 * (stubs/java), which does it against the cloud service stand-in standin.CloudService.
 */
#define BRIDGE "standin/EcClientStandIn"
#include "bridge.h"
#define LIB "Lepson/print/ecclient/EcClientLib;"
#define STR "Ljava/lang/String;"
#define ATTRIB "Lepson/print/ecclient/EpsJobAttrib;"

#define FN(name) Java_epson_print_ecclient_EcClientLib_##name

JNIEXPORT jboolean JNICALL FN(NativeInitialize)(JNIEnv *env, jobject self)
{
    jclass c = (*env)->FindClass(env, BRIDGE);
    return (*env)->CallStaticBooleanMethod(env, c, (*env)->GetStaticMethodID(env, c, "initialize", "(" LIB ")Z"), self);
}

JNIEXPORT void JNICALL FN(Terminate)(JNIEnv *env, jobject self)
{
    jclass c = (*env)->FindClass(env, BRIDGE);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "terminate", "(" LIB ")V"), self);
}

JNIEXPORT jint JNICALL FN(Login)(JNIEnv *env, jobject self, jstring user, jstring pass, jstring clientId)
{
    return callInt(env, "login", "(" LIB STR STR STR ")I", self, user, pass, clientId);
}

JNIEXPORT jint JNICALL FN(Logout)(JNIEnv *env, jobject self)
{
    return callInt(env, "logout", "(" LIB ")I", self);
}

JNIEXPORT jint JNICALL FN(RegPrinter)(JNIEnv *env, jobject self, jstring user, jstring pass, jstring clientId)
{
    return callInt(env, "regPrinter", "(" LIB STR STR STR ")I", self, user, pass, clientId);
}

JNIEXPORT jint JNICALL FN(GetCapability)(JNIEnv *env, jobject self)
{
    return callInt(env, "getCapability", "(" LIB ")I", self);
}

JNIEXPORT jint JNICALL FN(GetDefaultSetting)(JNIEnv *env, jobject self)
{
    return callInt(env, "getDefaultSetting", "(" LIB ")I", self);
}

JNIEXPORT jint JNICALL FN(GetPrinterInfo)(JNIEnv *env, jobject self)
{
    return callInt(env, "getPrinterInfo", "(" LIB ")I", self);
}

JNIEXPORT jint JNICALL FN(GetPrintLogUri)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jstring d)
{
    return callInt(env, "getPrintLogUri", "(" LIB STR STR STR STR ")I", self, a, b, c, d);
}

JNIEXPORT jint JNICALL FN(CreateJob)(JNIEnv *env, jobject self, jint type, jstring name, jint size, jobject attrib, jint from, jint to)
{
    return callInt(env, "createJob", "(" LIB "I" STR "I" ATTRIB "II)I", self, type, name, size, attrib, from, to);
}

JNIEXPORT jint JNICALL FN(EndJob)(JNIEnv *env, jobject self)
{
    return callInt(env, "endJob", "(" LIB ")I", self);
}

JNIEXPORT jint JNICALL FN(UploadFile)(JNIEnv *env, jobject self, jstring file, jint size, jint index)
{
    return callInt(env, "uploadFile", "(" LIB STR "II)I", self, file, size, index);
}

JNIEXPORT jint JNICALL FN(GetRenderingStatus)(JNIEnv *env, jobject self)
{
    return callInt(env, "getRenderingStatus", "(" LIB ")I", self);
}

JNIEXPORT jint JNICALL FN(DownloadPreview)(JNIEnv *env, jobject self, jint page, jstring file)
{
    return callInt(env, "downloadPreview", "(" LIB "I" STR ")I", self, page, file);
}

JNIEXPORT jint JNICALL FN(ChangePrintSetting)(JNIEnv *env, jobject self, jobject attrib, jstring a, jstring b, jboolean first)
{
    return callInt(env, "changePrintSetting", "(" LIB ATTRIB STR STR "Z)I", self, attrib, a, b, first);
}

JNIEXPORT jint JNICALL FN(StartPrint)(JNIEnv *env, jobject self, jint from, jint to)
{
    return callInt(env, "startPrint", "(" LIB "II)I", self, from, to);
}
