package com.epson.iprint.prtlogger2.iprint;

/**
 * ファイル関連操作クラス
 */
public class IprintFileUtil {

    static {
        // Loads the native library when the class is first used; getInode depends on it.
        System.loadLibrary("iprintfileutil");
    }

    /**
     * ファイルのi-node取得
     *
     * @param path ファイルパス
     * @return i-node
     */
    public static native long getInode(String path);

}
