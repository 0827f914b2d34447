package com.epson.rectdetector;

/**
 * 線分検出ライブラリで使用する独自リソースの定義クラス
 */
public final class R {

    /**
     * リソース定義クラスの外部からのインスタンス生成を禁止するためにprivateコンストラクタを定義
     */
    private R() {
    }
    // ここにOpenCVで独自に必要なリソースを定義する(今現在はなし)

}
