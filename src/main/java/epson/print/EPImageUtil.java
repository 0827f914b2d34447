package epson.print;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.epson.mobilephone.common.EpLog;

import java.io.IOException;

/**
 * The type Ep image util.
 */
public class EPImageUtil {

    public static final int RETURN_CODE_CANCLE = -0x101;
    public static final String CANCEL_FILE_BASE_NAME = "cancel.dat";


    static {
        try {
            System.loadLibrary("epsimage");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private static EPImageUtil sInstance;

    /**
     * One shared instance (the class keeps no state of its own).
     */
    public static synchronized EPImageUtil getInstance() {
        if (sInstance == null) {
            sInstance = new EPImageUtil();
        }
        return sInstance;
    }

    public native int rotateR90Image(String inImageName, String outImageName);
    public native int rotate180Image(String inImageName, String outImageName);
    public native int rotateR270Image(String inImageName, String outImageName);

    /**
     * Angles other than 90, 180 and 270, including 0, return 0 without calling native code or
     * writing the output file.
     */
    public int rotateImage(String inImageName, String outImageName, int angle) {
        int result = 0;

        switch (angle) {
            case EPImage.EPS_ROTATE_90:
                result = rotateR90Image(inImageName, outImageName);
                break;

            case EPImage.EPS_ROTATE_180:
                result = rotate180Image(inImageName, outImageName);
                break;

            case EPImage.EPS_ROTATE_270:
                result = rotateR270Image(inImageName, outImageName);
                break;

            default:
                result = 0;
                break;
        }

        return result;
    }

    /**
     * jpegを1ビットBMPのピクセルレベルで切り抜き＆ファイル容量制限をする
     *
     * @param inImageName  入力ファイル(Jpeg)
     * @param outImageName 出力ファイル(Bmp1Bit)
     * @param size         出力ファイルの大きさの目安(KB)
     */
    public static native int jpegTo1BitBmpPixelRoundDown(String inImageName, String outImageName,int size);

    /**
     * tiffをビットマップ(*.bmp)に変換
     *
     * @param inImageName  入力ファイル(Tiff)
     * @param outImageName 出力ファイル(Bmp)
     */
    public native int tiff2bmp(String inImageName, String outImageName);

    /**
     * jpegをビットマップ(*.bmp)に変換
     *
     * @param inImageName  入力ファイル(Jpeg)
     * @param outImageName 出力ファイル(Bmp)
     * @param size         出力ファイルの大きさの目安(KB)
     */
    public native int jpg2bmp(String inImageName, String outImageName, int size);

    /**
     * jpegをGrayscaleに変換
     *
     * @param inImageName  入力ファイル(Jpeg)
     * @param outImageName 出力ファイル(Jpeg)
     */
    public native int color2grayscale(String inImageName, String outImageName);

    /**
     * BMPをjpegに変換
     *
     * @param inImageName  入力ファイル(Bmp)
     * @param outImageName 出力ファイル(jpeg)
     * @param shredSize    断片化サイズ
     */
    public native int bmp2jpg(String inImageName, String outImageName, int shredSize);

    /**
     * BMPの縮小
     *
     * @param inImageName      入力ファイル(Bmp)
     * @param outImageName     出力ファイル(Bmp)
     * @param orgX             切り取り左位置(px)
     * @param orgY             切り取り上位置(px)
     * @param cropWidth        切り取り幅(px)
     * @param cropHeight       切り取り高さ(px)
     * @param reduceX          画像Ｘ軸縮小率
     * @param reduceY          画像Ｙ軸縮小率
     * @param printPaperWidth  印字用紙幅
     * @param printPaperHeight 印字用紙高さ
     * @param orientation      用紙向き
     * @param size             出力ファイルの大きさ上限
     * @return 値
     */
    public native int resizeImage(final String inImageName, final String outImageName, int orgX, int orgY, int cropWidth, int cropHeight, int reduceX, int reduceY,
                                  int printPaperWidth,  int printPaperHeight, int orientation,  int size);


    /**
     * 色深度取得
     *
     * @param inImageName 入力ファイル(Bmp)
     * @return 色深度
     */
    public native int getBitCount(final String inImageName);

    /**
     * JPEGに年月を書き込む
     *
     * @param inImageName  入力ファイル(Jpeg)
     * @param outImageName 出力ファイル(Jpeg)
     * @param writeDateYmd 日付書き込み指定
     * @param useDefFont   デフォルトフォント使用指定
     */
    public native int writeDate(String inImageName, String outImageName, int writeDateYmd, int useDefFont);

    /**
     * Check rotate bitmap.
     *
     * @param file   the file
     * @param source the source
     * @return the bitmap
     */
    public Bitmap check_rotate(String file, Bitmap source){
        // Returns the source itself for normal, flipped or unreadable orientations. Otherwise it
        // returns a new bitmap, and the source is not recycled.
        Bitmap ret = source;
        Matrix matrix;
        try{
            ExifInterface exif = new ExifInterface(file);
            int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (tag){
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix = new Matrix();
                    switch (tag){
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.setRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.setRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.setRotate(270);
                            break;
                        default:
                            matrix.setRotate(0);
                    }
                    ret = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
                    break;
                default:
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Gets rotate matrix.
     *
     * @param file the file
     * @return the rotate matrix
     */
    public static Matrix getRotateMatrix(String file){

        Matrix matrix = new Matrix();
        ExifInterface exif;

        try{
            exif = new ExifInterface(file);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1,-1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1,1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                // postRotate then postScale applies the rotation first and the vertical flip
                // second.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(-90);
                    matrix.postScale(1,-1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(90);
                    matrix.postScale(1,-1);
                    break;
                default:
                    matrix = null;
            }
        }catch (Exception e) {
            matrix = null;
        }
        return matrix;
    }

    /**
     * Copy the exif info from the original file to the rotated file
     * @param src  the original file
     * @param dest the rotated file
     */
    public static void copyDateExifInfo(String src, String dest){
        try{
            ExifInterface srcExif = new ExifInterface(src);
            ExifInterface destExif = new ExifInterface(dest);
            destExif.setAttribute(ExifInterface.TAG_DATETIME,srcExif.getAttribute(ExifInterface.TAG_DATETIME));
            destExif.saveAttributes();
        }catch(Exception e){
            EpLog.d("exif info copy failed...");
        }
    }
}
