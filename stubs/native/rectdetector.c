/*
 * Stand-in for the maker's native library librectdetector (com.epson.cameracopy.device.RectangleDetector:
 * document edge detection and colour correction on OpenCV Mats): binds the natives the app calls and
 * hands the work to the Java class standin.RectDetector, which uses the app's own OpenCV code.
 */
#include <jni.h>

static jclass detector(JNIEnv *env) {
    return (*env)->FindClass(env, "standin/RectDetector");
}

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig) {
    return c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig);
}

JNIEXPORT jint JNICALL Java_com_epson_cameracopy_device_RectangleDetector_detectAndDrawRectangle2(
        JNIEnv *env, jclass cls, jlong rgba, jint threshold, jint offset, jboolean drawing) {
    jclass c = detector(env);
    jmethodID m = method(env, c, "detect", "(JIIZ)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, rgba, threshold, offset, drawing);
}

JNIEXPORT jint JNICALL Java_com_epson_cameracopy_device_RectangleDetector_paperWhiteCorrection__JJ(
        JNIEnv *env, jclass cls, jlong in, jlong out) {
    jclass c = detector(env);
    jmethodID m = method(env, c, "paperWhite", "(JJ)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, in, out);
}

JNIEXPORT jint JNICALL Java_com_epson_cameracopy_device_RectangleDetector_paperWhiteCorrection__JJLandroid_graphics_Point_2(
        JNIEnv *env, jclass cls, jlong in, jlong out, jobject white) {
    jclass c = detector(env);
    jmethodID m = method(env, c, "paperWhitePoint", "(JJLandroid/graphics/Point;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, in, out, white);
}

JNIEXPORT jobject JNICALL Java_com_epson_cameracopy_device_RectangleDetector_getDefaultPaperWhiteCorrection(
        JNIEnv *env, jclass cls) {
    jclass c = detector(env);
    jmethodID m = method(env, c, "defaultWhitePoint", "()Landroid/graphics/Point;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m);
}

/* SDIC_BCSC passes (in, mask, out) in this order. */
JNIEXPORT jint JNICALL Java_com_epson_cameracopy_device_RectangleDetector_bcsCorrection(
        JNIEnv *env, jclass cls, jlong in, jlong mask, jlong out, jdouble b, jdouble ct, jdouble s) {
    jclass c = detector(env);
    jmethodID m = method(env, c, "bcs", "(JJJDDD)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, in, mask, out, b, ct, s);
}
