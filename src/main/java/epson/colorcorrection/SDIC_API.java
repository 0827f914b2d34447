/*
 * Static OpenCV-based correction entry points. Each reads the source image from a path, rotates it
 * through SDIC_MAT_PTR, passes matrices to SDIC_BCSC or SDIC_PWC, and writes the result to an
 * output path. Errors come back as integers rather than exceptions. A helper's own code is passed
 * through, CvException becomes -100 and any other exception -400, and only some methods turn a
 * failed write into -400. Every method releases its SDIC_MAT_PTR wrappers in a finally block, so
 * matrix memory is freed on each exit, including early returns.
 */
package epson.colorcorrection;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 *  SDICライブラリで使用するパブリックAPI
 */
public class SDIC_API implements SDIC_CommonDefine {

    // Load system library
    static {
        // Loads the OpenCV native library when the class is initialised; Mat and the Imgcodecs and
        // Imgproc calls below depend on it.
        System.loadLibrary( "opencv_java4" );
    }

    /**
     * マスク画像の作成
     * マスク画像を作成して指定のパスに保存します
     *
     *
     * @param srcFile   (I)元の画像
     * @param rotateAng (I)回転角度
     * @param dstFile   (O)出力先のファイル名( JPEG形式 )
     * @param margin    (I)余白幅 (pixel)
     *
     * @return 0 処理成功
     *        <0 エラーコード
     */
    public static int SDIC_API_MakeMask( String srcFile, float rotateAng, String dstFile,
                                         int margin ) {
        //入出力画像
        SDIC_MAT_PTR m_input  = new SDIC_MAT_PTR();
        SDIC_MAT_PTR m_output = new SDIC_MAT_PTR();

        // Starts as -400, so any path that never receives a helper's code reports a general
        // failure.
        int ret_code = -400;

        try {
            // Loads as single-channel grayscale. imread does not throw on a missing or unreadable
            // file but yields an empty Mat, so such input reaches the helper as an empty matrix.
            m_input.setMat( Imgcodecs.imread( srcFile, Imgcodecs.IMREAD_GRAYSCALE ) );
            // m_gray is taken before rotateMat runs and is the matrix handed to MakeMask.
            Mat m_gray = m_input.getMat();
            m_input.rotateMat( rotateAng );
            ret_code = SDIC_BCSC.MakeMask( m_gray, m_output, margin );

            if ( ret_code == 0 ) {
                // A mask that was computed successfully still turns into -400 if writing it fails.
                if ( !Imgcodecs.imwrite( dstFile, m_output.getMat() ) ) {

                    ret_code = -400;
                }
            }
        } catch ( CvException cex ) {

            // CvException is caught before the general Exception, which it extends, so OpenCV
            // failures get their own code, -100.
            ret_code = -100;
        } catch ( Exception ex ) {
            ret_code = -400;
        } finally {

            // Runs on every exit, normal return or exception, so both wrappers are always
            // released.
            m_input.releaseMat();
            m_output.releaseMat();
        }
        return ret_code;
    }

    /**
     * 黒、白補正処理(マスクファイルを指定する場合)
     * 指定のパスに画像を保存します
     *
     * @param srcFile (I)元の画像
     * @param rotateAng (I)回転角度
     * @param maskFile  (I)マスク画像としたいファイル名( JPEG形式 )
     * @param dstFile   (O)出力先のファイル名( JPEG形式 )
     * @param whiteLimit (I)白画素濃度上限値
     * @param blackLimit (I)黒画素濃度下限値
     * @param ExpLimit   (I)露光オーバーの画素濃度上限値
     *
     * @return 0 処理成功
     *        <0 エラーコード
     */
    public static int SDIC_API_BCSCorrection( String srcFile, float rotateAng, String maskFile, String dstFile,
                                              double whiteLimit, double blackLimit,
                                              double ExpLimit ) {
        //入出力画像
        SDIC_MAT_PTR m_input = new SDIC_MAT_PTR();
        SDIC_MAT_PTR m_mask  = new SDIC_MAT_PTR();
        SDIC_MAT_PTR m_output = new SDIC_MAT_PTR();

        int ret_code = -400;
        try {
            m_input.setMat( Imgcodecs.imread( srcFile ) );
            Mat m_color = m_input.getMat();
            m_input.rotateMat( rotateAng );

            // The mask file is loaded as grayscale, independently of the colour source, and is
            // given to BCSCorrection without any rotation.
            m_mask.setMat( Imgcodecs.imread( maskFile, Imgcodecs.IMREAD_GRAYSCALE ) );


            ret_code = SDIC_BCSC.BCSCorrection( m_color, m_mask.getMat(), m_output,
                                                whiteLimit, blackLimit,
                                                ExpLimit );

            if ( ret_code == 0 ) {

                if ( !Imgcodecs.imwrite( dstFile, m_output.getMat() ) ) {

                    ret_code = -400;
                }
            }
        } catch ( CvException cex ) {

            ret_code = -100;
        } catch ( Exception ex ) {
            ret_code = -400;
        } finally {

            m_input.releaseMat();
            m_mask.releaseMat();
            m_output.releaseMat();
        }
        return ret_code;
    }


    /**
     * 黒、白補正処理
     * 指定のパスに画像を保存します
     *
     * @param srcFile (I)元の画像
     * @param rotateAng (I)回転角度
     * @param dstFile   (O)出力先のファイル名( JPEG形式 )
     * @param Mask_File   (I)マスク作成時に生成したファイルを保存したいファイル名(nullで保存しない)
     * @param margin     (I)余白幅 (pixel)
     * @param whiteLimit (I)白画素濃度上限値
     * @param blackLimit (I)黒画素濃度下限値
     * @param ExpLimit   (I)露光オーバーの画素濃度上限値
     * @return 0 処理成功
     *        <0 エラーコード
     */
    public static int SDIC_API_BCSCorrection( String srcFile, float rotateAng, String dstFile, String Mask_File,
            int margin, double whiteLimit, double blackLimit,
                                              double ExpLimit ) {
        //入出力画像
        SDIC_MAT_PTR m_input  = new SDIC_MAT_PTR();
        SDIC_MAT_PTR m_mask  = new SDIC_MAT_PTR();
        SDIC_MAT_PTR m_output = new SDIC_MAT_PTR();

        int ret_code = -400;
        try {
            m_input.setMat( Imgcodecs.imread( srcFile ) );
            Mat m_color = m_input.getMat();
            m_input.rotateMat( rotateAng );

            Mat m_mask_grey = new Mat();
            // Grayscale for the mask comes from m_input's current matrix after rotateMat,
            // converted from 3-channel BGR or 4-channel BGRA. Any other channel count, such as 1,
            // returns -4 directly, and the finally block still releases the wrappers.
            if(m_input.getMat().channels() == 3) { // BGR
                Imgproc.cvtColor(m_input.getMat(), m_mask_grey, Imgproc.COLOR_BGR2GRAY);
            }
            else if(m_input.getMat().channels() == 4) { // BGRA
                Imgproc.cvtColor(m_input.getMat(), m_mask_grey, Imgproc.COLOR_BGRA2GRAY);
            }
            else{
                // 対応してない
                return -4;
            }

            ret_code = SDIC_BCSC.MakeMask( m_mask_grey, m_mask, margin);
            // The grayscale copy is freed right after MakeMask, since later steps need only the
            // mask.
            m_mask_grey.release();
            if (ret_code == 0) {
                ret_code = SDIC_BCSC.BCSCorrection( m_color, m_mask.getMat(), m_output,
                        whiteLimit, blackLimit,
                        ExpLimit);
                if (ret_code == 0) {
                    // The return value of imwrite is ignored here, so ret_code stays 0 even if the
                    // output could not be written.
                    Imgcodecs.imwrite(dstFile, m_output.getMat());
                }
                // The mask is saved whenever MakeMask succeeded and a non-empty path is given,
                // even if BCSCorrection then failed; a null or empty path skips saving.
                if (Mask_File != null && Mask_File.length() > 0) {
                    Imgcodecs.imwrite(Mask_File, m_mask.getMat());
                }
            }
        } catch ( CvException cex ) {

            ret_code = -100;
        } catch ( Exception ex ) {
            ret_code = -400;
        } finally {

            m_input.releaseMat();
            m_mask.releaseMat();
            m_output.releaseMat();
        }
        return ret_code;
    }


    /**
     * 白紙補正処理
     * 指定のパスに画像を保存します
     *
     * @param srcFile   (I)元の画像
     * @param rotateAng (I)回転角度
     * @param dstFile   (O)出力先のファイル名( JPEG形式 )
     *
     * @return 0 処理成功
     *        <0 エラーコード
     */
    public static int SDIC_API_PaperWhiteCorrection( String srcFile, float rotateAng, String dstFile ) {
        //入出力画像
        SDIC_MAT_PTR m_input  = new SDIC_MAT_PTR();
        SDIC_MAT_PTR m_output = new SDIC_MAT_PTR();

        int ret_code = -400;
        try {
            m_input.setMat( Imgcodecs.imread( srcFile ) );
            Mat m_color = m_input.getMat();
            m_input.rotateMat( rotateAng );

            ret_code = SDIC_PWC.PaperWhiteCorrection( m_color, m_output );

            if ( ret_code == 0 ) {

                // As in the two-step correction method, a failed write leaves ret_code at 0.
                Imgcodecs.imwrite( dstFile, m_output.getMat() );
            }
        } catch ( CvException cex ) {

            ret_code = -100;
        } catch ( Exception ex ) {
            ret_code = -400;
        } finally {

            m_input.releaseMat();
            m_output.releaseMat();
        }
        return ret_code;
    }
}
