/*
 * Holds one Mat reference so a routine can hand a result Mat back through a parameter. setMat
 * swaps the reference without releasing the previous Mat. releaseMat frees the held Mat and sets
 * it to null, after which getMat returns null and rotateMat does nothing.
 */
package epson.colorcorrection;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * SDICはJAVAではポインタが利用できないので独自実装したMAT構造体
 * JAVAでのポインタを独自実装しポインタ参照を行うクラス
 */
//#################################################################################
// SDIC関数 ポインタ参照Mat独自クラス
//#################################################################################
public class SDIC_MAT_PTR
{
    private  Mat mMat = null;
    SDIC_MAT_PTR()
    {
        mMat = new Mat();
    }
    SDIC_MAT_PTR(Mat inMat)
    {
        setMat(inMat);
    }
    public Mat getMat(){
        return mMat;
    }

    public void setMat(Mat inMat){
        mMat =inMat;
    }

    // 90 度ごとに回転
    public void rotateMat(float degrees)
    {
        if ( mMat == null )
        {
            return ;
        }
        // Angles are compared exactly: 90 transposes then mirrors left-right, 270 transposes then
        // flips upside down, and any other value leaves the Mat as is.
        if(degrees == 90) {
            Core.transpose(mMat, mMat);
            Core.flip(mMat, mMat, 1);
        }
        else if(degrees == 180)
        {
            Core.flip(mMat, mMat, -1);
        }
        else if(degrees == 270)
        {
            Core.transpose(mMat, mMat);
            Core.flip(mMat, mMat, 0);
        }
        // 他の角度は回転しない
    }
    // マットの解放
    public void releaseMat()
    {
        if ( mMat != null )
        {
            mMat.release();
            mMat = null;
        }
    }
}
