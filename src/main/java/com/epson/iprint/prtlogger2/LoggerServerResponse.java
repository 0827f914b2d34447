/*
 * Holds a logger server reply as two strings, a status word and a status code, and turns them into
 * a STATUS value. isStatusOK decides which code table applies: "OK" means success codes and "NG"
 * means error codes. parseStatus then converts the code to an integer and maps it, throwing
 * LoggerServerException for anything it does not recognise. equals compares both fields, and a
 * null field matches only null.
 */
package com.epson.iprint.prtlogger2;

import com.epson.cameracopy.device.Log;

public class LoggerServerResponse{

	static final String STATUS_OK = "OK";
	static final String STATUS_NG = "NG";
	private String status;
	private String statusCode;
	private static final String TAG = "LoggerServerResponse";

	public LoggerServerResponse(String status, String statusCode) {
		this.status = status;
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		return "Status=" + getStatus() + " StatuCode=" + getStatusCode();
	}

	private String getStatus() {
		return status;
	}

	private String getStatusCode() {
		return statusCode;
	}

	@Override
	public boolean equals(Object that) {
		boolean result = false;
		if (that instanceof LoggerServerResponse) {
			LoggerServerResponse thisResp = (LoggerServerResponse) that;
			boolean match = false;
			if (getStatus() != null) {
				if (getStatus().equals(thisResp.getStatus())) {
					match = true;
				}
			} else {
				if (thisResp.getStatus() == null) {
					match = true;
				}
			}
			boolean matchStatusCode = false;
			if (getStatusCode() != null) {
				if (getStatusCode().equals(thisResp.getStatusCode())) {
					matchStatusCode = true;
				}
			} else {
				if (thisResp.getStatusCode() == null) {
					matchStatusCode = true;
				}
			}

			if (match == true && matchStatusCode == true) {
				result = true;
			}

		}
		return result;

	}

	/**
	 * Returns true for "OK" and false for "NG". Any other status, including null, throws instead
	 * of returning a value.
	 */
	public boolean isStatusOK() throws LoggerServerException {
		boolean result = true;
		if (STATUS_OK.equals(getStatus())) {
			result = true;
		} else if(STATUS_NG.equals(getStatus())){
			result = false;
		} else {
			Log.e(TAG, "Status not OK nor NG!!" + getStatus());
			throw new LoggerServerException("UnknownErrorLogger");
		}
		return result;
	}

	public enum STATUS {
		OK_SUCCESS,
		OK_NO_COLLECTION,
		OK_STATUS_COLLECTION,
		OK_DUPLICATED_USER,
		OK_UPDATENOTICE,
		NG_ERROR_POSTSIZE,
		NG_ERROR_PARAM_USERREGIST,
		NG_ERROR_NOPARAM,
		NG_ERROR_PARAM_UPLOAD,
		NG_ERROR_CHECKCOLLECTION,
		NG_ERROR_REGIST_OR_UPLOAD,
		NG_UPDATENOTIFY,
		NG_LOG_DISCARD_REQUEST
	}

	public STATUS parseStatus() throws LoggerServerException {
		int statusCode;
		STATUS parseStatus;

		try {
			if (isStatusOK()) {
				// Integer.valueOf throws NumberFormatException for a null or non-numeric code, and
				// the catch below turns that into LoggerServerException.
				statusCode = Integer.valueOf(getStatusCode());

				// Only 0, 2, 3, 4 and 5 are valid success codes; 1 or any other number throws.
				switch (statusCode) {
					case 0:
						parseStatus = STATUS.OK_SUCCESS;
						break;
					case 2:
						parseStatus = STATUS.OK_NO_COLLECTION;
						break;
					case 3:
						parseStatus = STATUS.OK_STATUS_COLLECTION;
						break;
					case 4:
						parseStatus = STATUS.OK_DUPLICATED_USER;
						break;
					case 5:
						parseStatus = STATUS.OK_UPDATENOTICE;
						break;
					default:
						Log.e(TAG, "OK StatusCode is unknown:" + getStatusCode());
						throw new LoggerServerException(
								"UnknownErrorLogger");
				}
			} else {
				statusCode = Integer.valueOf(getStatusCode());
				// NG codes are grouped by integer division, and 100 is tested first. So 101–119
				// map to user-registration errors, 120–129 to no-parameter errors, and codes such
				// as 215 (215/100 = 2) map to upload errors. The 130–199 and 500–599 ranges, and
				// negative codes, reach the unknown branch and throw.
				if (statusCode == 100) {
					parseStatus = STATUS.NG_ERROR_POSTSIZE;
				} else if ((statusCode / 10) == 10 || (statusCode / 10) == 11) {
					parseStatus = STATUS.NG_ERROR_PARAM_USERREGIST;
				} else if ((statusCode / 10) == 12) {
					parseStatus = STATUS.NG_ERROR_NOPARAM;
				} else if ((statusCode / 100) == 2) {
					parseStatus = STATUS.NG_ERROR_PARAM_UPLOAD;
				} else if ((statusCode / 100) == 3) {
					parseStatus = STATUS.NG_ERROR_CHECKCOLLECTION;
				} else if ((statusCode / 100) == 4) {
					parseStatus = STATUS.NG_ERROR_REGIST_OR_UPLOAD;
				} else if ((statusCode / 100) == 6) {
					parseStatus = STATUS.NG_UPDATENOTIFY;
				} else if ((statusCode / 100) == 7) {
					parseStatus = STATUS.NG_LOG_DISCARD_REQUEST;
				} else {
					Log.e(TAG, "NG StatusCode is unknown:" + getStatusCode());
					throw new LoggerServerException("UnknownErrorLogger");
				}
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "StatusCode is not NUMBER" + getStatusCode() + ":" + e.getMessage());
			throw new LoggerServerException("UnknownErrorLogger", e);
		}
		return parseStatus;
	}
}
