/*
 * Works out how large a scanned manuscript image will print, in pixels at a given DPI and in
 * millimetres or inches. The constructor picks a paper-type adapter from the document size's paper
 * id, then reads the image file's dimensions and fits them, with aspect ratio kept, inside the
 * adapter's page size at that DPI. The pixel size is computed once at construction and stored; the
 * physical-size and unit getters convert it on each call using the adapter's unit type. load
 * builds an instance from the currently registered document size and the current print mode's
 * resolution.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.epson.cameracopy.alt.AdditionalPrinterInfo;

import epson.common.ImageUtil;
import epson.print.R;

/**
 * 原稿のサイズを管理するクラス
 */
public class ManuscriptSize {
    // 定数
    public static final double INCH_MM = 25.4;

    // 測定単位：(内部値)
    public static final int SCALE_TYPE_MM = 1;
    public static final int SCALE_TYPE_INCH = 2;

    /**
     * Used both to ask the adapter for the page's pixel size and to convert pixels back to
     * physical units, so both results refer to the same resolution.
     */
    private int mBaseDpi;
    private ManuscriptTypeAdapter mManuscriptTypeAdapter;
    private Point mManuscriptPixelSize; // 用紙サイズに合わせた原稿画像のピクセルサイズ(縦横方向とも)
    private String mManuscriptFileName; // 原稿ファイル名

    /**
     * コンストラクタ
     *
     * @param documentSizeInfo 原稿サイズ情報
     * @param manuscriptFileName 原稿ファイル
     * @param baseDpi 計算で使うDPI
     */
    public ManuscriptSize(DocumentSizeInfo documentSizeInfo, String manuscriptFileName, int baseDpi) {
        mBaseDpi = baseDpi;

        int id = documentSizeInfo.getPaperId();
        // -2 and -1 are special paper ids; any other id, including other negatives, goes to the
        // id-based adapter.
        switch (id) {
            case -2: // カスタムサイズ
                mManuscriptTypeAdapter = new CustomManuscriptSize(documentSizeInfo);
                break;
            case -1: // 自動
                mManuscriptTypeAdapter = new AutoManuscriptSize(documentSizeInfo);
                break;
            default:
                mManuscriptTypeAdapter = new IdManuscriptSize(documentSizeInfo);
                break;
        }
        // Must run after mBaseDpi and mManuscriptTypeAdapter are set, because the pixel-size
        // calculation reads both.
        setManuscriptPixlSize(manuscriptFileName);
        mManuscriptFileName = manuscriptFileName;
    }

    /**
     * 原稿の横方向のピクセル数を取得
     *
     * @return 横方向のピクセル数
     */
    public int getPixelWidth() {
        return mManuscriptPixelSize.x;
    }

    /**
     * 原稿の縦方向のピクセル数を取得
     *
     * @return 縦方向のピクセル数
     */
    public int getPixelHeight() {
        return mManuscriptPixelSize.y;
    }

    public PointF getPhysicalSize(Context context) {
        int unit = mManuscriptTypeAdapter.getUnitType(context);
        double scale = getPixelToPhysicalSizeScale(mBaseDpi, unit);
        // For example, 2480 x 3508 pixels at 300 DPI in millimetres gives about 210 x 297.
        return new PointF((float) (mManuscriptPixelSize.x * scale),
                          (float) (mManuscriptPixelSize.y * scale));
    }

    /**
     * 原稿サイズを取得します。
     * @param context コンテキスト
     * @return 原稿サイズ
     */
    public PointF getDocumentSize(Context context) {
        // A custom size reports its own stored document size rather than the size derived from the
        // fitted image.
        if (mManuscriptTypeAdapter instanceof CustomManuscriptSize) {
            return ((CustomManuscriptSize)mManuscriptTypeAdapter).getCustomDocumentSize(context);
        } else {
            return getPhysicalSize(context);
        }
    }

    public String getSizeName(Context context) {
        return mManuscriptTypeAdapter.getSizeName(context);
    }

    public boolean displayLength() {
        return mManuscriptTypeAdapter.displayLength();
    }

    public int getUnitType(Context context) {
        return mManuscriptTypeAdapter.getUnitType(context);
    }

    /**
     * 拡大率計算
     *
     * printW x printH の画像を baseW x baseH に収めるための拡大率を返す。
     * 画像のアスペクト比は保持される。
     *
     * @param  baseW    収める領域の横サイズ
     * @param  baseH    収める領域の縦サイズ
     * @param  printW   画像の横サイズ
     * @param  printH   画像の縦サイズ
     * @return 拡大・縮小率
     */
    public static double calcRate(int baseW, int baseH, int printW, int printH) {
        double rW = (double)baseW / printW;
        double rH = (double)baseH / printH;
        // The smaller ratio makes the image fit both ways. For example, a 3000 x 4000 image in a
        // 2480 x 3508 area gives rW 0.827 and rH 0.877, so 0.827 is used.
        return Math.min(rW, rH);
    }

    /**
     * 現在の原稿サイズ設定と印刷モード解像度からインスタンスを生成します。
     *
     * @param context コンテキスト
     * @param manuscriptFileName 原稿ファイル
     * @return 生成したインスタンス
     */
    public static ManuscriptSize load(Context context, String manuscriptFileName) {
        // Reads the current document size and printer resolution each time it is called, so the
        // instance reflects the settings at that moment.
        RegistedDocumentSizeList sizeList = RegistedDocumentSizeList.getInstance(context);
        DocumentSizeInfo documentSizeInfo = sizeList.getCurrentDocumentSize();
        int baseDpi = AdditionalPrinterInfo.getCurrentPrintModeResolution(context);
        ManuscriptSize manuscriptSize = new ManuscriptSize(documentSizeInfo, manuscriptFileName, baseDpi);
        return manuscriptSize;
    }

    /** 単位文字列を取得します。
     *
     * @param context コンテキスト
     * @return 単位文字列
     */
    public String getUnitStr(Context context) {
        String unitStr = "";
        // Any unit other than inch, including unknown values, is shown as millimetres.
        if (getUnitType(context) == SCALE_TYPE_INCH) {
            unitStr = context.getString(R.string.unit_inch);
        } else {
            unitStr = context.getString(R.string.unit_mm);
        }

        return unitStr;
    }

    private void setManuscriptPixlSize(String imageFilePath) {
        // Created before the early returns, so an unreadable image or unsupported paper leaves a 0
        // x 0 size instead of null.
        mManuscriptPixelSize = new Point();
        Point originalFileSize = ImageUtil.getImageSize(imageFilePath);
        if(originalFileSize == null) {
            return;
        }
        Point basePixelSize = mManuscriptTypeAdapter.getBasePixelSize(mBaseDpi);
        if(basePixelSize == null) {
            return;
        }

        // 用紙サイズと画像向きを合わせる
        int w = originalFileSize.x;
        int h = originalFileSize.y;

        // A negative product means one is portrait and the other landscape. For example, a 4000 x
        // 3000 image on a 2480 x 3508 page gives -1000 x 1028, so the sides are swapped. A square
        // image or page gives zero and no swap.
        if((h - w) * (basePixelSize.y - basePixelSize.x) < 0) {
            // 符号が逆の場合は交換（用紙と画像の縦横の向きが異なる場合）
            int t;
            t = w;
            w = h;
            h = t;
        }

        // 拡大率算出
        double rate = calcRate(basePixelSize.x, basePixelSize.y, w, h);

        // 画像サイズから印刷画像サイズを求める
        mManuscriptPixelSize.x = (int) (w * rate);
        // The casts truncate. For example, 4000 x 0.8267 gives 3306, one pixel short of the page
        // edge rather than past it.
        mManuscriptPixelSize.y = (int) (h * rate);
    }

    /**
     * DPIから求められるピクセルと実サイズとの換算値を取得します。
     *
     * @param dstDpi 測定DPI
     * @param unit 測定単位
     * @return 換算値(inch or mm)
     */
    public static double getPixelToPhysicalSizeScale(int dstDpi, int unit) {
        // Returns physical units per pixel. For example, millimetres at 300 DPI gives 25.4 / 300,
        // about 0.0847 mm per pixel.
        double scale = INCH_MM;
        if(unit == SCALE_TYPE_INCH) {
            scale = 1.0;
        }
        return scale / dstDpi;
    }

    interface ManuscriptTypeAdapter {
        /** 指定DPIでのピクセルサイズを取得します(サポート外の場合はnull)。
         *
         * @param baseDpi 基準DPI
         * @return ピクセルサイズ
         */
        Point getBasePixelSize(int baseDpi);
        String getSizeName(Context context);
        boolean displayLength();
        int getUnitType(Context context);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ManuscriptSize other = (ManuscriptSize) obj;
        // Two instances are equal only if the DPI, file name, fitted pixel size and adapter all
        // match. The adapter comparison uses the adapter class's own equals.
        if (mBaseDpi != other.mBaseDpi)
            return false;
        if (mManuscriptFileName == null) {
            if (other.mManuscriptFileName != null)
                return false;
        } else if (!mManuscriptFileName.equals(other.mManuscriptFileName))
            return false;
        if (mManuscriptPixelSize == null) {
            if (other.mManuscriptPixelSize != null)
                return false;
        } else if (!mManuscriptPixelSize.equals(other.mManuscriptPixelSize))
            return false;
        if (mManuscriptTypeAdapter == null) {
            if (other.mManuscriptTypeAdapter != null)
                return false;
        } else if (!mManuscriptTypeAdapter.equals(other.mManuscriptTypeAdapter))
            return false;
        return true;
    }
}
