/*
 * Keeps a file of mDataSize little-endian 4-byte counters, with counter n at byte offset n*4. The
 * synchronized methods serialize access through one instance. initRecordFile rebuilds the file as
 * zeros, and addCount does a read-modify-write of one slot. getBinaryData copies the whole area
 * into a caller buffer and zero-fills whatever cannot be read. checkRecordFile reports whether the
 * file exists and pads a short file with zeros.
 */
package com.epson.iprint.prtlogger2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * LittleEndianの４バイト間隔のブロックをメンテナンスする為のクラス。マルチスレッドで同期する。
 */
public class LittleEndian4ByteBlockRecorder {
    static final int INT_BYTE_SIZE = 4;

    private File mRecordFile;
    /**
     * The file holds mDataSize * 4 bytes; 10 counters make a 40-byte file.
     */
    private int mDataSize; // 4バイトデータの個数
    /**
     * コンストラクタ
     * @param recordFile 対象ファイル
     * @param dataSize 扱う4バイトデータの個数
     */
    public LittleEndian4ByteBlockRecorder(File recordFile, int dataSize) {
        mRecordFile = recordFile;
        mDataSize = dataSize;
    }

    /**
     * データサイズ分の領域を確保し、データファイルを初期化する
     */
    public synchronized void initRecordFile() {
        // true deletes any existing file first, so all counters restart at zero.
        reCreateFile(mRecordFile, mDataSize * INT_BYTE_SIZE, true);
    }

    public synchronized void deleteRecordFile() {
        if(mRecordFile.exists()){
            mRecordFile.delete();
        }
    }

    /**
     * データの加算処理
     * @param type 追加を実行するカウンタの添え字
     * @param addCount 追加カウンタ数値
     */
    public synchronized void addCount(int type, int addCount) {
        // Indexes at or above mDataSize throw before the file is opened.
        if(type >= mDataSize) throw new IndexOutOfBoundsException();

        RandomAccessFile files = null;
        byte[] buffer = new byte[INT_BYTE_SIZE];
        try {
            files = new RandomAccessFile(mRecordFile, "rw");
            // Type 3 maps to offset 12. The second seek is needed because read moved the pointer 4
            // bytes forward.
            files.seek(type * INT_BYTE_SIZE);
            // If the file ends early, the unread buffer bytes stay zero, so the slot counts from
            // 0.
            files.read(buffer);
            int count = BinUtility.byteArrayLEToInt(buffer);

            // int addition wraps around on overflow.
            BinUtility.intToByteArrayLE(count + addCount, buffer);
            files.seek(type * INT_BYTE_SIZE);
            files.write(buffer);

        } catch (IOException e) {
            // I/O errors are printed and swallowed; the caller is not told the count was lost.
            e.printStackTrace();
        }finally{
            try {
                if(files != null) files.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * カウンタ領域のバイナリデータのサイズを取得する。
     * @return バイト数
     */
    public int getBinarySize() {
        return mDataSize * INT_BYTE_SIZE;
    }

    /**
     * カウンタ領域のバイナリデータ全てをbyte[]にコピーする
     * @param res コピー先　事前にallocate済みのbyte[]
     * @param writeStartPos 書き込みを開始する位置
     */
    public synchronized void getBinaryData(byte[] res, int writeStartPos) {
        // A missing or unreadable file still yields getBinarySize defined bytes, all zero.
        if(!mRecordFile.canRead()) {
            Arrays.fill(res, writeStartPos, writeStartPos + getBinarySize(), (byte)0);
            return;
        }

        RandomAccessFile files = null;
        try {
            files = new RandomAccessFile(mRecordFile, "r");
            files.seek(0);
            int req_read_bytes = getBinarySize();
            int actiual_read_bytes = files.read(res, writeStartPos, req_read_bytes);
            // read returns -1 at end of file, and that is treated here as 0 bytes read.
            if(actiual_read_bytes < 0) {
                // ファイル終端の場合は読み込み0バイトとして扱う
                actiual_read_bytes = 0;
            }
            // For example, a 24-byte file with 40 bytes requested zero-fills bytes 24 to 39 of the
            // range.
            if(actiual_read_bytes != req_read_bytes) {
                // 読めなかった残りを0埋め
                Arrays.fill(res, writeStartPos + actiual_read_bytes, writeStartPos + req_read_bytes, (byte)0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try {
                if(files != null) files.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * データファイル状態確認。
     * @return false=レコードファイルは存在しない。 true=ファイルは存在する（サイズ不足の場合は拡張済み）。
     */
    public boolean checkRecordFile() {
        // A missing file is not created; creating it is left to the caller.
        if(!mRecordFile.exists()) {
            // ファイルが無い場合
            return false;
        } else{
            // カウンタ数とファイルサイズが整合性を保たなくなっている場合
            if(mRecordFile.length() < getBinarySize()) {
                // sizeが小さい場合のみ、再拡張処理が入る。大きい場合は何もしない
                resizeFile(mRecordFile, getBinarySize());
            }
        }

        return true;
    }






    /**
     * 指定サイズのファイルデータを新規生成、または既存ファイルの末尾に0データを追記する。
     * @param file 対象ファイル
     * @param fileSize 書き込みデータサイズ(バイト）
     * @param isInit 存在した場合に削除、または末尾に追記するフラグ（true=削除して再生成 false=継続（拡張））
     */
    protected synchronized static void reCreateFile(File file, int fileSize, boolean isInit) {
        if(isInit && file.exists()) {
            file.delete();
        }
        // Runs after the delete so the parent directory exists before the file is reopened.
        LoggerUtil.ensureDirectory(file);

        RandomAccessFile outFile = null;
        try {
            long start = 0;
            outFile = new RandomAccessFile(file, "rw");
            // When not initializing, writing starts at the current length. A file already at or
            // above fileSize gets nothing written.
            if(!isInit) {
                start = file.length();
                outFile.seek(start);
            }

            for(int i = (int)start; i < fileSize; ++i) {
                outFile.writeByte(0);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try {
                if(outFile != null) outFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 既存データファイルに0Byteデータを追記する。
     * @param file
     * @param newSize 追記後の新規サイズ（バイト数）
     */
    protected static void resizeFile(File file, int newSize) {
        // The same zero append as reCreateFile with isInit false, but with no delete and no
        // directory step. A 30-byte file with newSize 40 gets 10 zero bytes.
        RandomAccessFile outFile = null;
        try {
            outFile = new RandomAccessFile(file, "rw");
            long orgLength = outFile.length();
            outFile.seek(orgLength);

            for(long i = orgLength; i < newSize; ++i) {
                outFile.writeByte(0);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try {
                if(outFile != null) outFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
