/*
 * Copies an image from a content or file URI into a local file, and creates and deletes temporary
 * file paths in the app cache directory. A caller typically gets a path from createImageTempPath
 * and passes it to copyTempImage. copyTempImage returns that same path only if copyImage wrote the
 * whole stream. The caller later removes the file with deleteTempImage.
 */
package epson.common.imageselect;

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
     * @param context     Context
     * @param imageUri    コピーするContentProvideのURI
     * @param newFileName コピー先のファイルパス
     *
     * @return 成功:コピー先のファイルパス　失敗：null
     */
    public static String
    copyTempImage(Context context, Uri imageUri, String newFileName) {
        // Returns the caller's own path string on success, so null is the only failure signal.
        if (copyImage(context, imageUri, newFileName)) {
            return newFileName;
        } else {
            return null;
        }
    }

    /**
     * 一時的に利用するファイルのパス(絶対パス)を作成する。
     */
    public static String createImageTempPath(Context context) {
        // ローカルディレクトリを取得する。
        File cacheDir = context.getCacheDir();

        // ファイル名を決める。
        String fileName;
        try {
            // createTempFile picks a unique name and also creates an empty file; the UUID fallback
            // only builds a name. The FileOutputStream in copyImage works either way.
            File fImgTemp = File
                .createTempFile("tempfile_", ".tmp", cacheDir);
            fileName = fImgTemp.getPath();
        } catch (IOException e) {
            String sGUID = UUID.randomUUID().toString();
            fileName = new File(cacheDir, "tempfile_" + sGUID + ".tmp")
                .getPath();
        }
        return fileName;
    }

    /**
     * imageUriに指定されたものをローカルにコピーする
     * imageUriは、ContentProviderの画像、または、Fileのアクセスが前提
     *
     * @param imageUri contentProviderから取得した画像のURI
     * @param fileName コピーするファイル名(path+名前)
     */
    private static boolean
    copyImage(Context context, Uri imageUri, String fileName) {
        // A bare name such as "a.tmp" has no parent, so it is rejected before any directory or
        // stream is opened.
        if (new File(fileName).getParentFile() == null)
        {
            return false;
        }
        // ローカルに該当するイメージをコピーする
        File dir = new File(fileName).getParentFile();
        // The mkdirs result is ignored; if the directory is still missing, opening the output
        // throws FileNotFoundException, which is caught below and returns false.
        dir.mkdirs();

        File file = new File(fileName);

        // fileに書き込む(出力)
        boolean copyFlag = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            try {
                // ContentProviderから画像を読み込む
                inputStream = context.getContentResolver()
                    .openInputStream(imageUri);
                outputStream = new FileOutputStream(file);
                // A null stream from the resolver leaves copyFlag false, so the copy reports
                // failure.
                if (inputStream != null) {
                    int readBuffer = 0;
                    byte[] buff = new byte[4096];
                    // Copies in 4096-byte chunks until read returns -1; only a completed loop sets
                    // copyFlag.
                    while ((readBuffer = inputStream.read(buff)) != -1) {
                        try {
                            outputStream.write(buff, 0, readBuffer);
                        } catch (IOException e) {
                            // 書き込み失敗時はファイルを削除して失敗を返す
                            file.delete();
                            e.printStackTrace();
                            return false;
                        }
                    }
                    copyFlag = true;
                }
            } catch (FileNotFoundException e) {
                file.delete();
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                file.delete();
                e.printStackTrace();
                return false;
            }
        } finally {
            // This finally block runs after every early return above. Each close has its own try,
            // so a failure closing the input still lets the output be closed.
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (null != outputStream) {
                    outputStream.close();
                }
            } catch (IOException e) {
                file.delete();
                e.printStackTrace();
            }
        }

        return copyFlag;
    }

    public static void deleteTempImage(String filename) {
        if (filename != null) {
            new File(filename).delete();
        }
    }
}
