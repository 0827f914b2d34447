/*
 * Checked exception that carries a scanner library error code and the ESC/I version of the library
 * that raised it, which is 1 unless the two-argument constructor sets it.
 */
package epson.scan.lib;

public class EscanLibException extends Exception {
    private int mEscanLibErrorCode;
    private int mEscIVersion = 1;

    public EscanLibException(int errorCode) {
        super();
        mEscanLibErrorCode = errorCode;
    }

    public EscanLibException(int escIVersion, int errorCode) {
        super();
        mEscIVersion = escIVersion;
        mEscanLibErrorCode = errorCode;
    }

    public int getEscanLibErrorCode() {
        return mEscanLibErrorCode;
    }

    public int getEscIVersion() {
        return mEscIVersion;
    }
}
