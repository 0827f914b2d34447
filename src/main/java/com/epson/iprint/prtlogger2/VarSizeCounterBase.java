/*
 * Keeps a most-recently-used list of keyed DataSet entries. addData merges an entry into the one
 * with a matching key, or adds it as new, at the front, and when a positive limit is exceeded it
 * drops entries from the back into an optional rest entry. The list, the rest entry and the
 * overflow flag are saved by Java serialization to a file named by the subclass. The binary form
 * is a 4-byte count, then each entry, then the rest entry once an overflow has occurred.
 */
package com.epson.iprint.prtlogger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 可変カウンタの基底クラス
 * 
 * 1. IDに対しカウントアップを行う
 * 2. IDが存在しない場合は、先頭に追加する
 * 3. 最近使ったものを前に移動する
 * 4. 制限数を超えたデータは残りデータに加算する
 */
public abstract class VarSizeCounterBase{
    /**
     * The front holds the most recently added key.
     */
    LinkedList<DataSet> mDatas = new LinkedList<DataSet>();

    // 0以下は無制限
    // [-1] 無制限
    private int mLimit = -1;

    // 制限オーバーを発生させたことがある
    private boolean mSizeLimitOver;

    // 制限を超えたデータの集計先
    private DataSet mRestData;

    /**
     * コンストラクタ
     * @param sizeLimit 制限数
     */
    public VarSizeCounterBase(int sizeLimit) {
        // A limit of 0 or less means the list is never trimmed.
        mLimit = sizeLimit;
        mSizeLimitOver = false;
    }

    /**
     * サイズ制限避け履歴用データ設定
     * @param restData
     */
    protected void setRestData(DataSet restData) {
        // Without a rest entry, trimmed entries are simply discarded.
        mRestData = restData;
    }

    /**
     * カウントアップ
     * @param dataSet
     */
    public void addData(DataSet dataSet) {
        // Removing the match before re-adding keeps each key in the list only once and moves it to
        // the front; a new key stores the caller's object itself. With limit 3, adding D to
        // [A,B,C] gives [D,A,B,C], and C is then folded into the rest entry.
        DataSet current = search(dataSet, true);
        if (current != null) {
            current.addValue(dataSet);
        }else{
            current = dataSet;
        }
        mDatas.addFirst(current);

        if (mLimit>0) {
            while (mDatas.size() > mLimit) {
                mSizeLimitOver = true;
                DataSet overData = mDatas.removeLast();
                if (mRestData != null) {
                    mRestData.addValue(overData);
                }
            }
        }
    }

    /**
     * サーチ
     * @param refKey
     * @param removeIt  サーチして見つかった場合に、削除する
     * @return
     */
    public DataSet search(DataSet refKey, boolean removeIt) {
        // A linear scan that returns only the first matching entry.
        Iterator<DataSet> it = mDatas.iterator();
        while (it.hasNext()) {
            DataSet data = it.next();
            if (data.matchKey(refKey)) {
                if (removeIt) {
                    it.remove();
                }
                return data;
            }
        }
        return null;
    }


    /**
     * バイナリデータの個数を取得
     * 
     * @return
     */
    int binaryDataNumber() {
        int size = mDatas.size();
        // The rest entry counts as one extra item only after an overflow and only when one is set.
        if (mSizeLimitOver & mRestData!=null) {
            size++;
        }
        return size;
    }

    /**
     * バイナリサイズを取得
     * @return
     */
    public int binarySize() {
        int size = 4; //dataNum
        // All entries are taken to be the size of the first; with nothing to write, only the
        // 4-byte count.
        if (!mDatas.isEmpty() || binaryDataNumber() > 0)
        {
            // With an empty list but a pending rest entry, the rest entry supplies the size. Three
            // 12-byte entries plus the rest entry give 4 + 12*4 = 52.
            int oneDataSize = (mDatas.isEmpty() ? mRestData : mDatas.getFirst()).binarySize();
            int dataNum = binaryDataNumber();

            size += oneDataSize * dataNum;
        }
        return size;
    }

    /**
     * バイナリデータ生成
     * @param bin
     * @param start
     */
    public void getBinary(byte[] bin, int start) {
        // bin must hold binarySize() bytes from start.
        int offset = start;

        //データ個数
        BinUtility.intToByteArrayLE(binaryDataNumber(),bin,offset);
        offset+=4;

        for (DataSet data : mDatas)
        {
            data.writeBinary(bin,offset);
            offset+=data.binarySize();
        }

        if (mSizeLimitOver && mRestData !=null) {
            mRestData.writeBinary(bin,offset);
        }
    }

    /** レコードファイル名を取得する */
    public abstract String getRecordFile();

    /** レコードファイルへ保存する */
    public void saveRecord(File loggerDir) throws IOException {
        File file = new File(loggerDir,getRecordFile());

        saveData(file);
    }

    /**
     * Java標準の保存を行う
     * @param file
     * @throws IOException
     */
    protected void saveData(File file) throws IOException {
        {
            ObjectOutputStream os = null;
            try {
                LoggerUtil.ensureDirectory(file);

                os = new ObjectOutputStream(new FileOutputStream(file));
                // restoreData reads these three values back in the same order, so both methods
                // must change together; entries that are not serializable make writeObject throw.
                os.writeObject(mDatas);
                os.writeObject(mRestData);
                os.writeBoolean(mSizeLimitOver);
            } catch (IOException e) {
                throw e;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        // 無視
                    }
                }
            }
        }
    }


    /** レコードファイルから復元する */
    public boolean restoreRecord(File loggerDir) {
        // Only the list is cleared here; restoreData resets the rest entry and the flag when it
        // runs.
        mDatas.clear();

        File f = new File(loggerDir, getRecordFile());
        if (f.exists()) {
            try {
                restoreData(f);
                return true;
            } catch (IOException e) {
                // 無視
            }
        }

        return false;
    }

    /** Java標準による読み込み */
    protected void restoreData(File file) throws IOException {
        ObjectInputStream is = null;
        FileInputStream fis = null;

        // The state is reset before reading, so a file that cannot be opened leaves an empty
        // counter.
        mDatas.clear();
        mRestData = null;
        mSizeLimitOver = false;

        try {
            fis = new FileInputStream(file);
            is = new ObjectInputStream(fis);
            {
                @SuppressWarnings("unchecked")
                LinkedList<DataSet> datas = (LinkedList<DataSet>)is.readObject();
                mDatas = datas;
            }
            mRestData = (DataSet) is.readObject();
            mSizeLimitOver = is.readBoolean();
        } catch (IOException e) {
            throw e;
        } catch (ClassNotFoundException e) {
            // Mapped to IOException so that restoreRecord reports false instead of propagating it.
            throw new IOException("Class can not read");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // 無視
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // 無視
                }
            }
        }
    }

    /**
     * レコード削除
     * @param loggerDir
     */
    public void deleteRecord(File loggerDir) {
        mDatas.clear();
        File f = new File(loggerDir, getRecordFile());
        // The result of delete is ignored, so a file that cannot be deleted goes unreported.
        f.delete();
    }

    /**
     * データセットインターフェース
     */
    public static interface DataSet {
        //主キーの検索
        boolean matchKey(DataSet refKey);

        //値の更新
        void addValue(DataSet data);

        /**
         * binarySize must return the same value for every entry, because the counter sizes all
         * entries by the first one.
         */
        int binarySize();
        void writeBinary(byte[] bin,int start);

    }

}
