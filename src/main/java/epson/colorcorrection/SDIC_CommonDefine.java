package epson.colorcorrection;

//#################################################################################
// 関数 共通定義
//#################################################################################
public interface SDIC_CommonDefine
{
    //-------------------------------------------------------------------------------------
    // Error define
    //-------------------------------------------------------------------------------------
    /** @brief 正常終了 */
    final static int SDIC_OK = 0;

    /** @brief イン・アウトは同じデータ */
    final static int SDIC_ERR_MAT_PROHIBITED_ACTS = -1;
    /** @brief Matは空です */
    final static int SDIC_ERR_MAT_EMPTY = -2;
    /** @brief Matデータは不連続 */
    final static int SDIC_ERR_MAT_DISCONTINUOUS = -3;
    /** @brief 画像チャンネル数が指定外です*/
    final static int SDIC_ERR_MAT_CHANNEL = -4;
    /** @brief 画像のサイズが異なります*/
    final static int SDIC_ERR_MAT_SIZE = -5;
    /** @brief 出力Matが空ではない */
    final static int SDIC_ERR_MAT_OUT = -6;
    /** @brief パラメータエラー */
    final static int SDIC_ERR_PARAMETER = -7;

    /** @brief OPENCV関数でエラーです */
    final static int SDIC_ERR_OPENCV_METHOD = -100;
    /** @brief その他不明なエラーです */
    final static int SDIC_ERR_UNKNOWN = -400;

    //-------------------------------------------------------------------------------------
    // BCSC Define
    //-------------------------------------------------------------------------------------
    // 許容パラメータ設定
    /** @brief 調整パラメータの最小値 */
    final static float SDIC_PARAMETER_MIN = -1.0f;
    /** @brief 調整パラメータの最大値 */
    final static float SDIC_PARAMETER_MAX = 1.0f;
    /** @brief 調整パラメータの中央値 */
    final static float SDIC_PARAMETER_CENTER = 0.0f;
    /** @brief チャンネル数(マスク画像) */
    final static int SDIC_IMAGE_CHANNEL_MASK = 1;
    /** @brief チャンネル数(取扱画像BGR) */
    final static int SDIC_IMAGE_CHANNEL_BGR = 3;
    /**
     * Four channels. CheckImage accepts this or BGR, and Contrast and Brightness change only the
     * first three.
     */
    final static int SDIC_IMAGE_CHANNEL_BGRA = 4;
    /** @brief チャンネル数(取扱画像HSV) */
    final static int SDIC_IMAGE_CHANNEL_HSV = 3;
    /** @brief チャンネル位置(HSV画像のS) */
    final static int SDIC_IMAGE_CHANNEL_HSV_S = 1;
    /** @brief 画像  最小値 */
    final static int SDIC_IMAGE_MIN_VALUE = 0;
    /** @brief 画像  最大値 */
    final static int SDIC_IMAGE_MAX_VALUE = 255;

    /** @brief コントラストLUT生成ゲイン値 */
    final static double SDIC_BCSC_CONTRAST_GAIN = 20.0;
    /** @brief コントラスト許容範囲調整(0.001) */
    final static float SDIC_BCSC_CONTRAST_PARAMETER_ERR_RANGE_PLUS = 0.001f;
    /** @brief コントラスト許容範囲調整(-0.001) */
    final static float SDIC_BCSC_CONTRAST_PARAMETER_ERR_RANGE_MINUS = -0.001f;
    /** @brief コントラストLUT生成LUTレンジ(256) */
    final static int SDIC_BCSC_CONTRAST_LUT_LENGTH = SDIC_IMAGE_MAX_VALUE - SDIC_IMAGE_MIN_VALUE + 1;

    //-------------------------------------------------------------------------------------
    // PWC Define
    //-------------------------------------------------------------------------------------
    final static double SDIC_PWC_FILTER_MAKINGSIZE = 80.0;								// リサイズ後長辺サイズ
    final static float SDIC_PWC_FILTER_SHARPNESS = 2.0f;								// 使用する際のシャープパラメーターの最適化値
    final static int SDIC_PWC_FILTER_KERNELSIZE = 3;									// フィルタ用カーネルのサイズ
    final static double SDIC_PWC_FILTER_LOWPASS = 1.0;									// フィルタの下限
    final static double SDIC_PWC_FILTER_HIGHPASS = 0.05;								// フィルタの上限
}
