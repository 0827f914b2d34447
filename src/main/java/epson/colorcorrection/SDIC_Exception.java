/*
 * Carries an SDIC status code through a throw; catch blocks read mCode and return it as their
 * result.
 */
package epson.colorcorrection;

//#################################################################################
// SDIC関数 Exception エラー定義
//#################################################################################
public class SDIC_Exception extends Exception
{
    public int mCode=0;
    SDIC_Exception(){
        mCode = 0;
    }
    SDIC_Exception(int code){
        mCode = code;
    }
}
