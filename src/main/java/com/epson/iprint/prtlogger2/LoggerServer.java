/*
 * Uploads app usage logs to a remote logging server, with each network step limited to once per 15
 * days by timestamps kept in private shared preferences. checkServer runs the flow: it takes the
 * country from the default locale, stops if the server earlier asked for logs to be discarded,
 * and, when no UUID is stored, asks the status endpoint whether collection is active before
 * registering a fresh random UUID. Once a UUID exists and the upload interval has passed, sendLog
 * posts a binary header followed by the driver log bytes. The nested preference class holds the
 * UUID, the discard flag and both last-run times that these steps share.
 */
package com.epson.iprint.prtlogger2;

import com.epson.cameracopy.device.Log;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class LoggerServer extends LoggerServerSuper {

    private static final String TAG = "LoggerServer";

	private static final String AGENT_VERSION = "0100";
	private final static String HEADER_VERSION = "0110";

	/**
	 * At most three POST attempts are made per registration or upload; the wait between retryable
	 * failures is in milliseconds.
	 */
	private final static int RETRYCOUNT = 3;
	private final static int RETRYWAIT = 1000;

	private final static String QUERY_DEVICEID = "dev_id";
	private final static String QUERY_OSINFO = "os_info";
	private final static String QUERY_COUNTYID = "con_id";

	/**
	 * With mAppType 1 this yields "IPRINT00001DUMMY", 16 ASCII bytes, which addHeader pads with
	 * two zero bytes to the 18-byte serial field.
	 */
	private final static String SERIAL_ID_FMT = "IPRINT0000%dDUMMY";

	private final static int DEVICE_ID_LENGTH = 32;
	private final static int SERIAL_ID_LENGTH = 18;
	private final static int COUNTRY_ID_LENGTH = 2;
	private final static int UUID_LENGTH = 16;

	/**
	 * Sum of the upload header fields: 4+4+32+18+2+1+1+1+16+37 = 116; the register header drops
	 * the one-byte cancel flag and has one more reserve byte, giving the same total.
	 */
	private final static int MAINHEADER_FOR_UPLOAD_LENGTH = 116;
	private final static int RESERVE_FOR_UPLOAD_LENGTH = 37;

    /**
     * Written as the first 32-bit field after the upload main header; the fields that follow it
     * are the log size, agent version, zero and the log size again.
     */
    private static final int DATA_TYPE_HEADER_LENGTH = 12;

	private final static int MAINHEADER_FOR_REGIST_LENGTH = 116;
	private final static int RESERVE_FOR_REGIST_LENGTH = 38;

	private static final String  CHARSET_ASCII = "US-ASCII";

	/**
	 * Days added to a stored timestamp in hasPassed before an action counts as due again.
	 */
	private final static int DATE_FROM_LASTEXEC = 15;

	private final static String DATA_TYPE_HEADER_VERSION = "0100";

    private final static byte [] OS_INFO = {(byte)0xD0} ;
    /**
     * Formatting the byte 0xD0 gives "0xd0", so the status query carries the same OS value that
     * the binary headers send as a raw byte.
     */
    private final static String OS_INFO_STRING = String.format("0x%2x", OS_INFO[0]) ;
	private final static byte [] CANCEL_FLAG = {(byte)0x00} ;
	private final static byte [] SUPPORTED_COMPANY = { 0 };
	/**
	 * Java zero-fills new arrays, so both reserve areas are sent as all-zero bytes.
	 */
	private final static byte [] RESERVE_FOR_REGIST = new byte [RESERVE_FOR_REGIST_LENGTH];
	private final static byte [] RESERVE_FOR_UPLOAD = new byte [RESERVE_FOR_UPLOAD_LENGTH];

	LoggerServerAccess loggerServerAccess = null;

	// area for member variable  ----------------------------------------------------------------
	Context context;

	LoggerServerPreference loggerPref;

	String mAppModelName;
    int mAppType;

	// end of area  -----------------------------------------------------------------------------
	enum LASTEXECTIME {
		CHECKCOLLECTION,
		SENDDATA
	};

	public LoggerServer(Context context, String appModelName, int appType) {
		this.context = context;
		loggerServerAccess = new LoggerServerAccess(context);
		loggerPref = new LoggerServerPreference(context);

		mAppModelName = appModelName;
        mAppType = appType;
	}

	@Override
	public int checkServer(DriverLogDataMaker logDataMaker) {
        Log.d(TAG, "Start checkServer");

		// Stays 1 when a discard request is caught below, so that case reports the same code as an
		// already-discarded state.
		int retCode = 1;

		String sourceCode = getContryCode();
		// An empty country, as returned for a locale without one, also ends here with 99.
		if (sourceCode == null || sourceCode.length() != 2) {
			Log.e(TAG, "checkServer INVALUD_COUTRYCODE");
			return 99;
		}

		if (true == loggerPref.getDiscardedState() ) {
			Log.e(TAG, "checkServer LOG_DISCARD_REQUEST");
			return 1;
		}

		try {

			// check UUID
			UUID uuid = loggerPref.getUUID();
			if (uuid == null) {
				if (false == loggerPref.hasPassed(LASTEXECTIME.CHECKCOLLECTION)) {
					Log.d(TAG, "checkServer DO_NOTHING");
					return 2;
				}
				if (false == checkCollection(sourceCode)) {
					Log.d(TAG, "checkServer NO_COLLECTIOIN");
					return 3;
				}
				// The new UUID is saved only after registration succeeds, so a failed registration
				// leaves no UUID and the next due run starts over from the collection check.
				UUID newUuid = loggerPref.createUUID();
				boolean registerd = userRregistration(sourceCode, getUuidAsByteArray(newUuid));
				if (!registerd) {
					return 100;
				}
				loggerPref.saveUUID(newUuid);
				uuid = newUuid;
			}

			// UUID OK
			boolean isSendData = loggerPref.hasPassed(LASTEXECTIME.SENDDATA);
			if (!isSendData) {
				Log.d(TAG, "checkServer DO_NOTHING");
				return 2;
			}

			// send log
			if(!sendLog(sourceCode, getUuidAsByteArray(uuid), logDataMaker)) {
				retCode = 100;
			} else {
				retCode = 0;
			}
		} catch (LoggerServerException e) {
			Log.e(TAG, e.getErrorCode());
			// The discard flag is persisted so later calls return 1 at once until
			// invokeUserRregistration clears it.
			if ("CODE_LOG_DISCARD_REQUEST".equals(e.getErrorCode())) {
				Log.i(TAG, "checkServer LOG_DISCARD_REQUEST");
				loggerPref.updateDiscardedState(true);
			}
			else {
				retCode = 100;
			}
		}

		return retCode;
	}

	@Override
	public int invokeUserRregistration() {
        Log.d(TAG, "Start invokeUserRregistration");

		// Clearing the UUID and the discard flag makes the next checkServer take the registration
		// path again, once the collection interval allows it.
		loggerPref.invokeUUID();
		loggerPref.updateDiscardedState(false);

		return 0;
	}

	@Override
	public int startCollection() {
        Log.d(TAG, "Start startCollection");

		return 0;
	}

	@Override
	public boolean chekServerAscessTime(long timeCurrent) {
		boolean isPassed;

		LASTEXECTIME selectTime = LASTEXECTIME.SENDDATA;

		UUID uuid = loggerPref.getUUID();
		if (uuid == null) {
			// donot have UUID
			selectTime = LASTEXECTIME.CHECKCOLLECTION;
		}

		isPassed = loggerPref.hasPassed(selectTime);

		return isPassed;
	}

	// area for internal ----------------------------------------------------------------

	boolean checkCollection(String countryCode) throws LoggerServerException {
        Log.d(TAG, "Start checkCollection");

		boolean result = false;
		LoggerServerResponse response = new LoggerServerResponse("dummy","dummy");

		try {
		Uri uri = Uri.parse(loggerServerAccess.getUrlStatus());
		uri = uri.buildUpon()
				.appendQueryParameter(QUERY_DEVICEID, mAppModelName)
				.appendQueryParameter(QUERY_OSINFO, OS_INFO_STRING)
				.appendQueryParameter(QUERY_COUNTYID, countryCode).build();

		  try {
				response = loggerServerAccess.get(uri.toString());
			} catch (LoggerServerException e) {
				throw e;
			}
		} finally {
			// Recorded in finally, so a failed or thrown status request still delays the next
			// collection check by the full interval.
			loggerPref.updateLastExecTime(LASTEXECTIME.CHECKCOLLECTION);
		}

		switch (response.parseStatus()) {
		// Only these two statuses allow registration; any other status, including an unparsed one,
		// yields false.
		case OK_SUCCESS:
		case OK_STATUS_COLLECTION:
			result = true;
			break;
		case OK_NO_COLLECTION:
			break;
		default:
			Log.e(TAG, "checkCollection Failded :" + response.toString());
			break;
		}

		return result;
	}

	boolean userRregistration(String countryCode, byte [] uuid) throws LoggerServerException {
        Log.d(TAG, "Start userRregistration");

        boolean result = false;
        int retryCount = 0;
        boolean doNotRetry = false;

        final ByteArrayOutputStream mainHeader = createMainHeaderForRegist(countryCode, uuid);

		// The registration body is the 116-byte main header plus a zero 32-bit field, 120 bytes in
		// all.
		addHeader(mainHeader, getBigEndianUINT32(0), -1) ;

        LoggerServerResponse response = new LoggerServerResponse("dummy","dummy");
		try {
			Uri uri = Uri.parse(loggerServerAccess.getUrlUserRegist());
			uri = uri.buildUpon().build();

			while ((false == doNotRetry) && (retryCount < RETRYCOUNT)) {
				response = loggerServerAccess.post(uri.toString(), mainHeader.toByteArray());
				switch (response.parseStatus()) {
				case OK_SUCCESS:
				// An already-registered UUID is treated as success, so a repeated registration
				// still leads to saving and using the UUID.
				case OK_DUPLICATED_USER:
					result = true;
					doNotRetry = true;
					break;
				case NG_ERROR_REGIST_OR_UPLOAD:
					retryCount++;
					// An interrupt during this wait is caught below and ends the loop with result
					// still false.
					Thread.sleep(RETRYWAIT);
					break;
				case NG_LOG_DISCARD_REQUEST:
					throw new LoggerServerException("CODE_LOG_DISCARD_REQUEST");
				default:
					doNotRetry = true;
					break;
				}
			}
		} catch (InterruptedException ignore) {
		} catch (LoggerServerException e) {
				Log.e(TAG, "userRregistration Failded :" + e.getMessage());
				throw e;
		}

		if (!result) {
			Log.e(TAG, "userRregistration Failded :" + response.toString());
		}

		return result;
	}

	boolean sendLog(String countryCode, byte [] uuid, DriverLogDataMaker logDataMaker) throws LoggerServerException {
        Log.d(TAG, "Start sendLog");

        boolean result = false;
        int retryCount = 0;
        boolean doNotRetry = false;

		// The log is copied in full into memory before the header is built, so its size is fixed
		// for both size fields.
		final int driverLogSize = logDataMaker.getDataSize();
		final byte [] driverLogContent = new byte[driverLogSize];
		logDataMaker.getBinData(driverLogContent, 0);

		final ByteArrayOutputStream mainHeader = createMainHeaderForUpload(countryCode, uuid);

		addHeader(mainHeader, getBigEndianUINT32(DATA_TYPE_HEADER_LENGTH), -1);
		addHeader(mainHeader, getBigEndianUINT32(driverLogSize), -1);
		try {
			addHeader(mainHeader, AGENT_VERSION.getBytes(CHARSET_ASCII), -1);
		} catch (UnsupportedEncodingException e) {
			Log.e("TAG", e.getMessage()) ;
			return false;
		}
		addHeader(mainHeader, getBigEndianUINT32(0), -1);
		addHeader(mainHeader, getBigEndianUINT32(driverLogSize), -1);

		// Total body length is 116 + 20 + log size; a 300-byte log gives a 436-byte POST.
		addHeader(mainHeader, driverLogContent, -1);

        LoggerServerResponse response = new LoggerServerResponse("dummy", "dummy");
		try {
			Uri uri = Uri.parse(loggerServerAccess.getUrlUploadData());
			uri = uri.buildUpon().build();

			while ((false == doNotRetry) && (retryCount < RETRYCOUNT)) {
				response = loggerServerAccess.post(uri.toString(), mainHeader.toByteArray());
				// Any OK response ends the loop at once; parseStatus is consulted only for
				// failures.
				if (response.isStatusOK()) {
					result = true;
					break;
				}
				switch (response.parseStatus()) {
				case NG_ERROR_REGIST_OR_UPLOAD:
					retryCount++;
					Thread.sleep(RETRYWAIT);
					break;
				case NG_LOG_DISCARD_REQUEST:
					throw new LoggerServerException("CODE_LOG_DISCARD_REQUEST");
				default:
					doNotRetry = true;
					break;
				}
			}
		} catch (InterruptedException ignore) {
		} catch (LoggerServerException e) {
			Log.e(TAG, "sendLog Failded :" + e.getMessage());
			throw e;
		} finally {
			// The upload time is recorded unless all three attempts hit the retryable error, so
			// exhausted retries keep the upload due on the next call; a discard request still
			// records it.
			if (retryCount < RETRYCOUNT) {
				loggerPref.updateLastExecTime(LASTEXECTIME.SENDDATA);
			}
		}

		if (!result) {
			Log.e(TAG, "sendLog Failded :" + response.toString());
		}

		return result;
	}

	ByteArrayOutputStream createMainHeaderForRegist(String countryCode, byte[] uuid) {
		final ByteArrayOutputStream header = new ByteArrayOutputStream();
		try {
			addHeader(header, HEADER_VERSION.getBytes(CHARSET_ASCII), -1);
			addHeader(header, AGENT_VERSION.getBytes(CHARSET_ASCII), -1);
			addHeader(header, mAppModelName.getBytes(CHARSET_ASCII),
                    DEVICE_ID_LENGTH);
			addHeader(header, String.format(Locale.US, SERIAL_ID_FMT, mAppType).getBytes(CHARSET_ASCII),
                    SERIAL_ID_LENGTH);
			addHeader(header, countryCode.getBytes(CHARSET_ASCII),
					COUNTRY_ID_LENGTH);
			addHeader(header, OS_INFO, -1);
			addHeader(header, SUPPORTED_COMPANY, -1);

			addHeader(header, uuid, UUID_LENGTH);

			addHeader(header, RESERVE_FOR_REGIST, -1);

			// Guards the fixed layout: changing a field length without adjusting the reserve size
			// throws here.
			if (MAINHEADER_FOR_REGIST_LENGTH != header.size()) {
				Log.e(TAG, "Invalied MainHeader Length:" + header.size());
				throw new IllegalStateException();
			}

			return header;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
			throw new IllegalArgumentException();
		}
	}

	ByteArrayOutputStream createMainHeaderForUpload(String countryCode, byte  [] uuid ) {
		final ByteArrayOutputStream header = new ByteArrayOutputStream();
		try {
			addHeader(header, HEADER_VERSION.getBytes(CHARSET_ASCII), -1);
			addHeader(header, AGENT_VERSION.getBytes(CHARSET_ASCII), -1);

			addHeader(header, mAppModelName.getBytes(CHARSET_ASCII),
					DEVICE_ID_LENGTH);

			addHeader(header, String.format(Locale.US, SERIAL_ID_FMT, mAppType).getBytes(CHARSET_ASCII),
                    SERIAL_ID_LENGTH);

			addHeader(header, countryCode.getBytes(CHARSET_ASCII), COUNTRY_ID_LENGTH);

			addHeader(header, OS_INFO, -1);

			addHeader(header, CANCEL_FLAG, -1);
			addHeader(header, SUPPORTED_COMPANY, -1);

			addHeader(header, uuid, UUID_LENGTH);

			addHeader(header, RESERVE_FOR_UPLOAD, -1);

			if (MAINHEADER_FOR_UPLOAD_LENGTH != header.size()) {
				Log.e(TAG, "Invalied MainHeader Length:" + header.size());
				throw new IllegalStateException();
			}

			return header;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
			throw new IllegalArgumentException();
		}
	}

	/**
	 * With fieldLength -1 the data is written whole; otherwise it is cut to fieldLength or padded
	 * with zero bytes, so a 40-byte model name keeps only its first 32 bytes and a 2-byte country
	 * code fills its field exactly.
	 */
	void addHeader(ByteArrayOutputStream header, byte[] data, int fieldLength) {
		if (fieldLength == -1) {
			fieldLength = data.length;
		}
		header.write(data, 0, fieldLength < data.length ? fieldLength : data.length);
		if (fieldLength > data.length) {
			int dummylenth = fieldLength - data.length;
			ByteArrayOutputStream dummy = new ByteArrayOutputStream(dummylenth);
			for (int i = 0; i < dummylenth; i++) {
				dummy.write(0);
			}
			header.write(dummy.toByteArray(), 0, dummy.size());
		}

	}

	/**
	 * Produces the 16 bytes big-endian, most significant half first, the order the server header
	 * expects.
	 */
	static byte [] getUuidAsByteArray(UUID uuid) {
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		byte [] buffer = new byte[UUID_LENGTH];

		int i;
		for (i = 0; i < 8; i++) {
			buffer[i] = (byte) (msb >>> 8 * (7 - i));
		}
		// For i of 8 and above the shift count is negative, and Java masks long shift counts to
		// six bits, so i=8 gives -8 → 56 (top byte of lsb) and i=15 gives -64 → 0 (lowest byte).
		for (i = 8; i < 16; i++) {
			buffer[i] = (byte) (lsb >>> 8 * (7 - i));
		}

		return buffer;
	}

	/**
	 * Example: 300 becomes 00 00 01 2C; negative values come out as their two's-complement bit
	 * pattern.
	 */
	static byte [] getBigEndianUINT32(int value) {
		byte [] buffer = new byte [4];
		for (int  i = 0 ; i < 4; i++) {
			buffer[i] = (byte) (value >>> 8 * (3 - i));
		}
		return buffer;
	}

	String getContryCode() {
		// Depends on the device's default locale, not on network location or SIM.
		final Locale locale = Locale.getDefault();
		return locale.getCountry();
	}

	// Inner class for preference
	static class LoggerServerPreference {
		SharedPreferences pref = null;

		LoggerServerPreference(Context context) {
			pref = context.getSharedPreferences("PREFS_LOGGER", Context.MODE_PRIVATE);
		}

		public UUID createUUID() {
			return UUID.randomUUID();
		}

		/**
		 * A stored string that fails to parse is logged and treated as no UUID, which sends
		 * checkServer down the registration path.
		 */
		public UUID getUUID() {
			UUID uuid = null;
			String uuidstr = pref.getString("LOGGER_UUDI", null);
			if (uuidstr != null) {
				try {
					uuid = UUID.fromString(uuidstr);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.getMessage());
					uuid = null;
				}
			}
			return uuid;
		}

		public boolean saveUUID(UUID uuid) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("LOGGER_UUDI", uuid.toString());

			// commit writes synchronously and returns whether the write succeeded; callers here
			// ignore that result.
			return editor.commit();
		}

		public boolean invokeUUID() {
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("LOGGER_UUDI");
			return editor.commit();
		}

		public boolean getDiscardedState() {
			return pref.getBoolean("LOGGER_DISCARDED", false);
		}

		public boolean updateDiscardedState(boolean disScarded) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("LOGGER_DISCARDED", disScarded);
			return editor.commit();
		}

		public boolean updateLastExecTime(LASTEXECTIME kind) {
			Log.d(TAG,"Start updateLastExecTime");
			SharedPreferences.Editor editor = pref.edit();
			Calendar cal = Calendar.getInstance();
			long curTime = cal.getTimeInMillis();
			Log.i(TAG, "updateLastExecTime:" + kind.name());

			// Stores wall-clock milliseconds, so a later change of the device clock shifts when
			// hasPassed turns true.
			editor.putLong(getKeyNameLastExec(kind), curTime);
			return editor.commit();
		}

		public boolean hasPassed(LASTEXECTIME kind) {
			boolean result = false;

			Calendar cal = Calendar.getInstance();
			Calendar last = Calendar.getInstance();

			// A missing key reads as 0, the epoch, so an action never run before is always due.
			long lasttime = pref.getLong(getKeyNameLastExec(kind), 0);
			last.setTimeInMillis(lasttime);
			last.add(Calendar.DAY_OF_MONTH, DATE_FROM_LASTEXEC);

			// Strictly after: exactly 15 days after the last run is not yet passed.
			if (cal.compareTo(last) > 0) {
				result = true;
				Log.i(TAG, "hassPassed true:" + kind.name());
			} else {
				Log.i(TAG, "hassPassed false:" + kind.name());
			}

			return result;
		}

		String getKeyNameLastExec(LASTEXECTIME kind) {
			String str = null;
			switch (kind) {
			case CHECKCOLLECTION:
				str = "LOGGER_LASTEXECTIME_CHECKCOLLECTION";
				break;
			case SENDDATA:
				str = "LOGGER_LASTEXECTIME_SENDLOG";
				break;
			}
			return str;
		}

	}
}
