/*
 * The maker's native file helper libiprintfileutil (com.epson.iprint.prtlogger2.iprint.IprintFileUtil):
 * getInode returns the file's i-node number (stat), or -1 when the file can't be read.
 */
#include <jni.h>
#include <sys/stat.h>

JNIEXPORT jlong JNICALL Java_com_epson_iprint_prtlogger2_iprint_IprintFileUtil_getInode(JNIEnv *env, jclass c, jstring path) {
    if (path == NULL) return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return -1;
    struct stat st;
    int r = stat(p, &st);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r == 0 ? (jlong) st.st_ino : -1;
}
