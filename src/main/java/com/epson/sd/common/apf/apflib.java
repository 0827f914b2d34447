/*
 * Java front end to a native photo auto-correction library. Each apfFile overload checks its
 * arguments in Java, replaces a negative orientation with one read from the input image's Exif
 * data, then calls one of four private native methods. It turns the native integer result into a
 * boolean, and 0 is the only success value. Path overloads pass file names and a working
 * directory; descriptor overloads pass raw descriptor numbers and use the FileDescriptor object
 * only for the Exif lookup. interrupt forwards to a native flag, and isDspEpsonColorLogo is a
 * separate pure check against lists held in EpsonColorLogoList.
 */
package com.epson.sd.common.apf;

import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;

/**
 * APF(Auto Photo Fix)
 *
 * APFによるファイル指定の画像補正を行う
 *
 * 処理時間が必要とする。本ライブラリはメインスレッドで実行しないこと
 */
public class apflib {

    static {
        // Runs once when the class is initialised; if the native library cannot be loaded, the
        // class fails to initialise and none of its methods can be used.
        System.loadLibrary("apflib");
    }

    /**
     * ガンマ補正デフォルト値インクリメント指定値
     */
    public static final int EPS_APF_INCREMENT_OF_CORRECTION_VALUE = 10;

    /**
     * 輪郭強調の最適値指定値
     */
    public static final int EPS_APF_SHRPNESS_OPTIMUN_VALUE = 30;


    /**
     * 指定の画像をAPFを適用し既定の補正設定で画像修正を行う
     *
     * @param fileName 入力画像ファイルの絶対パス(入力画像とは回転補正済JPEG)
     * @param orientation 画像の方向補正を示す値。<br/>
     *                    負の値=fileNameからExifのOrientationTagの値を取得し本メソッド内で設定する。<br/>
     * @param fileNameApf 生成保存する出力画像ファイルの絶対パス<br/>
     * @param appMemoryDir アプリのメモリファイルディレクトリ(アプリのfilesDirで取得する)<br/>
     *
     * @return true=成功、false=失敗<br/>
     */
    public boolean apfFile(String fileName,
                           int orientation,
                           String fileNameApf,
                           String appMemoryDir) {

        // Preconditions for the default-settings path call: a null or zero-length output path or
        // memory directory, or any orientation above 8, returns false before any native work.
        // Every negative orientation, not just -1, is accepted and later replaced.
        if (isEmpty(fileNameApf) || isEmpty(appMemoryDir) || orientation > 8) {
            return false;
        }

        int ori = orientation;
        // A negative value is swapped for the raw Exif orientation tag of the input file, which is
        // 0 when the tag is missing or the file cannot be read; that number goes to the native
        // code as is.
        if(ori < 0) {
            // 回転角度取得
            ori = exifOrientation(fileName);
        }
        // Fixed defaults: spot removal on, colour reversal and automatic rotation off. Any
        // non-zero native code becomes false, so callers never see the specific native error.
        int res = autoCorrectFile(fileName, ori, fileNameApf,appMemoryDir,true,false,false);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 指定の画像をAPFを適用し既定の補正設定で画像修正を行う
     *
     * @param fdIn 入力画像ファイルのファイルディスクリプタ番号
     * @param fileDscriptor 入力画像ファイルのファイルディスクリプタ(入力画像とは回転補正済JPEG)
     * @param orientation 画像の方向補正を示す値。<br/>
     *                    負の値=fileDscriptorからExifのOrientationTagの値を取得し本メソッド内で設定する。<br/>
     * @param fdApf 出力画像ファイルのファイルディスクリプタ番号<br/>
     * @param fdMem アプリのメモリファイルのファイルディスクリプタ番号<br/>
     *
     * @return true=成功、false=失敗<br/>
     */
    public boolean apfFile(int fdIn,
                           FileDescriptor fileDscriptor,
                           int orientation,
                           int fdApf,
                           int fdMem) {

        // Descriptor form of the same check: an output or memory descriptor numbered 0 is
        // rejected, as is an orientation above 8; fdIn is not tested here and goes straight to the
        // native call.
        if (fdApf == 0 || fdMem == 0 || orientation > 8) {
            return false;
        }

        int ori = orientation;
        // Orientation is read through fileDscriptor while the native call reads pixels through
        // fdIn, so both must refer to the same image for the orientation to match it.
        if(ori < 0) {
            // 回転角度取得
            ori = exifOrientation(fileDscriptor);
        }
        // Same fixed defaults as the path version: spot removal only.
        int res = autoCorrectFileFd(fdIn, ori, fdApf,fdMem,true,false,false);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 指定の画像をAPFを適用し画像修正を行う
     *
     * @param fileName 入力画像ファイルの絶対パス(入力画像とは回転補正済JPEG)
     *
     * @param orientation 画像の方向補正を示す値。<br/>
     *                    APFライブラリ独自の値を指定するため注意が必要<br/>
     *                    -1=fileNameからExifのOrientationTagの値を取得し本メソッド内で設定する。<br/>
     *                    0=回転しない<br/>
     *                    1=反時計方向に5度回転<br/>
     *                    2=反時計方向に10度回転<br/>
     *                    3=右90度回転<br/>
     *                    4=右180度回転<br/>
     *                    5=左90度回転<br/>
     *                    6=時計方向に5度回転<br/>
     *                    7=時計方向に10度回転<br/>
     *                    8=さらにY軸で上下反転<br/>
     *
     *
     * @param fileNameApf 生成保存する出力画像ファイルの絶対パス<br/>
     * @param appMemoryDir アプリのメモリファイルディレクトリ(アプリのfilesDirで取得する)<br/>
     * @param bExcludeSpot 小さい点を除去するか指定する<br/>
     * @param bColReverse 色反転が必要か指定する<br/>
     * @param bRotating 自動回転を行うか指定する<br/>
     *
     * @return true=成功、false=失敗<br/>
     */
    public boolean apfFile(String fileName,
                           int orientation,
                           String fileNameApf,
                           String appMemoryDir,
                           boolean bExcludeSpot,
                           boolean bColReverse,
                           boolean bRotating) {

        if (isEmpty(fileNameApf) || isEmpty(appMemoryDir) || orientation > 8) {
            return false;
        }
        // At least one of spot removal or colour reversal must be requested; for example (false,
        // false, true) fails here, because automatic rotation alone is not accepted.
        if (!bExcludeSpot && !bColReverse) {
            return false;
        }

        int ori = orientation;
        if(ori < 0) {
            // 回転角度取得
            ori = exifOrientation(fileName);
        }
        // All three flags are passed through as given, in the order the native signature expects.
        int res = autoCorrectFile(fileName, ori, fileNameApf,appMemoryDir,bExcludeSpot,bColReverse,bRotating);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 指定の画像をAPFを適用し画像修正を行う
     *
     * @param fdIn 入力画像ファイルのファイルディスクリプタ番号
     * @param fileDscriptor 入力画像ファイルのファイルディスクリプタ(入力画像とは回転補正済JPEG)
     *
     * @param orientation 画像の方向補正を示す値。<br/>
     *                    APFライブラリ独自の値を指定するため注意が必要<br/>
     *                    -1=fileDscriptorからExifのOrientationTagの値を取得し本メソッド内で設定する。<br/>
     *                    0=回転しない<br/>
     *                    1=反時計方向に5度回転<br/>
     *                    2=反時計方向に10度回転<br/>
     *                    3=右90度回転<br/>
     *                    4=右180度回転<br/>
     *                    5=左90度回転<br/>
     *                    6=時計方向に5度回転<br/>
     *                    7=時計方向に10度回転<br/>
     *                    8=さらにY軸で上下反転<br/>
     *
     * @param fdApf 出力画像ファイルのファイルディスクリプタ番号<br/>
     * @param fdMem アプリのメモリファイルのファイルディスクリプタ番号<br/>
     * @param bExcludeSpot 小さい点を除去するか指定する<br/>
     * @param bColReverse 色反転が必要か指定する<br/>
     * @param bRotating 自動回転を行うか指定する<br/>
     *
     * @return true=成功、false=失敗<br/>
     */
    public boolean apfFile(int fdIn,
                           FileDescriptor fileDscriptor,
                           int orientation,
                           int fdApf,
                           int fdMem,
                           boolean bExcludeSpot,
                           boolean bColReverse,
                           boolean bRotating) {

        if (fdApf == 0 || fdMem == 0 || orientation > 8) {
            return false;
        }
        // Same rule as the path overload: rotation on its own, with both other flags false,
        // returns false.
        if (!bExcludeSpot && !bColReverse) {
            return false;
        }

        int ori = orientation;
        if(ori < 0) {
            // 回転角度取得
            ori = exifOrientation(fileDscriptor);
        }
        // Flags reach autoCorrectFileFd in the same order as in the path overload.
        int res = autoCorrectFileFd(fdIn, ori, fdApf,fdMem,bExcludeSpot,bColReverse,bRotating);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 指定の画像をAPFを適用し画像修正を行う
     *
     * @param fileName 入力画像ファイルの絶対パス(入力画像とは回転補正済JPEG)
     *
     * @param orientation 画像の方向補正を示す値。<br/>
     *                    APFライブラリ独自の値を指定するため注意が必要<br/>
     *                    -1=fileNameからExifのOrientationTagの値を取得し本メソッド内で設定する。<br/>
     *                    0=回転しない<br/>
     *                    1=反時計方向に5度回転<br/>
     *                    2=反時計方向に10度回転<br/>
     *                    3=右90度回転<br/>
     *                    4=右180度回転<br/>
     *                    5=左90度回転<br/>
     *                    6=時計方向に5度回転<br/>
     *                    7=時計方向に10度回転<br/>
     *                    8=さらにY軸で上下反転<br/>
     *
     *
     * @param fileNameApf 生成保存する出力画像ファイルの絶対パス<br/>
     * @param appMemoryDir アプリのメモリファイルディレクトリ(アプリのfilesDirで取得する)<br/>
     * @param bExcludeSpot 小さい点を除去するか指定する<br/>
     * @param bContrastSet コントラスを変更させるか指定する<br/>
     * @param incrementValue EpsSD_ALP_SetAutoCorrectParam()のnDefaultQは1のインクリメント指定値<br/>
     *                       +方向の画像となる。<br/>
     *                       10で明るくなる<br/>
     * @param decrementValue EpsSD_ALP_SetAutoCorrectParam()のnDefaultQは1のデクリメント指定値<br/>
     *                        -方向の画像となる。<br/>
     *                        EpsSD_ALP_SetAutoCorrectParam()のnDefaultQは0を指定した値からのデクリメントとなる<br/>
     *                        0=デクリメントしない<br/>
     *                        50で50程度デクリメントする<br/>
     * @param sharpnessValue シャープネス(輪郭強調)をEPS_APF_SHRPNESS_OPTIMUN_VALUE=30を差し引いた値<br/>
     *                       (差し引くのは最適値をほぼ0とする為)<br/>
     *                       分で指定する<br/>
     *                       0=EPS_APF_SHRPNESS_OPTIMUN_VALUE補正をしない<br/>
     *                       EPS_APF_SHRPNESS_OPTIMUN_VALUEにて最適内部値(無ぼかし内部値)に補正<br/>
     *                       -30=EPS_APF_SHRPNESS_OPTIMUN_VALUEにてほぼ無効となる<br/>
     *                       30=EPS_APF_SHRPNESS_OPTIMUN_VALUE*2の大きめの内部値に補正<br/>
     *                       60=EPS_APF_SHRPNESS_OPTIMUN_VALUE*3の大きめの内部値に補正<br/>
     * @return true=成功、false=失敗<br/>
     */
    public boolean apfFile(String fileName,
                           int orientation,
                           String fileNameApf,
                           String appMemoryDir,
                           boolean bExcludeSpot,
                           boolean bContrastSet,
                           int incrementValue,
                           int decrementValue,
                           int sharpnessValue) {

        if (isEmpty(fileNameApf) || isEmpty(appMemoryDir) || orientation > 8) {
            return false;
        }
        // At least one of spot removal or contrast change must be requested, otherwise the call
        // fails without native work.
        if (!bExcludeSpot && !bContrastSet) {
            return false;
        }
        // incrementValue must lie in -128..127, the span of a signed byte, but only when contrast
        // is changed; with bContrastSet false any value passes. decrementValue and sharpnessValue
        // get no range check on the Java side. Example: increment 200 with contrast on returns
        // false; 200 with contrast off reaches the native call.
        if (bContrastSet && (incrementValue > 127 || incrementValue < -128)) {
            // 値の範囲チェック
            return false;
        }

        int ori = orientation;
        if(ori < 0) {
            // 回転角度取得
            ori = exifOrientation(fileName);
        }
        // The three numeric values reach the native call exactly as given; no constant from this
        // class is added to or subtracted from them here.
        int res = autoCorrectFileWithValue(fileName, ori, fileNameApf,appMemoryDir,bExcludeSpot,bContrastSet,incrementValue,decrementValue,sharpnessValue);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 指定の画像をAPFを適用し画像修正を行う
     *
     * @param fdIn 入力画像ファイルのファイルディスクリプタ番号
     * @param fileDscriptor 入力画像ファイルのファイルディスクリプタ(入力画像とは回転補正済JPEG)
     *
     * @param orientation 画像の方向補正を示す値。<br/>
     *                    APFライブラリ独自の値を指定するため注意が必要<br/>
     *                    -1=fileDscriptorからExifのOrientationTagの値を取得し本メソッド内で設定する。<br/>
     *                    0=回転しない<br/>
     *                    1=反時計方向に5度回転<br/>
     *                    2=反時計方向に10度回転<br/>
     *                    3=右90度回転<br/>
     *                    4=右180度回転<br/>
     *                    5=左90度回転<br/>
     *                    6=時計方向に5度回転<br/>
     *                    7=時計方向に10度回転<br/>
     *                    8=さらにY軸で上下反転<br/>
     *
     *
     * @param fdApf 出力画像ファイルのファイルディスクリプタ番号<br/>
     * @param fdMem アプリのメモリファイルのファイルディスクリプタ番号<br/>
     * @param bExcludeSpot 小さい点を除去するか指定する<br/>
     * @param bContrastSet コントラスを変更させるか指定する<br/>
     * @param incrementValue EpsSD_ALP_SetAutoCorrectParam()のnDefaultQは1のインクリメント指定値<br/>
     *                       +方向の画像となる。<br/>
     *                       10で明るくなる<br/>
     * @param decrementValue EpsSD_ALP_SetAutoCorrectParam()のnDefaultQは1のデクリメント指定値<br/>
     *                        -方向の画像となる。<br/>
     *                        EpsSD_ALP_SetAutoCorrectParam()のnDefaultQは0を指定した値からのデクリメントとなる<br/>
     *                        0=デクリメントしない<br/>
     *                        50で50程度デクリメントする<br/>
     * @param sharpnessValue シャープネス(輪郭強調)をEPS_APF_SHRPNESS_OPTIMUN_VALUE=30を差し引いた値<br/>
     *                       (差し引くのは最適値をほぼ0とする為)<br/>
     *                       分で指定する<br/>
     *                       0=EPS_APF_SHRPNESS_OPTIMUN_VALUE補正をしない<br/>
     *                       EPS_APF_SHRPNESS_OPTIMUN_VALUEにて最適内部値(無ぼかし内部値)に補正<br/>
     *                       -30=EPS_APF_SHRPNESS_OPTIMUN_VALUEにてほぼ無効となる<br/>
     *                       30=EPS_APF_SHRPNESS_OPTIMUN_VALUE*2の大きめの内部値に補正<br/>
     *                       60=EPS_APF_SHRPNESS_OPTIMUN_VALUE*3の大きめの内部値に補正<br/>
     * @return true=成功、false=失敗<br/>
     */
    public boolean apfFile(int fdIn,
                           FileDescriptor fileDscriptor,
                           int orientation,
                           int fdApf,
                           int fdMem,
                           boolean bExcludeSpot,
                           boolean bContrastSet,
                           int incrementValue,
                           int decrementValue,
                           int sharpnessValue) {

        // Same descriptor checks as the shorter descriptor overloads: 0 for fdApf or fdMem, or an
        // orientation above 8, fails.
        if (fdApf == 0 || fdMem == 0|| orientation > 8) {
            return false;
        }
        if (!bExcludeSpot && !bContrastSet) {
            return false;
        }
        // Same -128..127 limit on incrementValue, enforced only when bContrastSet is true.
        if (bContrastSet && (incrementValue > 127 || incrementValue < -128)) {
            // 値の範囲チェック
            return false;
        }

        int ori = orientation;
        if(ori < 0) {
            // 回転角度取得
            ori = exifOrientation(fileDscriptor);
        }
        // fdIn supplies the pixels; fileDscriptor was read only if the orientation was negative.
        int res = autoCorrectFileWithValueFd (fdIn, ori, fdApf,fdMem,bExcludeSpot,bContrastSet,incrementValue,decrementValue,sharpnessValue);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 画像のExifのOrientationTagの値を抽出し値を戻す
     *
     * @param fileName 画像ファイルの絶対パス<br/>
     * @return ExifのOrientationTagの値(取得できない場合は0)
     */
    public int exifOrientation(String fileName) {
        // Starts at 0, so an IOException, such as one from an unreadable path, and a missing tag
        // give the same result; callers cannot tell them apart.
        int ori = 0;
        try {
            ExifInterface exif = new ExifInterface(fileName);
            // The second argument is the value returned when the image has no orientation tag; the
            // standard Exif orientation values otherwise run from 1 to 8.
            ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {

        }
        return ori;
    }

    /**
     * 画像のExifのOrientationTagの値を抽出し値を戻す
     *
     * @param fileDscriptor 画像ファイルディスクリプタ<br/>
     * @return ExifのOrientationTagの値(取得できない場合は0)
     */
    public int exifOrientation(FileDescriptor fileDscriptor) {
        int ori = 0;
        try {
            // Same lookup as the path version, but ExifInterface reads through the descriptor; an
            // IOException again leaves 0.
            ExifInterface exif = new ExifInterface(fileDscriptor);
            ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {

        }
        return ori;
    }

    /**
     * 補正処理を中断する
     */
    public void interrupt() {
        // Only sets a flag inside the native library and returns at once; whether a correction
        // already running stops depends on the native code reading that flag.
        setInterruptionFlg();
    }

    /**
     * EPSONのエフェクトペーパー印刷時にエプソンのロゴを入れる為に色情報を利用する
     *
     * @param DeviceId 画像ファイルDeviceId(機種ID)
     * @param MediaTypeId Mediatype種類
     * @param ColorMode 色モード(白黒、カラー)
     * @param bEpsonApp true=Epson標準アプリ
     * @return true=エプソンのロゴを入れる、false=エプソンのロゴは入れない
     */
    public boolean isDspEpsonColorLogo(String DeviceId, int MediaTypeId, int ColorMode, boolean bEpsonApp) {
        // Epsonアプリでない場合エプソンロゴは入れない
        if (bEpsonApp == false) {
            return false;
        }

        // カラー印刷のみ対象
        if (ColorMode != EPS_CM_COLOR) {
            return false;
        }

        // エフェクトペーパー以外は除外
        if (!Arrays.asList(EpsonColorLogoList.getMediatypeidlist()).contains(MediaTypeId)) {
            return false;
        }

        // 対応機種以外は除外
        if (!Arrays.asList(EpsonColorLogoList.getDeviceIDList()).contains(DeviceId)) {
            return false;
        }
        // Reached only when all four checks pass: bEpsonApp is true, ColorMode equals EPS_CM_COLOR
        // (0), the media type is in the media-type list and the device ID is in the device list.
        // The cheaper flag and mode checks run before the list lookups.
        return true;
    }

    /**
     * 文字列が異常か確認する。
     * @param str 対象の文字列
     * @return true=異常、false=正常
     */
    private static boolean isEmpty(String str) {
        // Whitespace-only strings such as " " count as non-empty and pass the checks.
        if(str == null || str.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Native methods implemented in the library loaded by the static block; the wrappers above
     * treat a return of 0 as success and every other value as failure.
     */
    private native int autoCorrectFile(
            String in,
            int orientation,
            String out,
            String memoryPath,
            boolean bExcludeSpot,
            boolean bColReverse,
            boolean bRotating);

    /**
     * Takes plain int descriptor numbers, not FileDescriptor objects, for input, output and
     * memory.
     */
    private native int autoCorrectFileFd(
            int fdIn,
            int orientation,
            int fdApf,
            int fdMem,
            boolean bExcludeSpot,
            boolean bColReverse,
            boolean bRotating);


    private native int autoCorrectFileWithValue(
            String in,
            int orientation,
            String out,
            String memoryPath,
            boolean bExcludeSpot,
            boolean bContrastSet,
            int incrementValue,
            int decrementValue,
            int sharpnessValue);

    /**
     * Descriptor counterpart of autoCorrectFileWithValue, with the same numeric parameters.
     */
    private native int autoCorrectFileWithValueFd(
            int fdIn,
            int orientation,
            int fdApf,
            int fdMem,
            boolean bExcludeSpot,
            boolean bContrastSet,
            int incrementValue,
            int decrementValue,
            int sharpnessValue);


    /**
     * Backs interrupt(); it returns nothing, so the Java side cannot tell whether an operation was
     * running.
     */
    private native void setInterruptionFlg();

    /**
     * Only this ColorMode value passes the colour check in isDspEpsonColorLogo; any other mode
     * returns false.
     */
    private static final int EPS_CM_COLOR = 0; //PrintModeのカラー時
}
