package com.epson.memcardacc;

/**
 * JNI binding to the "cifs" library. Most methods are synchronized, so calls on one object run one
 * at a time. cancel, cancelByFileSizeZero and getErrorCode take no lock, so they can run during
 * another call.
 */
public class CifsLib {
    
    
    /**
     * IPを登録します。
     * <p>
     * 同期型メソッドです。
     * <p>
     * 戻り値は登録の成否です。
     * @param printerIP
     * @return 
     * 0:失敗
     */
    public synchronized native int init(byte[] printerIP, int timeZone);
    
    /**
     * init()の逆関数です。init()で使用したリソースを解放します。
     * <p>
     * 同期型メソッドです。
     */
    public synchronized native void free();
    
    /**
     * storage指定のプロトコル、ドメイン、IPを登録します。
     * <p>
     * 同期型メソッドです。
     * <p>
     * 戻り値は登録の成否です。
     * @param storagePath storageパスです。
     * @param username 認証する場合のユーザ名
     * @param password 認証する場合のパスワード
     * @return 失敗したら0を返す。
     */
    public synchronized native int connectStrageNative(byte[] storagePath, String username, String password);
    
    /**
     * 現在登録されてるストレージの登録を解除します。
     * <p>
     * 同期型メソッドです。
     * <p>
     * 戻り値は成功か失敗か
     */
    public synchronized native int disConnectStrage();
    
    /**
     * STRAGE名のリストを取得します。
     * <p>
     * 同期型メソッドです。
     * <p>
     * 取得した複数のストレージ名をUTF-16LEのエンコードデータとして返します。
     * 各名前は[00][00]のバイト値で区切られます。
     * @return 失敗：ヌル　成功：ストレージ名のバイト列を返します。
     */
    public synchronized native byte[] getStrageNames();
    
    /**
     * 与えられた1つのディレクトリ内のファイル一覧を取得します。
     * <p>
     * 与えたディレクトリはNULL終端のUTF-16LEのバイナリの名前を与えます。
     * <p>
     * 同期型メソッドです。
     * <p>
     * 戻り値の各エントリは、属性フラグ(4バイト、リトルエンディアン)、
     * 名前のバイト長(2バイト、リトルエンディアン)、UTF-16LEの名前の順に並びます。
     * @param dirPath NULL終端のUTF-16LEのディレクトリ名
     * @return 失敗：ヌル
     */
    public synchronized native byte[] getFileList(byte[] dirPath);
    
    /**
     * ファイルサイズを取得します。
     * <p>
     * 同期型メソッドです。
     * <p>
     * @param dirPath NULL終端のUTF-16LEのファイル名
     * @return ファイルサイズ
     */
    public synchronized native long getFileSize(byte[] dirPath);
    
    /**
     * Free space is counted in units, and the byte count is this times getUnitSize().
     */
    public synchronized native long getFreeUnit();
    public synchronized native int getUnitSize();
    
    public synchronized native int readFromPrinterMemcard(byte[] fromPrinterMemcrad, String toLocal);
    /**
     * The caller owns the descriptor and closes it after the call returns.
     */
    public synchronized native int readFromPrinterMemcardUseFD(byte[] fromPrinterMemcrad, int fileDescriptor);
    public synchronized native int writeToPrinterMemcard(String fromLocal, byte[] toPrinterMemcrad,int option);
    public synchronized native int writeToPrinterMemcardUseFD(int fileDescriptor, byte[] toPrinterMemcrad,int option);
    
    public synchronized native int createDirectory(byte[] directoryName);
    public synchronized native int deleteDirectory(byte[] directoryName);
    public synchronized native int deleteFile(byte[] fileName);
    
    public native void cancel();
    public native void cancelByFileSizeZero();
    
    /**
     * エラーコードを取得します。
     * @return エラーコード値です。
     */
    public native int getErrorCode();

    private long mNativeInscance;
    
    static {
        // Runs when the class is first initialized. If the library cannot be found, an
        // UnsatisfiedLinkError is thrown.
        System.loadLibrary("cifs");
    }
}
