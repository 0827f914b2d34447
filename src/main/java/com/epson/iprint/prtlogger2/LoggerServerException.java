/*
 * Checked exception for logger server failures whose message is a short error code: a
 * communication or unknown error for the inquiry or logger server, or a request to discard logs.
 */
package com.epson.iprint.prtlogger2;

public class LoggerServerException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**通信エラー、問い合わせサーバ
	 */
	public static final String CODE_COMMERROR_GOEPSONSERVER="CommErrorGoEpson";

	/**通信エラー、ロガーサーバ
	 */
	public static final String CODE_COMMERROR_LOGSERVER="CommErrorLogger";

	/**不明なエラー、問い合わせサーバ
	 */
	public static final String CODE_UNKNOWNERROR_GOEPSONSERVER="UnknownErrorGoEpson";

	/**不明なエラー、ロガーサーバ
	 */
	public static final String CODE_UNKNOWNERROR_LOGSERVER="UnknownErrorLogger";

    /**ログ送信終了要求 
     * ログ記録を送信できないことを示す。
     */
    public static final String CODE_LOG_DISCARD_REQUEST="CODE_LOG_DISCARD_REQUEST";
    

	/**
	 * @param code エラーコード
	 * @param throwable 原因
	 */
	LoggerServerException(String code, Throwable throwable) {
		super(code, throwable);
	}

	/**
	 * @param code エラーコード
	 */
	LoggerServerException(String code) {
		super(code);
	}
	
	/**
	 * The code is stored as the exception message, so this returns the same string that was passed
	 * to the constructor.
	 */
	public String getErrorCode(){
		return getMessage();
	}

}
