/*
 * Copies the image behind a content Uri into a file in the app cache directory (or at a given
 * path), and deletes such files afterwards. The one-argument copyTempImage first reserves a path
 * with createImageTempPath. It then streams the Uri's bytes through copyImage and returns that
 * path, or null on any failure. deleteTempImage removes the file when the caller is done with it.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel.temp;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ImageTemp {
    /**
     * 引数のuriが示す画像を、デフォルトの一時ファイルパスにコピーする。
     *
     * @param context コンテキスト
     * @param uri コピーする画像を示すuri
     * @return 成功ならファイルパスを返す。<br> 失敗なら null を返す。
     */
    public static String copyTempImage(Context context, Uri uri) {
        // File.createTempFile has already created an empty file at this path, so the copy
        // overwrites it.
        return copyTempImage(context, uri, createImageTempPath(context));
    }

    /**
     * 引数のuriが示す画像を、引数のファイルパスにコピーする。
     *
     * @param context コンテキスト
     * @param uri コピーする画像を示すuri
     * @param path ファイルパス
     * @return 成功ならファイルパスを返す。<br> 失敗なら null を返す。
     */
    public static String copyTempImage(Context context, Uri uri, String path) {
        boolean result = copyImage(context, uri, path);
        if (!result) {
            return null;
        }
        return path;
    }

    public static String createImageTempPath(Context context) {
        final String DEFAULT_TEMP_NAME = "tempfile_";
        final String DEFAULT_TEMP_EXT = ".tmp";
        File cacheDir = context.getCacheDir();
        String ret;
        try {
            // createTempFile inserts a unique random part between prefix and suffix and creates
            // the file, so separate calls get distinct names.
            File tmp = File.createTempFile(DEFAULT_TEMP_NAME, DEFAULT_TEMP_EXT, cacheDir);
            ret = tmp.getPath();
        } catch (IOException e) {
            // Fallback of the same tempfile_<random>.tmp form; this file is not created here, only
            // its path is returned.
            String s = UUID.randomUUID().toString();
            ret = new File(cacheDir, DEFAULT_TEMP_NAME + s + DEFAULT_TEMP_EXT).getPath();
        }
        return ret;
    }

    private static boolean copyImage(Context context, Uri uri, String path) {
        File parentDir = new File(path).getParentFile();
        // A path with no parent component, such as "a.tmp", fails here without touching the file
        // system.
        if (parentDir == null)
            return false;
        // The mkdirs result is ignored; if the directory is still missing, opening the
        // FileOutputStream throws FileNotFoundException, handled below.
        parentDir.mkdirs();
        File tempImgPath = new File(path);
        if (path == null)
            return false;

        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            os = new FileOutputStream(tempImgPath);
            // openInputStream may return null, in which case false is returned.
            if (is != null) {
                byte[] buf = new byte[4096];
                for (;;) {
                    int readSize = is.read(buf);
                    if (-1 == readSize)
                        break;
                    try {
                        os.write(buf, 0, readSize);
                    } catch (IOException e) {
                        // A failed write removes the partly written file so no truncated image is
                        // left behind.
                        tempImgPath.delete();
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
            return false;
        } catch (FileNotFoundException e) {
            tempImgPath.delete();
            e.printStackTrace();
        } catch (IOException e) {
            tempImgPath.delete();
            e.printStackTrace();
        } finally {
            // This finally block also runs after the returns above, closing whichever stream was
            // opened.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // A failed close may leave unflushed data, so the file is deleted.
                    tempImgPath.delete();
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public static void deleteTempImage(String path) {
        // A null path is ignored, and a failed delete is silent because its result is discarded.
        if (path == null)
            return;
        File f = new File(path);
        f.delete();
    }
}
