/*
 * Adjusts contrast, saturation and brightness of BGR or BGRA OpenCV images where a one-channel
 * mask is nonzero, scaling each change by the mask value, and builds feathered masks.
 * BCSCorrection hands the job to native code by Mat addresses. BCSCorrectionJAVA does it in Java,
 * cutting the image into horizontal bands sized from free heap memory and running
 * BCSCorrection_ROI on each band. BCSCorrection_ROI validates the inputs with CheckImage, then
 * applies Contrast, Saturation and Brightness in that order, each stage reading a copy of the
 * previous stage's output. The correction and mask routines return int codes from
 * SDIC_CommonDefine, mapping a thrown SDIC_Exception, CvException or other exception to a code.
 * MakeMask separately lowers mask values near contour points with a distance-based filter from
 * MakeBlurFilter.
 */
package epson.colorcorrection;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

//#################################################################################
// Brightness, Contrast, Saturation Correction
//#################################################################################
public class SDIC_BCSC extends SDIC_Exception implements SDIC_CommonDefine {
    /**
     * Loads the OpenCV Java native library when the class is first initialized, before any of the
     * org.opencv calls in this class run.
     */
    static
    {
        System.loadLibrary("opencv_java4");
    }
    /**
     * Forwards the native addresses of the image, the mask and the Mat currently held by outMatPTR
     * to RectangleDetector.bcsCorrection and returns its code unchanged. Nothing is checked on the
     * Java side, and outMatPTR must already hold a non-null Mat because getMat() is dereferenced.
     */
    public static int BCSCorrection(Mat inMat,Mat inMaskMat,SDIC_MAT_PTR outMatPTR, double brightness, double constrast, double saturation )
    {
        return com.epson.cameracopy.device.RectangleDetector.bcsCorrection(
                inMat.getNativeObjAddr(),inMaskMat.getNativeObjAddr(),outMatPTR.getMat().getNativeObjAddr(),
                brightness,constrast,saturation);
    }

    /**
     * Splits the image into full-width horizontal bands whose height comes from free heap memory.
     * Each band is corrected with BCSCorrection_ROI into the matching band of one preallocated
     * output of the input's size and type, and work stops at the first failing band. Full-width
     * bands keep each submat continuous, which CheckImage and the flat byte loops in the stage
     * methods need. inMaskMat must have inMat's size so each band's mask view matches the image
     * view.
     */
    public static int BCSCorrectionJAVA(Mat inMat,Mat inMaskMat,SDIC_MAT_PTR outMatPTR, double brightness, double constrast, double saturation )
    {
        // 入力画像からサイズを取得
        int w = inMat.cols();
        int h = inMat.rows();
        int c = inMat.channels();
        int t = inMat.type();
        // Bytes per mebibyte, for converting runtime byte counts.
        float MB = 1024.0f * 1024.0f;
        int nBlendHeight = -1;      // ブレンド画像の高さ
        float tmpMem = 2.0f;      // 使用するメモリ量 [MB]

        // ブレンド処理結果格納変数
        int result = SDIC_OK;

        // Output buffer allocated once at full size; each band's result is written into a view of
        // it.
        Mat outMat = new Mat(h,w,t);

        // メモリが使用可能な領域をとる ---------
        float mem_Max, mem_Total, mem_Free, mem_Use, mem_Free_Use;
        Runtime runtime = Runtime.getRuntime();
        mem_Max = (float)runtime.maxMemory();
        mem_Total = (float)runtime.totalMemory();
        mem_Free = (float)runtime.freeMemory();
        mem_Use = mem_Total - mem_Free;
        mem_Max = mem_Max / MB;
        mem_Total = mem_Total / MB;
        mem_Free = mem_Free / MB;
        mem_Use = mem_Use / MB;

        // Half of the free heap is the budget; it is then divided by 3.5 and floored at 2 MB to
        // give tmpMem.
        mem_Free_Use = mem_Free / 2;                  // リミッタ値   ※必要に応じて変更

        // 使用するメモリ量を求める |  面積  かけるデータ量
        // メモリ使用率が高いため、少なめに見る
        tmpMem = mem_Free_Use / (3.5f);

        //メモリ量が2MBより少なくなるか判定
        if( tmpMem <= 2.0f )
        {
            // The floor keeps the band height positive when the heap is nearly exhausted; with 2
            // MB and a 4000-pixel, 3-channel row, a band is 174 rows.
            tmpMem = 2.0f;
        }

        // ブレンド画像の高さの範囲を求める　使用するメモリ × 　(　かけるデータ量　×　ズームアップ後の面積)
        nBlendHeight = (int)(( tmpMem * MB ) / (w * c));

        // 隙間ができないように調整
        nBlendHeight = (nBlendHeight  < inMat.rows()) ? nBlendHeight  : inMat.rows() ;

        // ブレンドするエリアを絞り込む
        int nWidth = w;
        // Band height in rows, at most the image height. For example, 70 MB free gives 70/2/3.5 =
        // 10 MB, so for w = 4000 and c = 3 the height is 10*1048576/12000 = 873 rows. An image
        // 2000 rows high then takes ceil(2000/873) = 3 bands of 873, 873 and 254 rows.
        int nHeight = nBlendHeight;
        // Band rectangle reused across iterations: only y and height change, while x and width
        // stay at the full row.
        final Rect rectBlend = new Rect(0,0,nWidth,nHeight);

        // ループ回数を求める
        int nMaxLoop = (int) Math.ceil((double) h / nBlendHeight);

        // Logs the band count, image size, raw image size in MB and the per-band budget.
        LogMemory(String.format("BCSC S - [%d] w:%d h:%d c:%d m:%.2fMB use:%.2fMB",nMaxLoop ,w, h, c,(float)(w * h * c) / MB ,tmpMem));
        // h now counts the rows still unprocessed, so the loop ends once it reaches zero or below;
        // i only numbers the bands for logging.
        for(int i = 0; h > 0 ; i++ )
        {
            // The last band is cut to the rows left over, so the rectangle never runs past the
            // bottom of the image.
            rectBlend.height= (h < nHeight) ? h : nHeight;

            // 画像のエリア抜き出し
            Mat cut_buf = inMat.submat(rectBlend);
            Mat mask_buf = inMaskMat.submat(rectBlend);
            // The three submats share pixel data with inMat, inMaskMat and outMat, so the
            // correction writes directly into outMat.
            Mat dst_buf = outMat.submat(rectBlend);

            result = BCSCorrection_ROI( cut_buf ,mask_buf, dst_buf, brightness ,constrast,saturation);

            // Releasing the submats frees only their headers; the pixel data stays owned by the
            // full-size Mats.
            cut_buf.release();
            mask_buf.release();
            dst_buf.release();
            LogMemory(String.format("BCSC R - [%d/%d] %d",i+1 ,nMaxLoop, rectBlend.height));
            // エラーが発生した場合はループを中断する
            if( result != SDIC_OK )
            {
                // On failure the remaining bands are left unwritten and result keeps the failing
                // code.
                break;
            }

            // 次の処理対象領域を決める
            h -= nHeight;
            // Advances by the full band height; after the final band h is zero or negative, which
            // ends the loop.
            rectBlend.y += nHeight;
        }


        // outMatPTR receives the output only when every band succeeded; its previous Mat reference
        // is replaced, not released.
        if(result == SDIC_OK)
        {
            outMatPTR.setMat(outMat);
        }

        LogMemory(String.format("BCSC E use:%.2fMB",tmpMem));

        return result;
    }

    /**
     * @brief   明度、コントラスト、彩度補正を行う(BGRA(4ch)画像にも対応) ※BGRで格納すること
     * @param[in]   matSrc     入力画像
     * @param[in]   matMask    マスク画像[1ch]
     *                          入力画像がBGR: matSrcと同サイズかつCV_8U_1ch
     *                          入力画像がBGRA: matSrcと同サイズかつCV_8U_1ch、Alpha(4ch目)の画素は使用しない
     * @param[out]  matDst     出力画像
     * @param[in]   brightness   明度調整値
     * @param[in]   contrast    コントラスト調整値
     * @param[in]   saturation  彩度調整値
     *
     * @return エラーコード
     *
     */
    public static int BCSCorrection_ROI(Mat matSrc, Mat matMask, Mat matDst, double brightness, double contrast, double saturation)
    {
        int ret = SDIC_OK;

        try
        {
            // Validation runs first so the byte loops later can index the mask one byte per pixel
            // and the image by channel count.
            ret = CheckImage(matSrc, matMask);
            if(ret != SDIC_OK)
                throw new SDIC_Exception(ret);

            // 演算時にIN-OUTが同じになる時
            // ROI処理時にIn-Outが同じになる時の除外処理
            if(matSrc.dataAddr() == matDst.dataAddr())
                throw new SDIC_Exception(SDIC_ERR_MAT_PROHIBITED_ACTS);

            matDst.empty();

            // コントラスト
            ret = Contrast(matSrc, matMask, matDst, contrast);
            // Contrast is the only stage that reads matSrc. When contrast is near zero it copies
            // matSrc into matDst, so saturation and brightness start from a filled matDst.
            if(ret != SDIC_OK)
                throw new SDIC_Exception(ret);
            // 彩度
            ret = Saturation(matDst.clone(), matMask, matDst, saturation);
            // Saturation and brightness each read a clone of matDst and write back into it, so
            // every stage builds on the one before, in the order contrast, saturation, brightness.
            if(ret != SDIC_OK)
                throw new SDIC_Exception(ret);
            // 明るさ
            ret = Brightness(matDst.clone(), matMask, matDst, brightness);
            if(ret != SDIC_OK)
                throw new SDIC_Exception(ret);
        }
        catch (SDIC_Exception e)
        {
            // The stage code carried by the exception becomes the result.
            ret = e.mCode;
        }
        catch (CvException e)
        {
            ret = SDIC_ERR_OPENCV_METHOD;
        }
        catch(java.lang.Exception e)
        {
            ret = SDIC_ERR_UNKNOWN;
        }
        finally
        {
            // A failing call releases matDst, except for SDIC_ERR_MAT_PROHIBITED_ACTS, where
            // matDst shares its data with matSrc.
            if ((ret != SDIC_OK) && (!matDst.empty()) && (ret != SDIC_ERR_MAT_PROHIBITED_ACTS))
            {
                matDst.release();
            }
        }
        return ret;
    }

//#################################################################################
// Mask Data Making
//#################################################################################
    /**
     * @brief   マスク画像生成
     * @param[in]   matSrc      入力画像
     * @param[out]  matDst      出力画像
     * @param[in]   dKernelSize カーネルサイズ
     *
     * @return エラーコード
     *
     */
    public static int MakeMask(Mat matSrc, SDIC_MAT_PTR matDst, int dKernelSize)
    {
        // Result holder: it starts empty and is passed to matDst only when every step succeeds.
        Mat matDstTemp = new Mat();
        int ret = SDIC_OK;

        try{
            //無効な画像Matか判定
            if (matSrc.empty())
                throw new SDIC_Exception(SDIC_ERR_MAT_EMPTY);

            // 演算時にIN-OUTが同じになる時
            // ROI処理時にIn-Outが同じになる時の除外処理
            if (matSrc.dataAddr() == matDstTemp.dataAddr())
                throw new SDIC_Exception(SDIC_ERR_MAT_PROHIBITED_ACTS);

            //連続性チェック
            if (!matSrc.isContinuous())
                throw new SDIC_Exception(SDIC_ERR_MAT_DISCONTINUOUS);
            //チャンネル数チェック(1ch)
            if (matSrc.channels() != SDIC_IMAGE_CHANNEL_MASK)
                throw new SDIC_Exception(SDIC_ERR_MAT_CHANNEL);

            if (!matDstTemp.empty())
                throw new SDIC_Exception(SDIC_ERR_MAT_OUT);

            // カーネルサイズチェック
            if (dKernelSize == 0)
                throw new SDIC_Exception(SDIC_ERR_PARAMETER);

            // Width of the zero border added around the source: dKernelSize on each side.
            int LPF_POCUS = dKernelSize * 2;
            // Side of the square filter window, odd so the contour point sits at its center;
            // dKernelSize 3 gives 7.
            int blur_size = LPF_POCUS + 1;

            byte[] fil = MakeBlurFilter(dKernelSize, blur_size);

            // Zero-padded canvas. With dKernelSize 3, a 100x80 (cols x rows) mask gives a 106x86
            // canvas with the mask at (3,3), so a 7x7 window around any mask pixel stays inside
            // it.
            Mat matSetCont = Mat.zeros(matSrc.rows()+ LPF_POCUS, matSrc.cols() + LPF_POCUS, CvType.CV_8UC1);

            Mat matROI = matSetCont.submat(new Rect(dKernelSize, dKernelSize, matSrc.cols(), matSrc.rows()));
            // matROI is a view, so this copy fills the canvas interior.
            matSrc.copyTo(matROI);

            List<MatOfPoint> Contours = new ArrayList<MatOfPoint>();

            Mat matHierarchy = new Mat();
            // Contours are traced on a copy so matSetCont stays the image being clamped. RETR_LIST
            // with CHAIN_APPROX_NONE yields every boundary pixel of every nonzero region, with no
            // nesting used.
            Mat matTemp = matSetCont.clone();
            Imgproc.findContours(matTemp, Contours, matHierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE);
            matTemp.release();
            matHierarchy.release();

            // Canvas coordinates of the mask's last column and row; with dKernelSize 3 and 100
            // columns, dEndX is 102.
            int dEndX = (int)matSrc.size().width + dKernelSize-1;
            int dEndY = (int)matSrc.size().height + dKernelSize-1;

            for (int listcnt = 0; listcnt < Contours.size(); listcnt++) {

                List<Point> points = Contours.get(listcnt).toList();
                for (int ptcnt = 0; ptcnt < points.size(); ptcnt++) {

                    // Boundary points on the mask's own first or last row or column are skipped,
                    // so the frame of the image is not feathered, only edges inside it.
                    Point p_tmp = points.get(ptcnt);

                    // 外枠を除いた、内部の座標であれば処理を行う
                    if (p_tmp.x == dKernelSize || p_tmp.y == dKernelSize || p_tmp.x == dEndX || p_tmp.y == dEndY)
                    {
                        continue;
                    }

                    // Window centered on the point; since boundary points lie inside the mask
                    // area, the window always fits in the padded canvas.
                    Rect rect = new Rect((int)p_tmp.x - dKernelSize, (int)p_tmp.y - dKernelSize, blur_size, blur_size);
                    Mat crop = matSetCont.submat(rect);

                    // The window's pixels are copied out into a flat array with the same row-major
                    // layout as fil.
                    byte[] arrCrop = GetPixcelData(crop);

                    for(int height=0; height< blur_size; height++)
                    {
                        for(int width=0; width< blur_size; width++)
                        {
                            // フィルタ値より大きい画素はフィルタ値に抑える
                            int cnt = height * blur_size + width;
                            // Each pixel becomes the smaller of itself and the filter value, which
                            // is 0 at the point and rises with distance. With dKernelSize 3, a 255
                            // pixel two steps right of the point becomes 73.
                            if((arrCrop[cnt] & 0xFF) > (fil[cnt] & 0xFF))
                            {
                                arrCrop[cnt] = (byte)(fil[cnt] & 0xFF);
                            }
                        }
                    }

                    // Written back into the canvas, so later windows clamp already lowered values
                    // and overlapping windows keep the lowest.
                    PutPixcelData(crop, 0, 0, arrCrop);
                }
            }

            // Cloned so the result owns its data before the canvas it views is released.
            matDstTemp = matROI.clone();
            matSetCont.release();

        } catch (SDIC_Exception e)
        {
            ret = e.mCode;
        }
        catch (CvException e)
        {
            ret = SDIC_ERR_OPENCV_METHOD;
        }
        catch (java.lang.Exception e)
        {
            ret = SDIC_ERR_UNKNOWN;
        }
        finally
        {
            // 正常画像以外は解放(途中エラー時の)
            if (ret != SDIC_OK)
            {
                // Error codes leave matDst untouched; the temporary is released unless the
                // same-data error was raised.
                if (!matDstTemp.empty() && (ret != SDIC_ERR_MAT_PROHIBITED_ACTS))
                    matDstTemp.release();

            }else
            {
                //OK時の構造体更新
                matDst.setMat(matDstTemp);
            }
        }

        return ret;
    }


//#################################################################################
// BCS Appendix
//#################################################################################
    /**
     * @brief   輝度変更を行う
     * @param[in]   matSrc      入力画像
     * @param[in]   matMask     マスク画像
     * @param[in]   matDst      出力画像
     * @param[in]   parameter   輝度ゲイン
     *
     * @return エラーコード
     *
     */
    private static int Brightness(Mat matSrc, Mat matMask,Mat matDst, double parameter){
        // 変更なし
        if (parameter < SDIC_BCSC_CONTRAST_PARAMETER_ERR_RANGE_PLUS
                && parameter > SDIC_BCSC_CONTRAST_PARAMETER_ERR_RANGE_MINUS) {
            // A near-zero gain returns without writing matDst, which then keeps whatever it
            // already holds; inside BCSCorrection_ROI that is the previous stage's result. The
            // range check reuses the contrast tolerance constants.
            return SDIC_OK;
        }
        // パラメータエラー
        if (parameter > SDIC_PARAMETER_MAX || parameter < SDIC_PARAMETER_MIN) {
            // Gains must lie in [-1, 1].
            return SDIC_ERR_PARAMETER;
        }

        byte[] arrMask = GetPixcelData(matMask);
        byte[] arrSrc = GetPixcelData(matSrc);
        // The output array starts as a copy of the source, so unmasked pixels and any fourth
        // channel pass through unchanged.
        byte[] arrDst = GetPixcelData(matSrc);


        int count = 0;
        int height = 0;
        int width = matSrc.channels();
        int all_cnt = width * (int) matSrc.total();

        // count walks pixels in the interleaved byte array by the channel count, while height is
        // the matching index into the one-byte-per-pixel mask.
        for (count = 0; count < all_cnt; ){
            // マスクが黒の時は処理をしない
            if ((arrMask[height]&0xFF) > 0 ) {

                for (int i=0; i<3; i++) {
                    // Adds mask*gain to each of the first three channels and clamps to 0..255.
                    // Mask 255 with gain 0.2 adds 51, so 220 becomes 255; mask 128 with gain -0.5
                    // subtracts 64.
                    int val = (arrSrc[count + i] & 0xFF) + (int) ((arrMask[height] & 0xFF) * parameter);
                    val = (val > 255) ? 255 : val;
                    val = (val < 0) ? 0 : val;
                    arrDst[count + i] = (byte) (val & 0xFF);
                }
            }

            // width分足す
            count += width;
            height ++;
        }
        // Writes the whole image back from the top-left; matDst must have the source's size and
        // type for the bytes to line up.
        matDst.put(0, 0, arrDst);
        return SDIC_OK;
    }

    /**
     * @brief   コントラスト変更を行う
     * @param[in]   matSrc      入力画像
     * @param[in]   matMask     マスク画像
     * @param[in]   matDst      出力画像
     * @param[in]   parameter   コントラスト調整値
     *
     * @return エラーコード
     *
     */
    private static int Contrast(Mat matSrc, Mat matMask, Mat matDst, double parameter){
        // パラメータエラー
        if (parameter > SDIC_PARAMETER_MAX ||  parameter < SDIC_PARAMETER_CENTER)
        {
            // Contrast only accepts 0..1; negative values are rejected, unlike brightness and
            // saturation.
            return  SDIC_ERR_PARAMETER;
        }

        // Values below 0.001 leave the image as is, copied into matDst.
        if (parameter < SDIC_BCSC_CONTRAST_PARAMETER_ERR_RANGE_PLUS)
        {
            matSrc.copyTo(matDst);
            return SDIC_OK;
        }

        // 平均輝度
        Mat matAverage = new Mat();
        Mat matGray = new Mat();

        //チャンネル数チェック
        if (matSrc.channels() == SDIC_IMAGE_CHANNEL_BGR) {
            Imgproc.cvtColor(matSrc, matGray, Imgproc.COLOR_BGR2GRAY);
        }
        else if (matSrc.channels() == SDIC_IMAGE_CHANNEL_BGRA) {
            Imgproc.cvtColor(matSrc, matGray, Imgproc.COLOR_BGRA2GRAY);
        }
        else {
            return SDIC_ERR_MAT_CHANNEL;
        }

        // The first reduce gives one average per row, and the second averages those into a 1x1
        // 8-bit mean. The result is the mean gray of the whole band, masked-out pixels included.
        Core.reduce(matGray, matAverage, 1, Core.REDUCE_AVG);
        matGray.release();
        Core.reduce(matAverage, matGray, 0, Core.REDUCE_AVG);
        matAverage.release();

        MatOfByte matArrAverage =new MatOfByte(matGray);
        byte[] bytes = matArrAverage.toArray();

        // 平均値取得(1x1だが0,0を指定する必要がある？）
        int mat_average_val = bytes[0] & 0xFF;
        matGray.release();
        matArrAverage.release();

        byte arrAverage[] = new byte[SDIC_BCSC_CONTRAST_LUT_LENGTH]; // グレースケール用LUT

        final double Xgain = SDIC_BCSC_CONTRAST_GAIN * parameter;
        double tmpLookupTable[] = new double[SDIC_BCSC_CONTRAST_LUT_LENGTH];

        int i = 0;
        int val = 0;
        // 処理高速化のためLUTを使用(トーンカーブ)
        for ( i = 0; i < SDIC_BCSC_CONTRAST_LUT_LENGTH; i++) {
            val = (mat_average_val-i);
            // Logistic tone curve, 0.5 where i equals the mean and steeper as the parameter grows,
            // since Xgain = 20 * parameter.
            tmpLookupTable[i] = (1 / (1.0 + Math.exp((Xgain * (double)val) / SDIC_IMAGE_MAX_VALUE)));
        }
        double minGain = tmpLookupTable[0];
        double maxGain = tmpLookupTable[255];
        for ( i = 0; i < SDIC_BCSC_CONTRAST_LUT_LENGTH; i++) {
            // Stretches the curve so entry 0 maps to 0 and entry 255 to 255. With parameter 1 and
            // mean 128, 128 maps to 128 and 100 to about 26, pushing values away from the mean.
            val = (int)(((tmpLookupTable[i] - minGain) / (maxGain - minGain))
                    * SDIC_IMAGE_MAX_VALUE + 0.5);
            arrAverage[i] = (byte) (val & 0xff);
        }


        int nCount = 0;
        int nHeight = 0;
        int nWidth = matSrc.channels();
        int all_cnt = nWidth * (int) matSrc.total();
        byte arrMask[] = GetPixcelData(matMask);
        byte bytesSrc[] = GetPixcelData(matSrc);
        // Destination starts as a copy of the source, so unmasked pixels and the fourth channel
        // keep their values.
        byte bytesDst[] = GetPixcelData(matSrc);


        for(nCount = 0; nCount < all_cnt;  ) {

            // マスクが黒の時は処理をしない
            if (!((arrMask[nHeight]&0xFF) > 0)) {
                // 次へ
                nCount += nWidth;
                nHeight++;
                continue;
            }

            // Mask weight as a fraction, 0..1.
            double Mask_x = (arrMask[nHeight]&0xFF)/(double)SDIC_IMAGE_MAX_VALUE;

            for (i = 0; i<3; i++) {
                int src = bytesSrc[nCount + i]&0xFF;
                // Blends the source toward its curve value by the mask weight: source 100 with
                // curve value 26 gives 26 at mask 255 and 62 at mask 128.
                val = SDIC_IMAGE_MIN_VALUE + (int)(src + ((arrAverage[src]&0xFF) - src) * Mask_x);
                val = (val > SDIC_IMAGE_MAX_VALUE) ? SDIC_IMAGE_MAX_VALUE : val;
                val = (val < SDIC_IMAGE_MIN_VALUE)? SDIC_IMAGE_MIN_VALUE : val;
                bytesDst[nCount + i] = (byte)(val&0xFF);

            }

            // パターンのため、次へ
            nCount += nWidth;
            nHeight++;
        }
        matDst.put(0, 0, bytesDst);
        return SDIC_OK;
    }

    /**
     * @brief   彩度変更を行う
     * @param[in]   matSrc      入力画像
     * @param[in]   matMask     マスク画像
     * @param[in]   matDst      出力画像
     * @param[in]   parameter   彩度調整値
     *
     * @return エラーコード
     *
     */
    private static int Saturation(Mat matSrc, Mat matMask, Mat matDst, double parameter){
        Mat matSatDst = new Mat();
        Mat matBgr = new Mat();
        int ret = SDIC_OK;

        try {

            // Near-zero saturation copies the source and returns straight from the try, so the
            // cleanup after the catch blocks does not run; the temporaries are still empty at that
            // point.
            if (parameter < SDIC_BCSC_CONTRAST_PARAMETER_ERR_RANGE_PLUS
                    && parameter > SDIC_BCSC_CONTRAST_PARAMETER_ERR_RANGE_MINUS) {
                matSrc.copyTo(matDst);
                return SDIC_OK;
            }

            // パラメータエラー
            if (parameter > SDIC_PARAMETER_MAX || parameter < SDIC_PARAMETER_MIN) {
                throw new SDIC_Exception(SDIC_ERR_PARAMETER);
            }

            if (matSrc.channels() == SDIC_IMAGE_CHANNEL_BGR) {
                Imgproc.cvtColor(matSrc, matSatDst, Imgproc.COLOR_BGR2HSV);
            }else if(matSrc.channels() == SDIC_IMAGE_CHANNEL_BGRA){
                Mat matTmp = new Mat();
                // BGRA input drops alpha before the HSV conversion. The result is rebuilt with
                // BGR2BGRA, which sets alpha to 255, so the original alpha is not kept.
                Imgproc.cvtColor(matSrc, matTmp, Imgproc.COLOR_BGRA2BGR);
                Imgproc.cvtColor(matTmp, matSatDst, Imgproc.COLOR_BGR2HSV);
                matTmp.release();
            }
            else {
                throw new SDIC_Exception(SDIC_ERR_MAT_CHANNEL);
            }

            int nCount = 0;
            // nWidth holds the byte count of the whole HSV array (3 bytes per pixel), bounding the
            // loops below.
            int nWidth = SDIC_IMAGE_CHANNEL_HSV * (int) matSrc.total();


            // Gain per mask level, so a full mask of 255 applies the whole parameter.
            double d_saturation = parameter / SDIC_IMAGE_MAX_VALUE;

            byte bytesMask[] = GetPixcelData(matMask);
            byte bytesHsv[] = GetPixcelData(matSatDst);
            // The HSV Mat is released once its bytes are copied; it is rebuilt from bytesHsv
            // later.
            matSatDst.release();

            int nsCount = 0;
            int val =0 ;

            if ( parameter > 0) {
                // nCount starts at the S byte of the first pixel and steps one pixel at a time, so
                // nCount+1 is that pixel's V byte and nsCount its mask index. Raising adds a share
                // of the remaining headroom 255 - s, weighted by 255 - v.
                for (nCount = SDIC_IMAGE_CHANNEL_HSV_S; nCount < nWidth; nCount += SDIC_IMAGE_CHANNEL_HSV, nsCount++) {
                    // マスクが黒の時は処理をしない
                    if (!((bytesMask[nsCount]&0xFF) > 0)) {
                        continue;
                    }
                    // 彩度上げ
                    // s = s + (max_val - s)*(max_val - v)*(mask[nCount] * d_chroma)/255.f;
                    val = (int)((bytesHsv[nCount]&0xFF) + (SDIC_IMAGE_MAX_VALUE - (bytesHsv[nCount]&0xFF))
                            * (SDIC_IMAGE_MAX_VALUE  - (bytesHsv[nCount+1]&0xFF))
                            * ((bytesMask[nsCount]&0xFF)*d_saturation)/SDIC_IMAGE_MAX_VALUE);
                    // For example, s 100, v 200, mask 255 and parameter 0.5 give 100 +
                    // 155*55*0.5/255 = 116.
                    val = (val > SDIC_IMAGE_MAX_VALUE)? SDIC_IMAGE_MAX_VALUE : val;
                    val = (val < SDIC_IMAGE_MIN_VALUE)? SDIC_IMAGE_MIN_VALUE : val;
                    bytesHsv[nCount] = (byte)(val & 0xFF);
                }
            }
            else {
                // 彩度下げ
                // s = s + s*(mask[nCount] * d_chroma)/255.f;
                // v = v + s*v/510*(mask[nCount] * d_chroma)/255.f;
                for (nCount = SDIC_IMAGE_CHANNEL_HSV_S; nCount < nWidth; nCount += SDIC_IMAGE_CHANNEL_HSV, nsCount++) {
                    // マスクが黒の時は処理をしない
                    if ( !((bytesMask[nsCount]&0xFF)  > 0)) {
                        continue;
                    }
                    int s = bytesHsv[nCount]&0xFF;
                    int v = bytesHsv[nCount+1]&0xFF;
                    double d_mask = (bytesMask[nsCount]&0xFF)*d_saturation;
                    // Lowering scales s by 1 + mask*gain; with mask 255 and parameter -0.5, s 100
                    // becomes 50.
                    val = (int)(s + s * d_mask);
                    val = (val > SDIC_IMAGE_MAX_VALUE)? SDIC_IMAGE_MAX_VALUE : val;
                    val = (val < SDIC_IMAGE_MIN_VALUE)? SDIC_IMAGE_MIN_VALUE : val;
                    bytesHsv[nCount] = (byte)(val & 0xFF);
                    // V is lowered using the original s saved above, not the new one: v 200
                    // becomes 200 - 100*200/510*0.5 = 180.
                    val = (int)(v + s * v / 510.0d * d_mask);
                    val = (val > SDIC_IMAGE_MAX_VALUE)? SDIC_IMAGE_MAX_VALUE : val;
                    val = (val < SDIC_IMAGE_MIN_VALUE)? SDIC_IMAGE_MIN_VALUE : val;
                    bytesHsv[nCount+1] = (byte)(val & 0xFF);
                }
            }

            // HSVデータは常に3ch
            matSatDst = SetPixcelData(matSrc.rows(), matSrc.cols(), CvType.CV_8UC3, bytesHsv);
            Imgproc.cvtColor(matSatDst, matBgr, Imgproc.COLOR_HSV2BGR);

            if (matSrc.channels() == SDIC_IMAGE_CHANNEL_BGR) {
                matSatDst.release();
                matSatDst = matBgr.clone();
            }
            else if(matSrc.channels() == SDIC_IMAGE_CHANNEL_BGRA){
                matSatDst.release();
				Imgproc.cvtColor(matBgr, matSatDst, Imgproc.COLOR_BGR2BGRA);
            }

        }
        catch (SDIC_Exception e)
        {
            ret = e.mCode;
        }
        catch (CvException e)
        {
            ret = SDIC_ERR_OPENCV_METHOD;
        }
        catch (java.lang.Exception e)
        {
            ret = SDIC_ERR_UNKNOWN;
        }

        // Cleanup for both success and error paths; only the near-zero early return skips it.
        if (!matBgr.empty())
        {
            matBgr.release();
        }
        // 正常画像以外は解放(途中エラー時の)
        if (ret != SDIC_OK)
        {
            if (!matSatDst.empty())
                matSatDst.release();
        }
        else {
            // The result reaches matDst only on success; on error, matDst is left as it was.
            matSatDst.copyTo(matDst);
            matSatDst.release();
        }
        return ret;
    }

    /**
     * @brief   渡されたデータの正常確認を行う
     * @param[in]   matSrc    入力画像
     * @param[in]   matMask   マスク画像
     *
     * @return エラーコード
     *
     */
    private static int CheckImage(Mat matSrc, Mat matMask){

        // 画像有無
        if( matSrc.empty() || matMask.empty() )
        {
            // Checks run in a fixed order, so an input with several problems reports the first
            // one: empty, then discontinuous, then size, then channels.
            return  SDIC_ERR_MAT_EMPTY;
        }

        // 画像連続性
        if( ! matSrc.isContinuous() || ! matMask.isContinuous() )
        {
            return SDIC_ERR_MAT_DISCONTINUOUS;
        }

        // 画像サイズ一致チェック
        if( ( matMask.size().width != matSrc.size().width) || (matMask.size().height != matSrc.size().height))
        {
            return SDIC_ERR_MAT_SIZE;
        }

        // チャンネル数チェック
        if ((matMask.channels() != SDIC_IMAGE_CHANNEL_MASK) || ((matSrc.channels() != SDIC_IMAGE_CHANNEL_BGR ) && (matSrc.channels() != SDIC_IMAGE_CHANNEL_BGRA)))
        {
            // The mask must have one channel and the image three or four; both failures share one
            // code.
            return SDIC_ERR_MAT_CHANNEL;
        }

        return SDIC_OK;
    }

//#################################################################################
// 計算、画像操作
//#################################################################################

    //-------------------------------------------------------------------------------------
    /**
     * @brief   saturate_castの独自実装
     * @param[in]   val 入力
     *
     * @return  変換後の値
     *
     */
    private static int saturate_cast(int val){
        // Clamps to 0..255: 300 gives 255, and -5 gives 0.
        if( val > 255 )
        {
            val = 255;
        }
        if( val < 0 )
        {
            val =0;
        }
        return val;
    }

    //-------------------------------------------------------------------------------------
    /**
     * @brief   2点の距離算出
     * @param[in]   P1 点１
     * @param[in]   P2 点２
     *
     * @return  距離
     *
     */
    private static double LengthBw2Point(Point P1, Point P2){
        // Euclidean distance from the squared differences of x and y.
        double x = (P2.x-P1.x)*(P2.x-P1.x);
        double y = (P2.y-P1.y)*(P2.y-P1.y);

        return Math.sqrt(x+y);
    }

    //-------------------------------------------------------------------------------------
    /**
     * @brief   マスク用フィルタ生成
     * @param[in]   center_pos  中心位置
     * @param[in]   size        生成フィルタサイズ
     *
     * @return  生成フィルタ
     *
     */
    private static byte[] MakeBlurFilter(int center_pos, int size){
        // Builds a size*size row-major table of distances from (center_pos, center_pos), scaled by
        // 255/size and rounded. With center_pos 3 and size 7, it gives 0 at the center, 109 at
        // (0,3) and 155 at the corner (0,0).
        int filter_size = size*size;
        byte[] fil = new byte[filter_size];
        double max_dis = (double)size;
        // 画像座標系に変換
        Point center = new Point(center_pos,center_pos);

        for(int height =0; height<size; height++){
            for(int width =0; width<size; width++){
                Point p1 = new Point(width,height);

                double p1_to_ct = LengthBw2Point(p1, center);

                p1_to_ct = (p1_to_ct >size)?size:p1_to_ct;   // フィルタサイズ以上の場合は最大距離を入れる ※thresh超え

                fil[height * size + width] = (byte)((int)((p1_to_ct / max_dis) * SDIC_IMAGE_MAX_VALUE + 0.5) & 0xff);

            }
        }
        return fil;
    }

    //-------------------------------------------------------------------------------------
    /**
     * @brief   MatへPixelデータ挿入
     * @param[in]     src 画像データ(直接更新されるため注意)
     * @param[in]     set_row 処理開始行
     * @param[in]     set_col 処理開始列
     * @param[in]     arrstep1  更新データ
     *
     */

    private static void PutPixcelData(Mat src, int set_row, int set_col, byte[] arrstep1){

        // put writes the bytes row-major from (set_row, set_col); on a submat they land in the
        // parent Mat's data.
        src.put(set_row, set_col, arrstep1);
        return;
    }

    /**
     * @brief   Matのデータ生成
     *
     *
     * @param   arrdata ピクセルデータ(byte型)
     *
     * @return 生成した画像
     *
     */
    public static Mat SetPixcelData(int rows, int cols, int type, byte[] arrdata){

        // arrdata is expected to fill rows*cols*channels bytes of the new Mat.
        Mat src = new Mat(rows, cols, type);
        src.put(0, 0,  arrdata);
        return src;
    }

    /**
     * @brief   Matのピクセルデータ取得
     *
     *
     * @param   src 元画像
     *
     * @return ピクセルデータ(byte型)
     *
     */
    public static byte[] GetPixcelData(Mat src){

        // The array is sized for one byte per element, so the Mat must be 8-bit. get copies the
        // pixels out, and edits to the array affect the Mat only after a put.
        byte[] arrstep1 = new byte[src.rows() * src.cols() * src.channels()];
        src.get(0, 0, arrstep1);

        return arrstep1;
    }

    /**
     * @brief   Matと同じサイズのピクセルデータ生成 (空)
     *
     *
     * @param   src 元画像
     *
     * @return  ピクセルデータ（空）
     *
     */
    public static byte[] MakePixcelData(Mat src){

        // Same size as GetPixcelData's array but left zero-filled, without reading src's pixels.
        byte[] arrstep1 = new byte[src.rows() * src.cols() * src.channels()];

        return arrstep1;
    }
    /**

     * @brief   Logに残す
     * @param[in]   msg ログメッセージ
     *

     */
    private static void LogMemory(String msg)
    {
        float mem_Use,mem_total,mem_free,mem_max;
        float MB = 1024.0f * 1024.0f;
        Runtime runtime = Runtime.getRuntime();
        mem_max = (float)runtime.maxMemory();
        mem_total = (float)runtime.totalMemory();
        mem_free = (float)runtime.freeMemory();
        mem_Use = mem_total - mem_free;
        // Logs heap max, total, free and used in MB at debug level, followed by msg.
        Log.d("LogMemory",String.format("max:%.2fMB total:%.2fMB free:%.2fMB used:%.2fMB %s",mem_max/MB ,mem_total /MB,mem_free/MB,mem_Use/MB,msg));
    }
}
