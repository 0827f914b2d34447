/*
 * Abstracts the image shown by the preview screen, covering preview, printing, saving, crop input
 * and cleanup of temporary files.
 */
package com.epson.cameracopy.ui;

import android.content.Context;

interface ImagePreviewFile {
    /**
     * イメージが保存ボタンを押せる状態かどうかを返します。
     */
    boolean needSaveButton();

    /**
     * プリント用のファイルを取得します。
     */
    String getPrintFileName();

    /**
     * 指定したディレクトリーに保存を行います。
     * @param saveDirectory 保存先ディレクトリー
     */
    boolean doSave(String saveDirectory);

    String getImageProcFileName(Context context);

    void deleteTemporaryFile();
}
