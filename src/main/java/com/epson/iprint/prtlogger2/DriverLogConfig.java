package com.epson.iprint.prtlogger2;

/**
 *
 * ドライバログのバイナリレイアウト定義。ドライバのバージョンにより差し替える。
 */
public abstract class DriverLogConfig {

    /**
     * The value is packed one byte per part: major in bits 16-23, minor in bits 8-15, revision in
     * bits 0-7. So 1 reads as 0.0.1.
     */
    public static final int VERSION_0_0_1 = 1; // version is dec int. if value is '1' then return "0.0.1"

    public static final int VERSION_2_0_0 = 0x02_00_00; // version is dec int. if value is '131072' then return "2.0.0"

    public static final int VERSION_2_1_0 = 0x02_01_00; // version is dec int. if value is '131328' then return "2.1.0"


    /**
     * 固定サイズカウンタグループの数
     * @return カウンタグループ数
     */
    public abstract int getFixedSizeCounterGroupSize();

    /**
     * 固定サイズカウンタグループのカウンタ数
     * @param counterGroup　カウンタグループ番号
     * @return カウンタ数
     */
    public abstract int getFixedSizeCounterSize(int counterGroup);

    /**
     * 固定サイズカウンタグループの開始位置を返す
     * @param counterGroup
     * @return
     */
    public abstract int getFixedCounterGroupOffset(int counterGroup);

    /**
     * 可変サイズカウンタの開始位置
     * @return
     */
    public abstract int getVariableSizeCounterStartPosition();

    /**
     * 可変サイズカウント項目の数量
     * @return
     */
    public abstract int getVariableSizeCounterSize();

    /**
     * 最終印刷日時開始位置
     * @return　バイナリデータのオフセット
     */
    public abstract int getLastPrintDateOffset();


    /**
     * バージョン値　code ex)131072(2.0.0) 131328(2.1.0)
     * @return
     */
    public abstract int getVersionInt();


    // 共通処理

    /***
     * code ex)131072(2.0.0) 131328(2.1.0) のバージョン値から指定桁の数値を取り出す
     * @param position 桁位置 0:メジャー 1:マイナー 2:リビジョン
     * @return 選択された数値。範囲外の位置では-1
     */
    public int getVersionNumber(int position) {
        // -1 can never come from a single masked byte, so callers can tell it apart from a real
        // part.
        if(position < 0 || position >= 3) {
            return -1;
        }

        int ver = getVersionInt();
        // Example: 131328 = 0x020100. Position 0 shifts 16 and gives 2, position 1 shifts 8 and
        // gives 1, position 2 gives 0. Each part is limited to 0..255.
        return (ver >>> (8 * (2 - position))) & 0xff;
    }


    /**
     * ヘッダ部のサイズ
     * @return
     */
    public abstract int getHeaderSize();




}
