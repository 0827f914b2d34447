/*
 * Checked exception carrying a numeric code that EccPrintLog turns into a dialog title and
 * message.
 */
package epson.maintain.activity;

class EccPrintLogException extends Exception {
	private static final long serialVersionUID = 1L;
	public static final int ECC_LIB_INITIAL_ERROR = 10;
	public int mErrorCode;
	public EccPrintLogException(int errorcode) {
		mErrorCode = errorcode;
	}
	public int getErrorCode() {
		return mErrorCode;
	}
}
