/*
 * Stand-in for "cifs", the printer's memory-card (SMB) client library bound by
 * com.epson.memcardacc.CifsLib. The memory card is a device, so it is a local folder here:
 *   standin.memcard.dir       the card root (default: <java.io.tmpdir>/standin-memcard); each of its
 *                             sub-folders is one storage of the printer (MEMORYCARD, USBSTORAGE,
 *                             FILESTORE); a storage whose folder is absent has no card inserted.
 *   standin.memcard.user      user name and password the card asks for; with an empty password the
 *   standin.memcard.password  card asks for none. A wrong pair fails with -1205 (login failure).
 * Paths arrive as NUL-terminated UTF-16LE with '\' separators, relative to the connected storage.
 * Results: 0 = failure for init/connect, else 0 = success, -2 = cancelled, -1 = failed, with the
 * library error code (getErrorCode) -1203 for an existing path and -1205 for a login failure.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

#define ERR_FAILED (-1)
#define ERR_PATH_EXISTED (-1203)
#define ERR_LOGIN_FAILURE (-1205)
#define RESULT_CANCELED (-2)

typedef struct {
    char storage[PATH_MAX]; /* folder of the connected storage, "" when none */
    volatile int cancel;
    volatile int error;
} Cifs;

static jfieldID instance_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "mNativeInscance", "J");
}

static Cifs *state(JNIEnv *env, jobject thiz) {
    return (Cifs *)(intptr_t)(*env)->GetLongField(env, thiz, instance_field(env, thiz));
}

/* System.getProperty(name), or def when unset. */
static void setting(JNIEnv *env, const char *name, const char *def, char *out, size_t size) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    if (value == NULL) {
        strncpy(out, def, size - 1);
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        strncpy(out, chars, size - 1);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    out[size - 1] = 0;
}

static void card_root(JNIEnv *env, char *out, size_t size) {
    char tmp[PATH_MAX], def[PATH_MAX];
    setting(env, "java.io.tmpdir", "/tmp", tmp, sizeof tmp);
    snprintf(def, sizeof def, "%s/standin-memcard", tmp);
    setting(env, "standin.memcard.dir", def, out, size);
}

/* NUL-terminated UTF-16LE bytes to UTF-8, with '\' turned into '/'. */
static void utf16le_to_utf8(JNIEnv *env, jbyteArray bytes, char *out, size_t size) {
    jsize n = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    jbyte *b = bytes ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
    size_t o = 0;
    for (jsize i = 0; i + 1 < n; i += 2) {
        uint32_t c = (uint8_t)b[i] | ((uint8_t)b[i + 1] << 8);
        if (c == 0) break;
        if (c >= 0xD800 && c < 0xDC00 && i + 3 < n) {
            uint32_t low = (uint8_t)b[i + 2] | ((uint8_t)b[i + 3] << 8);
            c = 0x10000 + ((c - 0xD800) << 10) + (low - 0xDC00);
            i += 2;
        }
        if (c == '\\') c = '/';
        char u[4];
        int len;
        if (c < 0x80) { u[0] = c; len = 1; }
        else if (c < 0x800) { u[0] = 0xC0 | (c >> 6); u[1] = 0x80 | (c & 0x3F); len = 2; }
        else if (c < 0x10000) { u[0] = 0xE0 | (c >> 12); u[1] = 0x80 | ((c >> 6) & 0x3F); u[2] = 0x80 | (c & 0x3F); len = 3; }
        else { u[0] = 0xF0 | (c >> 18); u[1] = 0x80 | ((c >> 12) & 0x3F); u[2] = 0x80 | ((c >> 6) & 0x3F); u[3] = 0x80 | (c & 0x3F); len = 4; }
        if (o + len >= size) break;
        memcpy(out + o, u, len);
        o += len;
    }
    out[o] = 0;
    if (b) (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
}

/* Appends the UTF-16LE form of a UTF-8 name to buf (grown as needed); returns its byte length. */
static size_t append_utf16le(const char *s, char **buf, size_t *len, size_t *cap) {
    size_t start = *len;
    const unsigned char *p = (const unsigned char *)s;
    while (*p) {
        uint32_t c;
        if (*p < 0x80) c = *p++;
        else if ((*p & 0xE0) == 0xC0) { c = (*p++ & 0x1F) << 6; c |= *p++ & 0x3F; }
        else if ((*p & 0xF0) == 0xE0) { c = (*p++ & 0x0F) << 12; c |= (*p++ & 0x3F) << 6; c |= *p++ & 0x3F; }
        else { c = (*p++ & 0x07) << 18; c |= (*p++ & 0x3F) << 12; c |= (*p++ & 0x3F) << 6; c |= *p++ & 0x3F; }
        uint16_t units[2];
        int n = 1;
        if (c >= 0x10000) {
            c -= 0x10000;
            units[0] = 0xD800 + (c >> 10);
            units[1] = 0xDC00 + (c & 0x3FF);
            n = 2;
        } else {
            units[0] = c;
        }
        for (int i = 0; i < n; i++) {
            if (*len + 2 > *cap) { *cap = *cap * 2 + 64; *buf = realloc(*buf, *cap); }
            (*buf)[(*len)++] = units[i] & 0xFF;
            (*buf)[(*len)++] = units[i] >> 8;
        }
    }
    return *len - start;
}

static void append_bytes(const void *data, size_t n, char **buf, size_t *len, size_t *cap) {
    while (*len + n > *cap) { *cap = *cap * 2 + 64; *buf = realloc(*buf, *cap); }
    memcpy(*buf + *len, data, n);
    *len += n;
}

static jbyteArray to_java(JNIEnv *env, const char *buf, size_t len) {
    jbyteArray result = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize)len, (const jbyte *)buf);
    return result;
}

/* The local path of a path on the connected storage; 0 when no storage is connected. */
static int card_path(JNIEnv *env, Cifs *c, jbyteArray path, char *out, size_t size) {
    char rel[PATH_MAX];
    if (c == NULL || c->storage[0] == 0) return 0;
    utf16le_to_utf8(env, path, rel, sizeof rel);
    const char *r = rel;
    while (*r == '/') r++;
    snprintf(out, size, "%s/%s", c->storage, r);
    return 1;
}

/* Copies in to out in blocks; RESULT_CANCELED once cancel is set, ERR_FAILED on an I/O error. */
static int copy_fd(Cifs *c, int in, int out) {
    char block[65536];
    ssize_t n;
    while ((n = read(in, block, sizeof block)) > 0) {
        if (c->cancel) return RESULT_CANCELED;
        for (ssize_t done = 0; done < n;) {
            ssize_t w = write(out, block + done, n - done);
            if (w < 0) return ERR_FAILED;
            done += w;
        }
    }
    return n < 0 ? ERR_FAILED : 0;
}

static int fail(Cifs *c, int error, int result) {
    if (c) c->error = error;
    return result;
}

static jbyteArray no_list(Cifs *c) {
    fail(c, ERR_FAILED, 0);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_init(JNIEnv *env, jobject thiz, jbyteArray ip, jint timeZone) {
    if (ip == NULL || (*env)->GetArrayLength(env, ip) == 0) return 0;
    Cifs *old = state(env, thiz);
    free(old);
    Cifs *c = calloc(1, sizeof(Cifs));
    (*env)->SetLongField(env, thiz, instance_field(env, thiz), (jlong)(intptr_t)c);
    return 1;
}

JNIEXPORT void JNICALL Java_com_epson_memcardacc_CifsLib_free(JNIEnv *env, jobject thiz) {
    free(state(env, thiz));
    (*env)->SetLongField(env, thiz, instance_field(env, thiz), 0);
}

JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_connectStrageNative(JNIEnv *env, jobject thiz, jbyteArray share, jstring username, jstring password) {
    Cifs *c = state(env, thiz);
    if (c == NULL) return 0;
    c->storage[0] = 0;
    c->cancel = 0;
    c->error = 0;
    char user[256], pass[256];
    setting(env, "standin.memcard.user", "", user, sizeof user);
    setting(env, "standin.memcard.password", "", pass, sizeof pass);
    if (pass[0] != 0) {
        const char *u = username ? (*env)->GetStringUTFChars(env, username, NULL) : NULL;
        const char *p = password ? (*env)->GetStringUTFChars(env, password, NULL) : NULL;
        int ok = u && p && strcmp(u, user) == 0 && strcmp(p, pass) == 0;
        if (u) (*env)->ReleaseStringUTFChars(env, username, u);
        if (p) (*env)->ReleaseStringUTFChars(env, password, p);
        if (!ok) return fail(c, ERR_LOGIN_FAILURE, 0);
    }
    char root[PATH_MAX], name[PATH_MAX], dir[PATH_MAX];
    card_root(env, root, sizeof root);
    utf16le_to_utf8(env, share, name, sizeof name);
    snprintf(dir, sizeof dir, "%s/%s", root, name);
    struct stat st;
    if (name[0] == 0 || stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) return fail(c, ERR_FAILED, 0);
    strncpy(c->storage, dir, sizeof c->storage - 1);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_disConnectStrage(JNIEnv *env, jobject thiz) {
    Cifs *c = state(env, thiz);
    if (c == NULL) return 0;
    c->storage[0] = 0;
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_com_epson_memcardacc_CifsLib_getStrageNames(JNIEnv *env, jobject thiz) {
    Cifs *c = state(env, thiz);
    char root[PATH_MAX], path[PATH_MAX];
    card_root(env, root, sizeof root);
    DIR *d = opendir(root);
    if (d == NULL) return no_list(c);
    char *buf = NULL;
    size_t len = 0, cap = 0;
    struct dirent *e;
    struct stat st;
    while ((e = readdir(d)) != NULL) {
        snprintf(path, sizeof path, "%s/%s", root, e->d_name);
        if (e->d_name[0] == '.' || stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) continue;
        append_utf16le(e->d_name, &buf, &len, &cap);
        append_bytes("\0\0", 2, &buf, &len, &cap);
    }
    closedir(d);
    jbyteArray result = to_java(env, buf, len);
    free(buf);
    return result;
}

/* Records of a 4-byte LE attribute (0x10 folder, 0x02 hidden), a 2-byte LE name length, the name. */
JNIEXPORT jbyteArray JNICALL Java_com_epson_memcardacc_CifsLib_getFileList(JNIEnv *env, jobject thiz, jbyteArray dirPath) {
    Cifs *c = state(env, thiz);
    char dir[PATH_MAX], path[PATH_MAX];
    if (!card_path(env, c, dirPath, dir, sizeof dir)) return no_list(c);
    DIR *d = opendir(dir);
    if (d == NULL) return no_list(c);
    char *buf = NULL;
    size_t len = 0, cap = 0;
    struct dirent *e;
    struct stat st;
    while ((e = readdir(d)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (stat(path, &st) != 0) continue;
        uint32_t attr = (S_ISDIR(st.st_mode) ? 0x10 : 0) | (e->d_name[0] == '.' ? 0x02 : 0);
        unsigned char head[6] = {attr & 0xFF, (attr >> 8) & 0xFF, (attr >> 16) & 0xFF, attr >> 24, 0, 0};
        size_t at = len;
        append_bytes(head, sizeof head, &buf, &len, &cap);
        size_t n = append_utf16le(e->d_name, &buf, &len, &cap);
        buf[at + 4] = n & 0xFF;
        buf[at + 5] = (n >> 8) & 0xFF;
    }
    closedir(d);
    jbyteArray result = to_java(env, buf, len);
    free(buf);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_epson_memcardacc_CifsLib_getFileSize(JNIEnv *env, jobject thiz, jbyteArray filePath) {
    Cifs *c = state(env, thiz);
    char path[PATH_MAX];
    struct stat st;
    if (!card_path(env, c, filePath, path, sizeof path) || stat(path, &st) != 0) return fail(c, ERR_FAILED, -1);
    return st.st_size;
}

JNIEXPORT jlong JNICALL Java_com_epson_memcardacc_CifsLib_getFreeUnit(JNIEnv *env, jobject thiz) {
    Cifs *c = state(env, thiz);
    struct statvfs vfs;
    if (c == NULL || c->storage[0] == 0 || statvfs(c->storage, &vfs) != 0) return fail(c, ERR_FAILED, -1);
    return (jlong)vfs.f_bavail;
}

JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_getUnitSize(JNIEnv *env, jobject thiz) {
    Cifs *c = state(env, thiz);
    struct statvfs vfs;
    if (c == NULL || c->storage[0] == 0 || statvfs(c->storage, &vfs) != 0) return fail(c, ERR_FAILED, -1);
    return (jint)vfs.f_frsize;
}

static int read_to_fd(JNIEnv *env, Cifs *c, jbyteArray from, int out) {
    char path[PATH_MAX];
    if (!card_path(env, c, from, path, sizeof path)) return fail(c, ERR_FAILED, ERR_FAILED);
    c->error = 0;
    int in = open(path, O_RDONLY);
    if (in < 0) return fail(c, ERR_FAILED, ERR_FAILED);
    int result = copy_fd(c, in, out);
    close(in);
    return result == ERR_FAILED ? fail(c, ERR_FAILED, ERR_FAILED) : result;
}

JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_readFromPrinterMemcard(JNIEnv *env, jobject thiz, jbyteArray from, jstring toLocal) {
    Cifs *c = state(env, thiz);
    const char *local = (*env)->GetStringUTFChars(env, toLocal, NULL);
    int out = open(local, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    (*env)->ReleaseStringUTFChars(env, toLocal, local);
    if (out < 0) return fail(c, ERR_FAILED, ERR_FAILED);
    int result = read_to_fd(env, c, from, out);
    close(out);
    return result;
}

JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_readFromPrinterMemcardUseFD(JNIEnv *env, jobject thiz, jbyteArray from, jint fd) {
    return read_to_fd(env, state(env, thiz), from, fd);
}

/* option is the file's size; an existing target fails with -1203 and is left as it is. */
JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_writeToPrinterMemcard(JNIEnv *env, jobject thiz, jstring fromLocal, jbyteArray to, jint option) {
    Cifs *c = state(env, thiz);
    char path[PATH_MAX];
    if (!card_path(env, c, to, path, sizeof path)) return fail(c, ERR_FAILED, ERR_FAILED);
    c->error = 0;
    const char *local = (*env)->GetStringUTFChars(env, fromLocal, NULL);
    int in = open(local, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, fromLocal, local);
    if (in < 0) return fail(c, ERR_FAILED, ERR_FAILED);
    int out = open(path, O_WRONLY | O_CREAT | O_EXCL, 0644);
    if (out < 0) {
        int existed = errno == EEXIST;
        close(in);
        return fail(c, existed ? ERR_PATH_EXISTED : ERR_FAILED, ERR_FAILED);
    }
    int result = copy_fd(c, in, out);
    close(in);
    close(out);
    return result == ERR_FAILED ? fail(c, ERR_FAILED, ERR_FAILED) : result;
}

JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_createDirectory(JNIEnv *env, jobject thiz, jbyteArray name) {
    Cifs *c = state(env, thiz);
    char path[PATH_MAX];
    if (!card_path(env, c, name, path, sizeof path)) return fail(c, ERR_FAILED, ERR_FAILED);
    c->error = 0;
    if (mkdir(path, 0755) != 0) {
        return errno == EEXIST ? fail(c, ERR_PATH_EXISTED, ERR_PATH_EXISTED) : fail(c, ERR_FAILED, ERR_FAILED);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_deleteDirectory(JNIEnv *env, jobject thiz, jbyteArray name) {
    Cifs *c = state(env, thiz);
    char path[PATH_MAX];
    if (!card_path(env, c, name, path, sizeof path) || rmdir(path) != 0) return fail(c, ERR_FAILED, ERR_FAILED);
    c->error = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_deleteFile(JNIEnv *env, jobject thiz, jbyteArray name) {
    Cifs *c = state(env, thiz);
    char path[PATH_MAX];
    if (!card_path(env, c, name, path, sizeof path) || unlink(path) != 0) return fail(c, ERR_FAILED, ERR_FAILED);
    c->error = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_com_epson_memcardacc_CifsLib_cancel(JNIEnv *env, jobject thiz) {
    Cifs *c = state(env, thiz);
    if (c) c->cancel = 1;
}

JNIEXPORT void JNICALL Java_com_epson_memcardacc_CifsLib_cancelByFileSizeZero(JNIEnv *env, jobject thiz) {
    Cifs *c = state(env, thiz);
    if (c) c->cancel = 1;
}

JNIEXPORT jint JNICALL Java_com_epson_memcardacc_CifsLib_getErrorCode(JNIEnv *env, jobject thiz) {
    Cifs *c = state(env, thiz);
    return c ? c->error : 0;
}
