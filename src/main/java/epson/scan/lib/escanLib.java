/*
 * Wraps a native scanning library: Java methods pass settings and names into native calls, and
 * private callback methods store results in fields and forward events to an optional Handler.
 * Discovery runs through probeScannerById or probeScannerByIp, which reset state and let
 * findScannerCB fill listFoundScanner. A scan needs makeJobAttribute first, which fills the static
 * escanJobAttrib array that startScanJob then hands to the native job start, scan and end steps.
 * Scanned file paths collect in listScannedFile, and mEscIVersionList gains one entry for each
 * found scanner and for each scanned file.
 */
package epson.scan.lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.epson.iprint.shared.SharedParamScan;

import epson.common.ExternalFileUtils;
import epson.common.Utils;
import epson.print.Util.EPLog;
import epson.scan.activity.ScanContinueParam;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class escanLib implements EscanLibInterface, Parcelable {
	private String scanner = "";
	int[] status = new int[3];
	/**
	 * Static, so job attributes are shared by every instance; it stays null until makeJobAttribute
	 * runs, and startScanJob and setScanArea index it without checking.
	 */
	private static int[] escanJobAttrib = null;
	private static int[] escanStatus;
	private boolean isAdfRotate = false;
	private boolean isCanselOK = false;
	private String debugString = "";
	private String printerList = "";
	private String cachePath = null;
	private int[] escanSupportOption;
	private int[] escanSupportResolution;
	private int offsetX, offsetY, scanAreaWidth, scanAreaHeight;
	private boolean mIsSearch;
	private List<ScannerInfo> listFoundScanner;

	/**
	 * Unparceling builds a fresh instance without reading the parcel, and writeToParcel writes
	 * nothing, so no field carries across a parcel round trip.
	 */
	public static final Creator<escanLib> CREATOR = new Creator<escanLib>() {
		@Override
		public escanLib createFromParcel(Parcel in) {
			return new escanLib();
		}

		@Override
		public escanLib[] newArray(int size) {
			return new escanLib[size];
		}
	};

	static {
		// Runs when the class is initialised, so the library is loaded before any native method
		// below can be called.
		System.loadLibrary("escan");
	}

	private native int escanWrapperInitDriver();
	@Override
	public native int escanWrapperReleaseDriver();
	public native int escanWrapperSetWaitingConfirmFlag(boolean stateScanEvent);
	public native int escanWrapperGetScanningImageInfo(int[] blockInfo);
	public native int escanProbeScanner(int timeoutScanner, int scannerInstance, char[] ipAddr, int ipDigit);
	@Override
	public native int escanProbeScannerById(int timeout, char[] strScannerid, char[] mDeviceName);
	@Override
	public native int escanWrapperSetScanner(int id);
	public native int escanWrapperStartJob(int[] escanJobAttrib);
	public native int escanWrapperFindScanner(int timeout);
	@Override
	public native int escanWrapperCancelFindScanner();
	public native int escanWrapperCancelJob();
	public native int escanWrapperEndJob();
	public native int doScan(int startX, int startY, int shiftImageDirection, boolean encodingFilename, int scanLoopCount);
	public native int escanWrapperGetSupportedOption(int[] escanJobAttribSupportOption, int[] resolution);
	public native int escanWrapperSetImageName(String imageName);
	public native int escanWrapperStartPage();
	public native int escanWrapperGetStatus(int[] statusResult);
	public native int escanWrapperRecvScanImageBlock(int[] bColorMode);
	public native int escanWrapperEndPage(int compression);
	public native int BMPCreate(char[] bmpFileName, int bmpWidthPixel, int bmpHeightPixel, int bmpNumComponents);
	public native int BMPAppendRaster(char[] bmpFileName, char[] bmpRasterBuff, int bmpRasterWidth);
	public native int BMPClose(char[] bmpFileName);

	int error = 0;
	private boolean isJobDone = true;
	private List<String> listScannedFile = new ArrayList<>();
	private ArrayList<Integer> mEscIVersionList = new ArrayList<>();
	private Handler scanHandler;
	private boolean isScanning;

	@Override
	public int escanWrapperInitDriver(Context context) {
		// cachePath becomes escan.cache inside the scanned-image directory, and it is set before
		// the native driver starts.
		String scannerDirectory = ExternalFileUtils.getInstance(context).getScannedImageDir();
		File pathHierarchyCacheFile = new File(scannerDirectory, "escan.cache");
		cachePath = pathHierarchyCacheFile.getPath();
		return escanWrapperInitDriver();
	}

	private void updateStatusCB(int[] in_status) {
		// The array reference is replaced, not copied; the log reads three entries, so the array
		// passed in must hold at least three.
		status = in_status;
		EPLog.i("escanLib.java","ESCAN SCAN status = " + this.status[0] + "," + this.status[1] + "," + this.status[2]);
	}

	//This callback will be called from the escan library when a scanner is detected during probe operation.
	// At this point we want to add the detected printer to the list of available printers.
	ScannerInfo si;
	volatile boolean bInvalidId = false;
	volatile String scannerIp;
	volatile String scannerId;
	private void findScannerCB() {
		if (scanner != null && scanner.length() > 0) {
			EPLog.i(getClass().getName(), "EXTRACT Scanner information: " + scanner);
			// With a seven-field record, field 1 gives the model, 2 the IP, 3 the friendly name, 4
			// the id, 5 the version text and 6 the common device name, and field 0 is not read; at
			// least five fields are needed for the reads that always happen.
			String[] scannerInfoArray = scanner.split("\\|\\|");
			si = new ScannerInfo();
			si.setModelName(scannerInfoArray[1]);
			si.setIp(scannerInfoArray[2]);
			si.setFriendlyName(scannerInfoArray[3]);
			si.setScannerId(scannerInfoArray[4]);

			if (scannerInfoArray.length > 6) {
				si.setCommonDeviceName(scannerInfoArray[6]);
			} else {
                si.setCommonDeviceName(null);
            }
			// scannerIp and scannerId are set only by probeScannerByIp; a reply from that IP
			// carrying another id sets bInvalidId, and that scanner is not added.
			if(scannerIp != null && scannerId != null && scannerIp.equals(si.getIp()) && !scannerId.equals(si.getScannerId())) {
				bInvalidId = true;
				EPLog.e(getClass().getName(), "Invalid IP Printer: Expected = " + scannerId);
			} else{
				// Both lists are created together so their positions stay aligned for the scanners
				// found in this pass.
				if (listFoundScanner == null) { 
					listFoundScanner = new ArrayList<>();
					mEscIVersionList = new ArrayList<>();
				}

				//add only without editing the same printer from the list
				if(listFoundScanner.size() > 0) {
					// A scanner whose id is already listed ends the method here, so a repeated
					// reply is neither announced nor stored again.
					for (ScannerInfo foundScanner : listFoundScanner) {
						if(foundScanner.getScannerId() != null){
							if(si.getScannerId().equals(foundScanner.getScannerId())) return;
						}
					}
				}

				// A message goes out only while search mode is on (setSearchStt) and a handler is
				// set; the scanner is stored either way.
				if (mIsSearch && scanHandler != null) {
					Message msg = Message.obtain();
					// notify the handler that a scanner was found
					msg.what = 8;
					Bundle data = new Bundle();
					data.putString("name", scannerInfoArray[1]);
					data.putString("ip", scannerInfoArray[2]);
					data.putString("id", scannerInfoArray[4]);
					if (scannerInfoArray.length > 6) {
                        data.putString("commonDeviceName", scannerInfoArray[6]);
                    }
                    msg.setData(data);
					scanHandler.sendMessage(msg);
				}
				listFoundScanner.add(si);
				mEscIVersionList.add(extractEscVersion(scannerInfoArray[5]));
			}
		}
		// Clearing the record means a later call with no new record adds nothing.
		scanner = "";
	}

	private int extractEscVersion(String str) {
		if (str == null) {
			return -1;
		}

		// Only the first character counts: "2.1" gives 2, and "3" or any other leading character
		// gives -1.
		switch (str.charAt(0)) {
			case '1': return 1;
			case '2': return 2;
		}
		return -1;
	}

	private void recvScanImageBlockCB(){
		if(scanHandler != null) {
			// image block received
			scanHandler.sendEmptyMessage(10);
		}
	}

	private void endPageCB(){
		if(scanHandler != null) {
			// page finished
			scanHandler.sendEmptyMessage(11);
		}
		// newFileNotifyCB sets this flag once a file exists, and it drops back to false when each
		// page ends.
		isCanselOK = false;
	}

	private void javaDebugCB(String str) {
		EPLog.i(getClass().getName(), str.toString());
	}

	private void newFileNotifyCB(String jstr) {
		listScannedFile.add(jstr.toString());
		// Appends -1 so getEscIVersion has an entry at this position; because found scanners share
		// the list, positions count both kinds of entry in the order they arrived.
		mEscIVersionList.add(-1);
		EPLog.i(getClass().getName(), "newFileNotifyCB() call, Scan new file: " + jstr.toString() + ", totals: " + listScannedFile.size());
		isCanselOK = true;
	}

	/**
	 * Clears per-run state before a probe; listFoundScanner gets a new list rather than being
	 * cleared, so a list returned earlier is unaffected, and listScannedFile is left as it is.
	 */
	public void resetEscanLib() {
		isJobDone = false;
		error = 0;
		status = new int[3];
		listFoundScanner = new ArrayList<ScannerInfo>();
		mEscIVersionList.clear();
	}

	@Override
	public int probeScannerById(String deviceId, String friendlyName) {
		resetEscanLib();
		resetIPAdressCheck();
		// 120 is passed as the timeout, and the native result is returned unchanged.
		int error = escanProbeScannerById(120,deviceId.toCharArray(), friendlyName.toCharArray());
		EPLog.i("EPSON escanLib",
				"scanners.probeScannerById() error = "
						+ String.valueOf(error));
		return error;
	}
	@Override
	public int probeScannerByIp(String deviceId, String deviceIp) {
		resetEscanLib();
		resetIPAdressCheck();
		// Setting these after resetIPAdressCheck arms the id check in findScannerCB for this probe
		// only.
		scannerId = deviceId;
		scannerIp = deviceIp;
		// The IP goes to the native probe as characters along with its length.
		int error = escanProbeScanner(120, 2, deviceIp.toCharArray(), deviceIp.toCharArray().length);
		if(error == 0 && bInvalidId ){
			// a scanner answered at the IP, but with a different id
			error = -500001;
		}
		return error;
	}

	public void resetIPAdressCheck(){
		scannerId = null;
		scannerId = null;
		bInvalidId = false;
	}

	/**
	 * Requires makeJobAttribute to have run, since escanJobAttrib is logged and passed on. Steps
	 * run in order: image name, job start, scan, then job end; a nonzero result from either of the
	 * first two is returned at once.
	 */
	public int startScanJob (String scannedImageNamePath) {
		isScanning = true;
		isCanselOK = false;

		if ((error = escanWrapperSetImageName(scannedImageNamePath)) != 0) {
			EPLog.i("EPSON escanLib",
					"scanners.escanWrapperSetImageName(scannedImageNamePath) error = "
							+ String.valueOf(error));
			return error;

		} else {
			EPLog.i("EPSON escanLib",
					escanJobAttrib[0] + ","
					+ escanJobAttrib[1] + ","
					+ escanJobAttrib[2] + ","
					+ escanJobAttrib[3] + ","
					+ escanJobAttrib[4] + ","
					+ escanJobAttrib[5] + ","
					+ escanJobAttrib[6] + ","
					+ escanJobAttrib[7] + ","
					+ escanJobAttrib[8] + ","
					+ escanJobAttrib[9] + ","
					+ escanJobAttrib[10] + ","
					+ escanJobAttrib[11] + ","
					+ escanJobAttrib[12]);

			if ((error = escanWrapperStartJob(escanJobAttrib)) != 0) {
				EPLog.i("EPSON escanLib",
						"scanners.escanWrapperStartJob(escanJobAttrib) error = "
								+ String.valueOf(error));
				return error;
			} else {
				EPLog.i("**** isAdfRotate = ", String.valueOf(isAdfRotate));
				// isAdfRotate was set by makeJobAttribute, and the page count from
				// ScanContinueParam is passed as scanLoopCount.
				error = doScan(0, 0, 0, isAdfRotate,
						ScanContinueParam.getAvailableScanPageCount());
			}
		}
		// The end call's result is discarded, so the returned code is that of doScan.
		escanWrapperEndJob();
		isScanning = false;
		return error;
	}

	public int cancelScanJob() {
		// The cancel result is kept in error, where getError can read it later.
		error = escanWrapperCancelJob();
		return error;
	}

	@Override
	public int GetSupportedOption() {
		// Fresh arrays of 7 and 64 entries are filled by the native call on each use; only option
		// entries 1 to 6 are logged.
		escanSupportOption = new int[7];
		escanSupportResolution = new int[64];
		error = escanWrapperGetSupportedOption(escanSupportOption, escanSupportResolution);
		EPLog.i("epson.print.escanLib","getSupportedOption: "+
				escanSupportOption[1] + "," +
				escanSupportOption[2] + "," +
				escanSupportOption[3] + "," +
				escanSupportOption[4] + "," +
				escanSupportOption[5] + "," +
				escanSupportOption[6]);
		return error;
	}
		
	public void makeJobAttribute (Context context, SharedParamScan sharedParamScan, int scanHeight, int scanWidth) {
		// Each call replaces the static array, so no setting from an earlier job carries over.
		escanJobAttrib = new int[13];

		escanJobAttrib[0] = Utils.getPrefInt(context, "epson.scanner.supported.Options", "SCAN_REFS_OPTIONS_VERSION");

		// Fills indices 1 to 6, which is why it must follow the allocation above.
		setScanArea(context, sharedParamScan, scanHeight, scanWidth);

		// set scan type color
		escanJobAttrib[7] = sharedParamScan.isAvailable() ? sharedParamScan.getScan_type() :
				Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_COLOR");
		//set 2 side
		if (Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_2SIDED") == 1 &&
				Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_SOURCE") == 1) {
			// Index 8 becomes 2 when the 2SIDED and SOURCE preferences are both 1, 1 when 2SIDED
			// is 0 and SOURCE is 1, and 0 otherwise; getScanParams maps these three values back.
			escanJobAttrib[8] = 2;
		} else if((Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_2SIDED") == 0) && (Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_SOURCE") == 1)) {
			escanJobAttrib[8] = 1;
		} else {
			escanJobAttrib[8] = 0;
		}

		escanJobAttrib[9] = 1;
		// set Gamma, brightness
		escanJobAttrib[10] = Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_GAMMA");
		escanJobAttrib[11] = Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_DENSITY_NAME");
		// set rotate for ADF mode
		if (escanJobAttrib[8] == 2)
			isAdfRotate = Utils.getPrefBoolean(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_ROTATE");
		else
			isAdfRotate = false;

		escanJobAttrib[12] = Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_ADF_PAPER_GUIDE");
		EPLog.i("makeJobAttribute", "**** PAPER_GUIDE =  " + escanJobAttrib[12]);
	}

	public void setScanArea (Context context, SharedParamScan sharedParamScan, int scanHeight, int scanWidth) {
		// When sharedParamScan is available, its resolution is used and both offsets are zero;
		// otherwise the preference resolution is used, along with offsetX, offsetY, scanAreaWidth
		// and scanAreaHeight as set through their setters.
		escanJobAttrib[1] = sharedParamScan.isAvailable() ? sharedParamScan.getRes_main() :
				Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_RESOLUTION");
		escanJobAttrib[2] = sharedParamScan.isAvailable() ? 0 : offsetX;
		escanJobAttrib[3] = sharedParamScan.isAvailable() ? 0 : offsetY;

		// Sizes are scaled from a base of 150: res_main 300 gives 2.0, so scanWidth 1000 becomes
		// 2000, and index 4 is the smaller of that and getPixel_main. These scaled values are
		// computed every time but used only when sharedParamScan is available.
		float scale_main =  sharedParamScan.getRes_main() / 150.0f;
		float scale_sub =  sharedParamScan.getRes_sub() / 150.0f;
		int width = (int)(scale_main * scanWidth);
		int height = (int)(scale_sub * scanHeight);

		//set width, height. And compare between actual size and scan area
		escanJobAttrib[4] = sharedParamScan.isAvailable() ? Math.min(sharedParamScan.getPixel_main(), width) : scanAreaWidth;
		escanJobAttrib[5] = sharedParamScan.isAvailable() ? Math.min(sharedParamScan.getPixel_sub(), height) : scanAreaHeight;

		// Index 6 follows the chosen resolution: 75 gives 16, 300 gives 4, and any other value
		// gives 8.
		switch (escanJobAttrib[1]) {
		case 75:
			escanJobAttrib[6] = 16;
			break;
		case 300:
			escanJobAttrib[6] = 4;
			break;
		default:
			escanJobAttrib[6] = 8;
			break;
		}
	}
					
	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public void setJobDone(boolean isJobDone) {
		this.isJobDone = isJobDone;
	}

	public boolean isJobDone() {
		return isJobDone;
	}

	@Override
	public int[] getEscanSupportOption() {
		return escanSupportOption;
	}

	@Override
	public void setEscanSupportOption(int[] escanSupportOption) {
		this.escanSupportOption = escanSupportOption;
	}

	@Override
	public int[] getEscanSupportResolution() {
		return escanSupportResolution;
	}

	public void setEscanSupportResolution(int[] escanSupportResolution) {
		this.escanSupportResolution = escanSupportResolution;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public int getScanAreaWidth() {
		return scanAreaWidth;
	}

	public void setScanAreaWidth(int scanAreaWidth) {
		this.scanAreaWidth = scanAreaWidth;
	}

	public int getScanAreaHeight() {
		return scanAreaHeight;
	}

	public void setScanAreaHeight(int scanAreaHeight) {
		this.scanAreaHeight = scanAreaHeight;
	}

	@Override
	public List<ScannerInfo> getListFoundScanner() {
		return listFoundScanner;
	}

	public void setListFoundScanner(List<ScannerInfo> listFoundScanner) {
		this.listFoundScanner = listFoundScanner;
	}

	public List<String> getListScannedFile() {
		return listScannedFile;
	}

	public void setListScannedFile(List<String> listScannedFile) {
		this.listScannedFile = listScannedFile;
	}
	
	public int getEscIVersion(int scannedIndex) {
		// An index outside the list gives -1 instead of throwing.
		if (scannedIndex < 0 || scannedIndex >= mEscIVersionList.size()) {
			return -1;
		}
		return mEscIVersionList.get(scannedIndex);
	}

	public boolean isScanning() {
		return isScanning;
	}

	public void setScanning(boolean scanning) {
		isScanning = scanning;
	}

	@Override
	public int[] getStatus() {
		return status;
	}

	public void setStatus(int[] status) {
		this.status = status;
	}

	public boolean isCanselOK() {
		return isCanselOK;
	}

	public Handler getScanHandler() {
		return scanHandler;
	}

	public void setScanHandler(Handler scanHandler) {
		this.scanHandler = scanHandler;
	}


	@Override
	public void setSearchStt(boolean isSearch) {
		mIsSearch = isSearch;
	}

	@Override
	public boolean getSearchStt() {
		return  mIsSearch;
	}

	public ScannerInfo probeByIpAndGetScannerInfo(String deviceId, String scannerIp) {
		resetEscanLib();
		// An empty id becomes null, which leaves scannerId null so that findScannerCB skips the id
		// check.
		int ret = probeScannerByIp( ((deviceId == null || deviceId.isEmpty()) ? null : deviceId), scannerIp);

		if(ret == 0) {
			List<ScannerInfo> scanners = getListFoundScanner();
			if(scanners == null) return null;
			// On success, the first scanner stored during the probe is returned.
			return scanners.get(0);
		} else {
			return null;
		}
	}

	public I1ScanParams getScanParams() {
		// Returns null when no job attributes exist yet or when index 8 holds a value other than
		// 0, 1 or 2.
		if(escanJobAttrib == null || escanJobAttrib.length < 3) return null;
		I1ScanParams params = new I1ScanParams();
		// inputDevice: 0 = flatbed, 1 = ADF; twoSide: 0 = off, 1 = on
		switch(escanJobAttrib[8]) {
			case 0:
				params.inputDevice = 0;
				params.twoSide = 0;
				break;
			case 1:
				params.inputDevice = 1;
				params.twoSide = 0;
				break;
			case 2:
				params.inputDevice = 1;
				params.twoSide = 1;
				break;
			default: return null;
		}

		params.colorType = escanJobAttrib[7];
		params.resolution = escanJobAttrib[1];
		params.gamma = escanJobAttrib[10];
		// Brightness is stored inverted, so a density of 100 gives 155.
		params.brightness = 255 - escanJobAttrib[11];
		return params;
	}



	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
}
