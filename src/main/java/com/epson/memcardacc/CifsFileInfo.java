/*
 * Holds one directory entry from the printer's memory card: a name plus the attribute flags that
 * getFileInfoFromBin decodes. It answers directory and readability questions by masking those
 * flags. Being Serializable, instances can be written with Java serialization.
 */
package com.epson.memcardacc;

import java.io.Serializable;

public class CifsFileInfo implements Serializable {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * ファイル名、ディレクトリ名の文字列です。
     */
    public String mFileName;
    
    /**
     * 属性フラグです CifsFileInfo
     * 0x10 と論理積をとるとディレクトリかどうかが判別できます。
     */
    public int mAttribute; 
    
    /**
     * コンストラクタです。
     * @param fileName ファイル名
     * @param attributeType 属性フラグ
     */
    public CifsFileInfo(String fileName, int attributeType) {
        mFileName = fileName;
        mAttribute = attributeType;
    }
    
    /**
     * ファイル情報がディレクトリかどうかを判別します。
     * @return ディレクトリの場合はtrue
     */
    public boolean isDirectory() {
        return (mAttribute & 0x10) != 0;
    }
    
    /**
     * アクセス権を含め、読み取り可能なディレクトリかどうかを判別します。
     * @return 読み取り可能なディレクトリの場合はtrue
     */
    public boolean isReadableDir() {
        return isDirectory() & ((mAttribute & 6) == 0);
    }
    
    /**
     * True when the 0x10 bit and both bits of 6 are clear, so 0x20 qualifies while 0x12 does not.
     */
    public boolean readableNormalFile() {
        return ((mAttribute & 0x10) == 0) & ((mAttribute & 6) == 0);
    }
    
    public boolean isReadable() {
        return (mAttribute & 6) == 0;
    }
    
    /**
     * Equality compares names only, so two entries with the same name but different attributes are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        CifsFileInfo dat = (CifsFileInfo)o;
        return mFileName.equals(dat.mFileName);
    }
}
