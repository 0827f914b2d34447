/*
 * Keeps two in-memory lists of saved printer records, one for remote printers and one for IP
 * printers, in static fields shared by every instance. Each list is loaded lazily from a folder
 * that holds one file per printer, whose path comes from ExternalFileUtils. Callers change a list
 * with the save and delete methods. They then either commit, which wipes the folder and writes one
 * JSON file per entry, or roll back, which drops the cache so the next getter reloads from disk. A
 * remote printer's access key is never left in its file: it lives in the shared secure store,
 * keyed by the lower-cased email. The constructor must run first because it initializes that
 * store.
 */
package epson.print;

import android.content.Context;

import com.epson.iprint.storage.StorageSecureStore;

import epson.common.ExternalFileUtils;
import epson.common.Utils;
import epson.print.Util.EPLog;
import epson.print.ecclient.EpsonConnectAccess;
import epson.scan.lib.ScanSettingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

public class EPPrinterManager {
	private static final String TAG = "EPPrinterManager";
	Context context;

	/**
	 * Static caches: null means "not loaded yet". Because they are static, an edit made through
	 * one manager is visible to every other manager until commit or rollback sets them back to
	 * null.
	 */
	private static ArrayList<EPPrinterInfo> remotePrinterList = null;
	private static ArrayList<EPPrinterInfo> ipPrinterList = null;
	/**
	 * Remote records removed since the last commit or rollback; commit revokes their secure-store
	 * keys before rewriting the files.
	 */
	private static ArrayList<EPPrinterInfo> deletedRemotePrinterList = null;

	/**
	 * Initializing the shared store here is what lets loadPrinterList and serializePrinterInfo
	 * call getSharedSecureStore() later.
	 */
	public EPPrinterManager(Context context) {
		com.epson.iprint.storage.StorageSecureStore.initSharedSecureStore(context);
		this.context = context;
	}

	public ArrayList<EPPrinterInfo> getRemotePrinterList() {
		// The returned list is the live cache, so changes made to it persist in memory until
		// commit or rollback.
		if (remotePrinterList == null) {
			// 2: remote printer location
			remotePrinterList = loadPrinterList(ExternalFileUtils.getInstance(context).getRemotePrintersInfo(), 2);
		}
		return remotePrinterList;
	}

	public ArrayList<EPPrinterInfo> getIpPrinterList() {
		if (ipPrinterList == null) {
			// 3: IP printer location
			ipPrinterList = loadPrinterList(ExternalFileUtils.getInstance(context).getIpPrintersInfo(), 3);
		}
		return ipPrinterList;
	}
	
    /**
     * Matches on scannerID, not printerID. The first match wins, and a null or empty ID returns
     * null without loading the list.
     */
    public String getIpPrinterUserName(String strETHERNETID) {
        
        if (strETHERNETID != null && !strETHERNETID.isEmpty()) {
            for (EPPrinterInfo info : getIpPrinterList()) {
                if (strETHERNETID.equals(info.scannerID)) {
                    return info.userDefName;
                }
            }
        }
        return null;
    }
    
    /**
     * Uses the same scannerID match as getIpPrinterUserName, but reports only whether a match
     * exists.
     */
    public boolean doseContainScannerIdInIpPrinterList(String strETHERNETID) {
        
        if (strETHERNETID != null && !strETHERNETID.isEmpty()) {
            for (EPPrinterInfo info : getIpPrinterList()) {
                if (strETHERNETID.equals(info.scannerID)) {
                    return true;
                }
            }
        }
        return false;
    }
    
	/**
	 * Treats every file in the folder as one printer record. A missing or unlistable folder yields
	 * an empty list, and a file that cannot be read in either format is skipped. An exception
	 * outside the per-file handling stops the loop and returns the records read so far. For remote
	 * printers the access key is restored from the secure store.
	 */
	private ArrayList<EPPrinterInfo> loadPrinterList(String path, int printerLocation) {
		ArrayList<EPPrinterInfo> remotePrinterList = new ArrayList<EPPrinterInfo>();
		try {
			File printersInfoFolder = new File(path);
			File[] printersInfoFileList = printersInfoFolder.listFiles();
			if (printersInfoFileList != null) {
				remotePrinterList.clear();
				for (int i = 0; i < printersInfoFileList.length; i++) {
					EPPrinterInfo prInfo = new EPPrinterInfo();
					FileInputStream fis = new FileInputStream(printersInfoFileList[i].getAbsolutePath());
					ObjectInputStream objReader = null;

					try {
						prInfo.readJSON(fis);
					} catch (JSONException e) {
						e.printStackTrace();

						// The JSON attempt may have consumed part of the stream, so the file is
						// reopened from the start for ObjectInputStream. Nulling fis makes the
						// finally block close only the reopened stream.
						fis.close();
						fis = null;
						// reading using JSON failed, try binary setting file
						// (old version)
						try {
							fis = new FileInputStream(printersInfoFileList[i].getAbsolutePath());
							objReader = new ObjectInputStream(fis);
							prInfo = (EPPrinterInfo) objReader.readObject();
						} catch (Exception e2) {
							e2.printStackTrace();
							prInfo = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
						prInfo = null;
					} finally {
						if (objReader != null) {
							objReader.close();
						}
						if (fis != null) {
							fis.close();
						}
					}

					if (prInfo != null) {
						if (printerLocation == 2) {
							// Lower-casing the email matches the key written at commit, which
							// passes the lower-cased email to serializePrinterInfo.
							prInfo.printerAccessKey = StorageSecureStore.getSharedSecureStore().fetch(prInfo.printerEmailAddress.toLowerCase());
							if (prInfo.printerAccessKey != null) {
								EPLog.i(TAG, "Success: fetch printerAccessKey. (" + prInfo.printerEmailAddress.toLowerCase() + ")");
							} else {
								// on storage error
								prInfo.printerAccessKey = "";
							}
						}
						remotePrinterList.add(prInfo);
					}
				}
			}
		} catch (Exception e) {
			EPLog.e(TAG, "loadPrinterList(): error.");
		}
		return remotePrinterList;
	}

	
	/**
	 * 
	 * Load Remort Printer info
	 * 
	 * Get printer information specified EmailAddress. Returns the information
	 * on the printer is fetched from the internal storage. EPPrinterInfo you
	 * get out is not linked to the internal storage. So, if you change this
	 * object, call SaveRemortPrinterInfo().
	 * 
	 * 
	 * @return printer information specified EmailAddress.
	 */
	public EPPrinterInfo loadRemotePrinterInfo(String email) {
		// Matching ignores case, because both sides are lower-cased. The returned object is the
		// cached entry itself, so edits to it show up at once in getRemotePrinterList but reach
		// the files only on commit.
		for (EPPrinterInfo info : getRemotePrinterList()) {
			if (info.printerEmailAddress.toLowerCase().equals(email.toLowerCase())) {
				return info;
			}
		}
		return null;
	}

	/**
	 * 
	 * Load IP Printer info
	 * 
	 * Load printer information specified printer ID. Returns the information on
	 * the printer is fetched from the internal storage. EPPrinterInfo you get
	 * out is not linked to the internal storage. So, if you change this object,
	 * call saveIPPrinterInfo().
	 * 
	 * 
	 * @return printer information specified printer ID.
	 */
	public EPPrinterInfo loadIpPrinterInfo(String ip) {

		for (EPPrinterInfo info : getIpPrinterList()) {
			// This is an exact, case-sensitive match on printerID; there is no match on printerIP.
			if (info.printerID.equals(ip)) {
				return info;
			}
		}

		return null;
	}

	/**
	 * 
	 * Save Remort Printer Info
	 * 
	 * Save printer information specified EmailAddress. If you change EPPrinterInfo
	 * read in LoadRemortPrinterInfo(), this function is effective. If there is
	 * no designated printer information, add the EPPrinterInfo.
	 */
	public void saveRemotePrinterInfo(EPPrinterInfo info) {
		// Forcing location 2 makes serializePrinterInfo move this record's key into the secure
		// store. An entry whose email matches ignoring case is replaced; otherwise the record is
		// appended.
		info.printerLocation = 2;
		ArrayList<EPPrinterInfo> remotePrinterList = getRemotePrinterList();

		for (int i = 0; i < remotePrinterList.size(); i++) {
			if (remotePrinterList.get(i).printerEmailAddress.toLowerCase().equals(info.printerEmailAddress.toLowerCase())) {
				remotePrinterList.set(i, info);
				return;
			}
		}
		remotePrinterList.add(info);
	}

	/**
	 * 
	 * Save IP Printer Info
	 * 
	 * Save printer information specified printer ID. If you change EPPrinterInfo
	 * read in LoadIpPrinterInfo(), this function is effective. If there is no
	 * designated printer information, add the EPPrinterInfo.
	 */
	public void saveIPPrinterInfo(String oldID, EPPrinterInfo info) {
		// The lookup uses oldID so that renaming replaces the old entry instead of adding a
		// duplicate. For example, oldID "A" with info.printerID "B" puts B in A's slot, and commit
		// then writes a file named from "B".
		info.printerLocation = 3;
		ArrayList<EPPrinterInfo> ipPrinterList = getIpPrinterList();

		for (int i = 0; i < ipPrinterList.size(); i++) {
			if (ipPrinterList.get(i).printerID.equals(oldID)) {
				ipPrinterList.set(i, info);
				return;
			}
		}
		ipPrinterList.add(info);
	}

	/**
	 * 
	 * Commit Remort Printer Info
	 * 
	 * Save printer information to your external storage that you retrieve by
	 * getRemotePrinterList(). 
	 */
	public void commitRemotePrinterInfo() {
		// If the list was never loaded there is nothing to write, and the deleted list is left as
		// it is.
		if (remotePrinterList == null) {
			return;
		}

		EPLog.i(TAG, "commitRemotePrinterInfo() called");

		MyPrinter curPrinter = MyPrinter.getCurPrinter(context);

		if (deletedRemotePrinterList != null) {
			// Keys are revoked for each deleted printer, except when its email exactly equals the
			// current printer's email.
			for (int i=0; i<deletedRemotePrinterList.size(); i++) {
				String email = deletedRemotePrinterList.get(i).printerEmailAddress;
				if (curPrinter.getEmailAddress() != null && curPrinter.getEmailAddress().equals(email)) {
					EPLog.i(TAG, "Skipped deletion for reconnecting printer: " + email);
				} else {
					if (StorageSecureStore.getSharedSecureStore().revoke(email.toLowerCase())) {
						EPLog.i(TAG, "Success: remove printerAccessKey. (" + email.toLowerCase() + ")");
					}
				}
			}
		}

		// delete file all
		ExternalFileUtils.getInstance(context).clearRemotePrintersInfo();

		ArrayList<EPPrinterInfo> remotePrinterList = getRemotePrinterList();
		for (int i = 0; i < remotePrinterList.size(); i++) {
			// The file name and the secure-store key both come from the lower-cased email, the
			// same form loadPrinterList uses to fetch the key back.
			serializePrinterInfo(
                    ExternalFileUtils.getInstance(context).getRemotePrintersInfo(),
                    remotePrinterList.get(i).printerEmailAddress.toLowerCase(),
					remotePrinterList.get(i));

		}
		// Dropping the cache matters because serializePrinterInfo blanked each cached access key;
		// the next getter reloads and refetches the keys.
		rollbackRemotePrinterInfo();
	}

	public void rollbackRemotePrinterInfo() {
		EPLog.i(TAG, "rollbackRemotePrinterInfo() called");
		remotePrinterList = null;
		deletedRemotePrinterList = null;
	}

	/**
	 * Works like the remote commit, except that files are named from printerID and no secure-store
	 * key is involved. checkModifiedIP runs before the rollback, so it still reads the in-memory
	 * list.
	 */
	public void commitIPPrinterInfo() {
		if (ipPrinterList == null) {
			return;
		}

		EPLog.i(TAG, "commitIPPrinterInfo() called");

		// delete file all
		ExternalFileUtils.getInstance(context).clearIpPrintersInfo();

		ArrayList<EPPrinterInfo> ipPrinterList = getIpPrinterList();

		for (int i = 0; i < ipPrinterList.size(); i++) {
			serializePrinterInfo(ExternalFileUtils.getInstance(context).getIpPrintersInfo(), ipPrinterList.get(i).printerID,
					ipPrinterList.get(i));

		}

		checkModifiedIP();
		rollbackIPPrinterInfo();
	}

	/**
	 * Brings the saved printer and scanner selections in line with the committed IP list. Each
	 * do/while(false) block lets break skip the rest of its check. A selection whose ID is found
	 * gets its IP refreshed; a selection whose ID is missing is cleared.
	 */
	void checkModifiedIP() {
		// check currently selected printer
		MyPrinter curPrinter = MyPrinter.getCurPrinter(context);

		do {
			// 3: IP printer location
			if (curPrinter.getLocation() != 3) {
				break;
			}

			boolean isMine = false;
			for (EPPrinterInfo prInfo : getIpPrinterList()) {
				// The printer is matched by printerID. Only its IP is copied from the record, and
				// it is saved back through setCurPrinter.
				if (curPrinter.getPrinterId().equals(prInfo.printerID)) {
					isMine = true;
					if (!curPrinter.getIp().equals(prInfo.printerIP)) {
						curPrinter.setIp(prInfo.printerIP);
						curPrinter.setCurPrinter(context);
						EPLog.w(TAG, "IP printer's IP changed");
					}
					break;
				}
			}
			if (!isMine) {
				MyPrinter.clearCurPrinter(context);
				EPLog.w(TAG, "IP printer deleted");
			}
		} while (false);

		// check currently selected scanner
		do {
			int location = Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SCANNER_ACCESSPATH");
			// 3: network access path
			if (location != 3) {
				break;
			}

			String id = Utils.getPrefString(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SCANNER_ID");
			String ip = Utils.getPrefString(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SCANNER_LOCATION");
			boolean isMine = false;
			for (EPPrinterInfo prInfo : getIpPrinterList()) {
				// The scanner is matched by scannerID, and its stored location preference holds
				// the IP compared here.
				if (id.equals(prInfo.scannerID)) {
					isMine = true;
					if (!ip.equals(prInfo.printerIP)) {
						Utils.savePref(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SCANNER_LOCATION", prInfo.printerIP);
						EPLog.w(TAG, "IP scanner's IP changed");
					}
					break;
				}
			}

			if (!isMine) {
				ScanSettingHelper.saveErroredBlankSettings(context);
				EPLog.w(TAG, "IP scanner deleted");
			}
		} while (false);

	}

	public void rollbackIPPrinterInfo() {
		EPLog.i(TAG, "rollbackIPPrinterInfo() called");
		ipPrinterList = null;
	}

	/**
	 * The file name is the decimal string of name.hashCode(); for example, name "a" gives hashCode
	 * 97 and file "97", and a negative hash gives a name such as "-123". For remote records, any
	 * old key is revoked before the new one is put. The cached object's key is then set to "" so
	 * the key is not written to JSON. Write errors are logged, not thrown.
	 */
	private void serializePrinterInfo(String filderPath, String name, EPPrinterInfo info) {
		FileOutputStream fos = null;
		try {
			String path = new File(filderPath, Integer.toString((name).hashCode())).getPath();

			if (info.printerLocation == 2) {
				StorageSecureStore sss = StorageSecureStore.getSharedSecureStore();
				sss.revoke(name);
				if (sss.put(name, info.printerAccessKey)) {
					EPLog.i(TAG, "Success: put printerAccessKey. (" + name + ")");
				}
				info.printerAccessKey = "";
			}

			File save = new File(filderPath);
			if (!save.exists()) {
				save.mkdirs();
			}

			fos = new FileOutputStream(path);
			info.writeJSON(fos);
		} catch (Exception e) {
			EPLog.e(TAG, "savePrinterInfo(): writeObject error.");
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	
	/**
	 * 
	 * 
	 * Delete Remort Printer Information.
	 * 
	 * @return Whether the currently selected printer has been removed.
	 **/

	public boolean deleteRemotePrinterInfo(String serial) {
		boolean ret = false;

		ArrayList<EPPrinterInfo> remotePrinterList = getRemotePrinterList();
		for (int i = 0; i < remotePrinterList.size(); i++) {
			if (remotePrinterList.get(i).printerEmailAddress.equalsIgnoreCase(serial)) {
				String email = remotePrinterList.get(i).printerEmailAddress;

				if (deletedRemotePrinterList == null) {
					deletedRemotePrinterList = new ArrayList<EPPrinterInfo>();
				}
				deletedRemotePrinterList.add(remotePrinterList.get(i));

				try {
					if (MyPrinter.getCurPrinter(context).getEmailAddress().equalsIgnoreCase(email)) {
						ret = true;
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				remotePrinterList.remove(i);
			}
		}
		return ret;
	}

	/**
	 * 
	 * 
	 * Delete IP Printer Information.
	 * 
	 * @return Whether the currently selected printer has been removed.
	 **/

	public boolean deleteIpPrinterInfo(String IP) {
		boolean ret = false;

		ArrayList<EPPrinterInfo> ipPrinterList = getIpPrinterList();

		for (int i = 0; i < ipPrinterList.size(); i++) {
			if (ipPrinterList.get(i).printerID.equals(IP)) {
				String oldID = ipPrinterList.get(i).printerID;

				try {
					if (MyPrinter.getCurPrinter(context).getPrinterId().equalsIgnoreCase(oldID)) {
						ret = true;
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				ipPrinterList.remove(i);
			}
		}
		return ret;
	}

	
	/**
	 * 
	 * 
	 * Convert V3 remot printer data
	 * 
	 * @param context
	 * 
	 **/
	public static void convertV3RemotePrinter(Context context) {
		EPPrinterManager mPrinterManager = new EPPrinterManager(context);
		ArrayList<EPPrinterInfo> remotePrinterList = mPrinterManager.getRemotePrinterList();

		for (int i = 0; i < remotePrinterList.size(); i++) {
			EPPrinterInfo prInfo = remotePrinterList.get(i);
			if (prInfo.userDefName == null || !(prInfo.userDefName.length() > 0)) {
				epson.print.ecclient.EpsonConnectAccess.RemotePrinterInfo remoteInfo = epson.print.ecclient.EpsonConnectAccess.getPrinterInfo(
						context, prInfo.printerEmailAddress, prInfo.printerAccessKey);

				// set default name
				if (remoteInfo != null) {
					prInfo.userDefName = prInfo.printerName;
					prInfo.printerName = remoteInfo.mDeviceId;
					prInfo.printerSerialNo = remoteInfo.mSerialNumber;
				}

				// replace
				remotePrinterList.set(i, prInfo);
			}
		}
		mPrinterManager.commitRemotePrinterInfo();
	}
	
    /**
     * 
     * 
     * Check V3 remot printer data
     * 
     * @param context
     * 
     **/
    public static boolean checkV3RemotePrinterData(Context context) {
        EPPrinterManager mPrinterManager = new EPPrinterManager(context);
        ArrayList<EPPrinterInfo> remotePrinterList = mPrinterManager.getRemotePrinterList();
        
        boolean isV3Data = false;
        for (int i = 0; i < remotePrinterList.size(); i++) {
            EPPrinterInfo prInfo = remotePrinterList.get(i);
            if (prInfo.userDefName == null || !(prInfo.userDefName.length() > 0)) {
                isV3Data = true;
                break;
            }
        }
        return isV3Data;
    }
}
