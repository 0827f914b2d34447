/*
 * Stand-in for the maker's native Auto Photo Fix library libapflib (com.epson.sd.common.apf.apflib):
 * binds the natives the app calls. The correction (levels, sharpness, vividness) is done by the
 * Java class standin.EpsImage into the BMP the caller reads.
 */
#include <jni.h>

/*
 * The caller (ApfAdapter.processApf) passes (original image, its Exif orientation, the BMP to
 * correct, already upright, the output BMP, automatic, sharpness, clearly vivid).
 */
JNIEXPORT jint JNICALL Java_com_epson_sd_common_apf_apflib_autoCorrectFile(JNIEnv *env, jobject o, jstring original,
        jint orientation, jstring bmp, jstring out, jboolean automatic, jboolean sharpness, jboolean vivid) {
    jclass c = (*env)->FindClass(env, "standin/EpsImage");
    if (c == NULL) return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "autoCorrect",
            "(Ljava/lang/String;Ljava/lang/String;ZZZ)I");
    if (m == NULL) return -1;
    return (*env)->CallStaticIntMethod(env, c, m, bmp, out, automatic, sharpness, vivid);
}

JNIEXPORT void JNICALL Java_com_epson_sd_common_apf_apflib_setInterruptionFlg(JNIEnv *env, jobject o) {
    jclass c = (*env)->FindClass(env, "standin/EpsImage");
    if (c == NULL) return;
    jfieldID f = (*env)->GetStaticFieldID(env, c, "interrupted", "Z");
    if (f != NULL) (*env)->SetStaticBooleanField(env, c, f, JNI_TRUE);
}
