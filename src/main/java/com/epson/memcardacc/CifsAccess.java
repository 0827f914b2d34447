/*
 * Wraps a native CIFS library so the app can browse, read and write the memory card of a printer
 * found by IP address. A caller first runs initDefault or init, which takes a process-wide
 * single-permit semaphore and creates the one static CifsLib. It then connects to a storage and
 * works on files through paths converted to null-terminated UTF-16LE bytes, disconnects, and
 * finally calls free to drop the library and release the semaphore. Names come back from the
 * library as packed byte arrays that the static helpers decode, and saved credentials live in a
 * private SharedPreferences file.
 */
package com.epson.memcardacc;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import epson.print.IprintApplication;
import epson.print.Util.EPLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CifsAccess {
	
	public static final String SMB_AUTHINFO_SHARED_PREFS_KEY = "smb_authinfo";

	public static final String KEY_SMB_USER_NAME = "smb_user_name"; 
	public static final String KEY_SMB_PASSWORD = "password"; 
	
	// status code
	public  static final int CHECK_STORAGE_ERROR = 0;
	
	/**
	 *  通常のメモリカード保存、読込
	 *  STORAGE_SET_TYPE_GENERIC_MEMCARD_COPY
	 */
	public  static final int STORAGE_SET_TYPE_GENERIC_MEMCARD_COPY = 1;

	/**
	 * フォトコピー用のメモリカードルート
	 * STORAGE_SET_TYPE_PHOTO_COPY
	 */
	public  static final int STORAGE_SET_TYPE_PHOTO_COPY = 2;
	
	/**
	 * ログイン失敗エラーコード（CIFSライブラリからの)
	 * CIFS_ERROR_LOGIN_FAILURE
	 */
	public static final int CIFS_ERROR_LOGIN_FAILURE = -1205;
	public static final int CIFS_ERROR_PATH_EXISTED = -1203;

	// native library
	private static CifsLib sCifsLib = null;

	
	private static CifsLibFactory sCifsLibFactory = null;

	/**
	 * Chooses the storage name list, then initializes with the printer address and the zone's raw
	 * UTC offset in whole hours: 32400000 ms gives 9, and 19800000 ms (5:30) truncates to 5.
	 * Returns 0 on failure; a nonzero result means this instance now holds the semaphore and must
	 * later call free.
	 */
	public int initDefault(Context con, int storageSetType) {
		if (storageSetType != STORAGE_SET_TYPE_PHOTO_COPY) {
			mStorageSet = MemcardConfig.GENERIC_STORAGE_SET;
		} else {
			mStorageSet = MemcardConfig.PHOTO_COPY_STORAGE_SET;
		}
		
		String ip = MemcardUtil.getPrinterIpAddress(con);
		try {
			int timeZoneOffset = TimeZone.getDefault().getRawOffset() / 3600000;
			int result = init(ip, timeZoneOffset);
			return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
	}

	
	/**
	 * Returns 0 without taking the semaphore when the address is null or empty, or when this
	 * instance already holds it. Otherwise it waits in acquireCifsLibSemaphore, replaces any
	 * leftover static library, and registers the ASCII address. A native result of 0 is cleaned up
	 * through free, so the semaphore is not left held.
	 */
	protected synchronized int init(String printerIpAddress, int timeZoneOffset) throws UnsupportedEncodingException {
		if (printerIpAddress == null || printerIpAddress.length() <= 0) {
			return 0;
		}
		
		if (mGotCifsLibSemaphore) {
			return 0;
		}

		if (!acquireCifsLibSemaphore()) {
			return 0;
		}
		
		if (sCifsLib != null) {
			EPLog.w("CifsAccess", "in init() sCifsLib != null");
			freeCifsLib();
		}
		sCifsLib = sCifsLibFactory.getCifsLib();

		byte[] data = printerIpAddress.getBytes("US-ASCII");
		int result = sCifsLib.init(data, timeZoneOffset);
        if(result == 0) {
        	free();
    		return 0;
        }
		return result;
	}

	protected void freeCifsLib() {
		if (sCifsLib != null) {
			sCifsLib.free();
			sCifsLib = null;
		}
	}

	/**
	 * Calling it again after a release does nothing further, since both steps check their state
	 * first.
	 */
	public synchronized void free() {
		freeCifsLib();
		releaseCifsLibSemaphore();
	}

	/**
	 * Waits up to 60 seconds for the single permit. A timeout or interrupt returns false and
	 * leaves mGotCifsLibSemaphore false, so releaseCifsLibSemaphore will not hand back a permit
	 * this instance never took.
	 */
	protected synchronized boolean acquireCifsLibSemaphore() {
		Semaphore cifsLibSemaphore = getCifsLibSemaphore();
		int timeout = 60;
		TimeUnit timeoutUnit = TimeUnit.SECONDS;
		try {
			if (false == cifsLibSemaphore.tryAcquire(timeout, timeoutUnit)) {
				EPLog.w("CifsAccess", "cifsSemaphore.tryAcquire() can not get semaphore.");
				return false;
			}
		} catch (InterruptedException e) {
			EPLog.i("CifsAccess", "cifsSemaphore.tryAcquire() interrupted.");
			return false;
		}
		mGotCifsLibSemaphore = true;
		return true;
	}

	protected synchronized void releaseCifsLibSemaphore() {
		if (mGotCifsLibSemaphore) {
			getCifsLibSemaphore().release();
			mGotCifsLibSemaphore = false;
		}
	}

	/**
	 * The factory is static and created on first construction; init uses it to build each CifsLib.
	 */
	protected CifsAccess() {
		if(sCifsLibFactory == null) sCifsLibFactory = new CifsLibFactory();
	}

	public LinkedList<String> getStorageNames() {
		byte[] nameBin = sCifsLib.getStrageNames();
		LinkedList<String> storageNameList = getStringsFromUtf16LeByte(nameBin);
		return storageNameList;
	}

	/**
	 * Storage names tried by checkStorage and indexed by connectDefaultStorage; stays null until
	 * initDefault sets it.
	 */
	private String[] mStorageSet;

	/**
	 * Tries each name in mStorageSet with the saved credentials. The first that connects and
	 * reports a nonnegative free-unit count is disconnected again, and its 1-based position is
	 * returned, e.g. 2 for the second name, matching the index connectDefaultStorage expects. A
	 * login failure stops the search at once, while any other failure moves on to the next name;
	 * with none found the result is CHECK_STORAGE_ERROR (0).
	 */
	public int checkStorage() {
		int storage = 0;
		while (storage < mStorageSet.length) {
			String connectStrageName = mStorageSet[storage];
			if (0 != this.connectStorageWithApplicationUsernameAndPassword(connectStrageName)) {
				long freeUnit = getFreeUnit();
				disconnectStorage();
				if (0 <= freeUnit) return (storage + 1);
			}
			if (getErrorCode() == CIFS_ERROR_LOGIN_FAILURE) break;
			storage++;
		}
		return CHECK_STORAGE_ERROR;
	}

	/**
	 * Returns 0 when init has not succeeded for this instance; otherwise returns the native
	 * result, where 0 means failure.
	 */
	public int connectStorage(String storageName, String username, String password){

		if (!checkCifsLibStatus()) return 0;

		byte[] storageNameBin;
		try {
			storageNameBin = getZZTermUtf16Bin(storageName);
			int result = sCifsLib.connectStrageNative(storageNameBin, username, password);
			EPLog.v("CifsAccess","@@@return <"+result+">");
			return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int connectStorageWithApplicationUsernameAndPassword(String storageName) {
		
		String userName = "";
		String password = "";
		
		SmbAuthInfo smbAuthInfo = getSmbAuthInfo();
		if (smbAuthInfo != null) {
			userName = smbAuthInfo.mUserName;
			password = smbAuthInfo.mPassword;
		}
		return connectStorage(storageName, userName, password);
	}

	/**
	 * i is 1-based, as returned by checkStorage; 0 or a negative value gives -1 without calling
	 * the library.
	 */
	public int connectDefaultStorage(int i, String username, String password){
		if (0 < i) {
			return connectStorage(mStorageSet[i - 1], username, password);
		} else {
			return -1;
		}
	}

	/**
	 * Uses the saved credentials, falling back to an empty user name and password.
	 */
	public int connectDefaultStorageWidthDefaultAthInfo(int i) {
		SmbAuthInfo authInfo = getSmbAuthInfo();
		if (null == authInfo) {
			return this.connectDefaultStorage(i, "", "");
		} else {
			return this.connectDefaultStorage(i, authInfo.mUserName, authInfo.mPassword);
		}
	}

	/**
	 * Does nothing before init has created the library; otherwise stops any running native
	 * operation before dropping the storage connection.
	 */
	public void disconnectStorage() {
		if (sCifsLib == null) return;
		
		sCifsLib.cancel();
		sCifsLib.disConnectStrage();
	}

	/**
	 * Returns null when the library gives no list or the name cannot be encoded, and otherwise the
	 * entries decoded by getFileInfoFromBin. Like getStorageNames, getFileSize and the free-space
	 * getters, it calls the static library directly, so init must have succeeded first.
	 */
	public LinkedList<CifsFileInfo> getFileList(String directoryName) {
		
		if ("\\".equals(directoryName)) {

		}

		byte [] fileListBin;
		try {
			byte[] dirNameInUTF16ZZTerm = getZZTermUtf16Bin(directoryName);
			fileListBin = sCifsLib.getFileList(dirNameInUTF16ZZTerm);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		if (fileListBin == null) return null;
		
		try {
			return getFileInfoFromBin(fileListBin);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Returns -100 when the path cannot be encoded; otherwise returns the library's value.
	 */
	public long getFileSize(String filePathOnPrinter) {
		long fileSize = 0;
		try {
			byte[] filePathOnPrinterInUTF16ZZTerm = getZZTermUtf16Bin(filePathOnPrinter);
			fileSize = sCifsLib.getFileSize(filePathOnPrinterInUTF16ZZTerm);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -100;
		}
		return fileSize;
	}

	public long getFreeUnit() {
		return sCifsLib.getFreeUnit();
	}

	public int getUnitSize() {
		return sCifsLib.getUnitSize();
	}

	/**
	 * Both factors are widened to long before multiplying, so 32768-byte units times 1,000,000
	 * free units gives 32,768,000,000 without int overflow.
	 */
	public long getFreeSize() {
		long unitSize = getUnitSize();
		long freeUnit = getFreeUnit();
		return unitSize * freeUnit;
	}

	/**
	 * Returns -1 before a successful init, and -100 on encoding or descriptor errors.
	 */
	public int readFromPrinterMemcard(String fromPrinterMemcrad,
			String toLocal) {
		if (!checkCifsLibStatus()) return -1;
		try {
			byte[] fromPrinterMemcradUTF16ZZTerm = getZZTermUtf16Bin(fromPrinterMemcrad);

			// content:// の場合はファイルディスクリプタ経由で書き込む
			if (toLocal.contains("content://")) {
				// A content URI has no file path, so it is opened for writing and its descriptor
				// is handed to the library; the descriptor is closed once the copy returns.
				ContentResolver resolver = IprintApplication.getInstance()
						.getContentResolver();
				ParcelFileDescriptor pfd = resolver.openFileDescriptor(Uri.parse(toLocal), "w");
				int fd = pfd.getFd();
				int result = sCifsLib.readFromPrinterMemcardUseFD(fromPrinterMemcradUTF16ZZTerm, fd);
				pfd.close();
				return result;
			} else {
				return sCifsLib.readFromPrinterMemcard(fromPrinterMemcradUTF16ZZTerm, toLocal);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -100;
		} catch (IOException e) {
			e.printStackTrace();
			return -100;
		}
	}
	
	/**
	 * Unlike the other file operations, it lets encoding failures propagate to the caller instead
	 * of returning -100.
	 */
	public int writeToPrinterMemcard(String fromLocal, String toPrinterMemcrad,int OverwriteOption) throws UnsupportedEncodingException {
		if (!checkCifsLibStatus()) return -1;

		byte[] toPrinterMemcradUTF16ZZTerm = getZZTermUtf16Bin(toPrinterMemcrad);
		return sCifsLib.writeToPrinterMemcard(fromLocal, toPrinterMemcradUTF16ZZTerm,OverwriteOption);
	}

	public int createDirectory(String directoryToCreate) {
		if (!checkCifsLibStatus()) return -1;

		byte[] directoryToCreateInUTF16ZZTerm;
		try {
			directoryToCreateInUTF16ZZTerm = getZZTermUtf16Bin(directoryToCreate);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return -100;
		}
		return sCifsLib.createDirectory(directoryToCreateInUTF16ZZTerm);
	}

	public int deleteDirectory(String deleteDirectory) {
		if (!checkCifsLibStatus()) return -1;
		
		byte[] deleteDirectoryInUTF16ZZTerm;
		try {
			deleteDirectoryInUTF16ZZTerm = getZZTermUtf16Bin(deleteDirectory);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -100;
		}
		return sCifsLib.deleteDirectory(deleteDirectoryInUTF16ZZTerm);
	}

	public int deleteFile(String deleteFile) {
		if (!checkCifsLibStatus()) return -1;

		byte[] deleteFileInUTF16ZZTerm;
		try {
			deleteFileInUTF16ZZTerm = getZZTermUtf16Bin(deleteFile);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -100;
		}
		return sCifsLib.deleteFile(deleteFileInUTF16ZZTerm);
	}

	/**
	 * Both cancel methods do nothing unless this instance holds the semaphore and the library
	 * exists.
	 */
	public synchronized void cancel() {
		if (!checkCifsLibStatus()) return;

		sCifsLib.cancel();
	}

	public synchronized void cancelByFileSizeZero() {
		if (!checkCifsLibStatus()) return;
		
		sCifsLib.cancelByFileSizeZero();
	}

	/**
	 * エラーコードを取得します。値はCIFSライブラリ依存です。
	 * 
	 * @return エラーコード。CIFSライブラリが未生成の場合は0。
	 */
	public int getErrorCode() {
		return sCifsLib == null ? 0 : sCifsLib.getErrorCode();
	}

	/**
	 * Splits a packed list of UTF-16LE names, each followed by a two-byte zero terminator. Bytes
	 * 41 00 00 00 42 00 00 00 give dataLen 2 at i=0 ("A"), then dataLen 2 at i=4 ("B"), and then
	 * i=8 ends the loop. Null input gives an empty list.
	 */
	public static LinkedList<String> getStringsFromUtf16LeByte(byte[] multipleNamesUtf16LeBin) {
		LinkedList<String> strings = new LinkedList<String>();
		if (multipleNamesUtf16LeBin != null) {
			for (int i = 0; i < multipleNamesUtf16LeBin.length;) {
				int dataLen = getUtf16ZZTermDataByteLength(multipleNamesUtf16LeBin, i);
				String name = null;
				try {
					name = new String(multipleNamesUtf16LeBin, i, dataLen, "UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					name = "??can_not_decode??";
				}
				strings.add(name);
				i += dataLen + 2;
			}
		}
		return strings;
	}

	/**
	 * Returns the byte count from startFrom to the first 00 00 pair found at an even step. With no
	 * terminator it counts only whole two-byte units, so a 5-byte array scanned from 0 stops at
	 * i=4 and returns 4. A start past the end returns 0.
	 */
	public static int getUtf16ZZTermDataByteLength(byte[] multipleNamesUtf16LeBin, int startFrom) {
		if (multipleNamesUtf16LeBin.length < startFrom) return 0;
		int i = startFrom;
		for (; (multipleNamesUtf16LeBin.length >= i + 2); i += 2) {
			if (0 == multipleNamesUtf16LeBin[i] && 0 == multipleNamesUtf16LeBin[i + 1]) {
				return i - startFrom;
			}
		}
		return i - startFrom;
	}

	/**
	 * Appends a NUL character before encoding, so the result ends with two zero bytes; "A" becomes
	 * 41 00 00 00.
	 */
	public static byte[] getZZTermUtf16Bin(String s) throws UnsupportedEncodingException {
		String sz = s + "\0";
		byte[] zzTermUtf16Bin = sz.getBytes("UTF-16LE");
		return zzTermUtf16Bin;
	}

	/**
	 * Assembles len bytes in little-endian order, masking each with 0xff so that negative bytes do
	 * not sign-extend: bytes 34 12 give 0x1234.
	 */
	static int readLeNByteInt(byte[] dataBase, int offset, int len) {
		int theInt = 0;
		for(int i = 0; i < len; i++) {
			theInt |= (((int)dataBase[offset + i] & 0x000000ff) << (i * 8));
		}
		return theInt;
	}

	/**
	 * Each entry is a 4-byte little-endian attribute, then a 2-byte little-endian name length in
	 * bytes, then the UTF-16LE name. The loop runs while at least the 6 header bytes remain. For
	 * 10 00 00 00 04 00 61 00 62 00 it yields name "ab" with attribute 0x10 and advances i to 10.
	 */
	public static LinkedList<CifsFileInfo> getFileInfoFromBin(byte[] multipieFileNameBin) throws UnsupportedEncodingException {
		LinkedList<CifsFileInfo> fileInfos = new LinkedList<CifsFileInfo>();
		if (multipieFileNameBin != null) {
			for (int i = 0; 4 + 2 <= multipieFileNameBin.length -i;) {
				int type = readLeNByteInt(multipieFileNameBin, i, 4);
				int eachNameBinLen = readLeNByteInt(multipieFileNameBin, i + 4, 2);
				String eachName = new String(multipieFileNameBin, i + 4 + 2, eachNameBinLen, "UTF-16LE");
				CifsFileInfo info = new CifsFileInfo(eachName, type);
				fileInfos.add(info);
				i += 4 + 2 + eachNameBinLen;
			}
		}
		return fileInfos;
	}

	
	/**
	 * Strips the last backslash-separated component plus an optional trailing backslash: \DCIM\100
	 * gives \DCIM, while \DCIM and \DCIM\ both give an empty string. Null or one-character input
	 * such as \ returns an empty string.
	 */
	public static String getParentDirectory(String dir) {
		if (dir == null || dir.length() <= 1) return "";
		return dir.replaceFirst("\\\\[^\\\\]+\\\\?$", "");
	}

	/**
	 * Adds a backslash only when path does not already end with one: \DCIM and a.jpg give
	 * \DCIM\a.jpg, while \ and x give \x.
	 */
	public static String join(String path, String name) {
		if (path.endsWith("\\")) {
			return path + name;
		} else {
			return path + "\\" + name;
		}
	}

	/**
	 * True only between a successful acquireCifsLibSemaphore and the matching release. It is kept
	 * per instance, whereas the semaphore and the library are static and shared.
	 */
	private boolean mGotCifsLibSemaphore = false;

	/**
	 * One permit, taken in acquireCifsLibSemaphore and returned in releaseCifsLibSemaphore, which
	 * serializes init-to-free sessions across instances.
	 */
	protected static final Semaphore sCifsLibSemaphore = new Semaphore(1); 

	
	protected static void setCifsFactory(CifsLibFactory cifsLibMock) {
		// NO-OP

	}

	protected static class CifsLibFactory {
		public CifsLib getCifsLib() {
			return new CifsLib();
		}
	}
	
	/**
	 * Guards operations that need both this instance's permit and a created library.
	 */
	protected boolean checkCifsLibStatus() {
		if (!mGotCifsLibSemaphore || sCifsLib == null) return false;
		return true;
	}

	/**
	 * Each call returns a new instance, but the native library and the semaphore are still shared
	 * through static fields.
	 */
	public static CifsAccess getInstance() {
		CifsAccess cifsAccess = new CifsAccess();
		return cifsAccess;
	}

	/**
	 * Private-mode preferences file named by SMB_AUTHINFO_SHARED_PREFS_KEY, reached through the
	 * application context so that callers need not pass one.
	 */
	protected static SharedPreferences getCifsAccessSharedPreferences() {
		Context context = IprintApplication.getInstance();
		SharedPreferences sp = context.getSharedPreferences(SMB_AUTHINFO_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		return sp;
	}

	/**
	 * Removes every key in that file and commits synchronously.
	 */
	public static void clearSmbAuthInfo() {
		SharedPreferences sp = getCifsAccessSharedPreferences();
		sp.edit().clear().commit();
	}
	/**
	 * Never returns null; missing keys default to empty strings.
	 */
	public static SmbAuthInfo getSmbAuthInfo() {
		SharedPreferences sp = getCifsAccessSharedPreferences();
		SmbAuthInfo authInfo = new SmbAuthInfo(
				sp.getString(KEY_SMB_USER_NAME, ""),
				sp.getString(KEY_SMB_PASSWORD, ""));
		return authInfo;
	}

	/**
	 * Both values are written through one editor and committed synchronously.
	 */
	public static void setSmbAuthInfo(SmbAuthInfo authInfo) {
		SharedPreferences sp = getCifsAccessSharedPreferences();
		SharedPreferences.Editor versionEdit = sp.edit();

		versionEdit.putString(KEY_SMB_USER_NAME, authInfo.mUserName);
		versionEdit.putString(KEY_SMB_PASSWORD, authInfo.mPassword);

		versionEdit.commit();
	}


	public static Semaphore getCifsLibSemaphore() {
		return sCifsLibSemaphore;
	}
}
