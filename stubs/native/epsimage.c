/*
 * Stand-in for the maker's native image library libepsimage (epson.image.epsonImage and
 * epson.print.EPImageUtil): binds the native methods the app calls and hands the image work to
 * the Java class standin.EpsImage (javax.imageio). Returns 0 on success, negative on failure.
 */
#include <jni.h>
#include <stdarg.h>

static jint call(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, "standin/EpsImage");
    if (c == NULL) return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL) return -1;
    va_list args;
    va_start(args, sig);
    jint r = (*env)->CallStaticIntMethodV(env, c, m, args);
    va_end(args);
    return r;
}

#define CONVERT "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I"
#define ROTATE "(Ljava/lang/String;Ljava/lang/String;I)I"
#define TWO "(Ljava/lang/String;Ljava/lang/String;)I"

/* epson.image.epsonImage */
JNIEXPORT jint JNICALL Java_epson_image_epsonImage_bmp2Jpg2(JNIEnv *env, jobject o, jstring in, jstring out) {
    return call(env, "convert", CONVERT, in, out, (*env)->NewStringUTF(env, "jpeg"), 90);
}

JNIEXPORT jint JNICALL Java_epson_image_epsonImage_epsmpGetImageSize2(JNIEnv *env, jobject o, jstring in, jintArray size) {
    return call(env, "size", "(Ljava/lang/String;[I)I", in, size);
}

JNIEXPORT jint JNICALL Java_epson_image_epsonImage_epsmpRotateImage2(JNIEnv *env, jobject o, jstring in, jstring out) {
    return call(env, "rotate", ROTATE, in, out, 1);
}

/* epson.print.EPImageUtil */
JNIEXPORT jint JNICALL Java_epson_print_EPImageUtil_rotateR90Image(JNIEnv *env, jobject o, jstring in, jstring out) {
    return call(env, "rotate", ROTATE, in, out, 1);
}

JNIEXPORT jint JNICALL Java_epson_print_EPImageUtil_rotate180Image(JNIEnv *env, jobject o, jstring in, jstring out) {
    return call(env, "rotate", ROTATE, in, out, 2);
}

JNIEXPORT jint JNICALL Java_epson_print_EPImageUtil_rotateR270Image(JNIEnv *env, jobject o, jstring in, jstring out) {
    return call(env, "rotate", ROTATE, in, out, 3);
}

JNIEXPORT jint JNICALL Java_epson_print_EPImageUtil_tiff2bmp(JNIEnv *env, jobject o, jstring in, jstring out) {
    return call(env, "convert", CONVERT, in, out, (*env)->NewStringUTF(env, "bmp"), 0);
}

/* size: the output's size in KB as a guide; a 24-bit BMP is written whatever it is */
JNIEXPORT jint JNICALL Java_epson_print_EPImageUtil_jpg2bmp(JNIEnv *env, jobject o, jstring in, jstring out, jint size) {
    return call(env, "convert", CONVERT, in, out, (*env)->NewStringUTF(env, "bmp"), 0);
}

JNIEXPORT jint JNICALL Java_epson_print_EPImageUtil_color2grayscale(JNIEnv *env, jobject o, jstring in, jstring out) {
    return call(env, "gray", TWO, in, out);
}

/* the callers pass the JPEG quality as the third argument */
JNIEXPORT jint JNICALL Java_epson_print_EPImageUtil_bmp2jpg(JNIEnv *env, jobject o, jstring in, jstring out, jint quality) {
    return call(env, "convert", CONVERT, in, out, (*env)->NewStringUTF(env, "jpeg"), quality);
}

/* the callers pass (outW, outH, srcL, srcT, srcR, srcB, dstL, dstT, dstR, dstB), corners inclusive */
JNIEXPORT jint JNICALL Java_epson_print_EPImageUtil_resizeImage(JNIEnv *env, jobject o, jstring in, jstring out,
        jint outW, jint outH, jint sl, jint st, jint sr, jint sb, jint dl, jint dt, jint dr, jint db) {
    return call(env, "resize", "(Ljava/lang/String;Ljava/lang/String;IIIIIIIIII)I",
            in, out, outW, outH, sl, st, sr, sb, dl, dt, dr, db);
}

/* the callers pass (base BMP, date label BMP, left, top): the label is drawn onto the base in place */
JNIEXPORT jint JNICALL Java_epson_print_EPImageUtil_writeDate(JNIEnv *env, jobject o, jstring base, jstring label,
        jint left, jint top) {
    return call(env, "composite", "(Ljava/lang/String;Ljava/lang/String;II)I", base, label, left, top);
}
