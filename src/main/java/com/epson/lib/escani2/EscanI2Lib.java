/*
 * Java front end to the native scanner library, kept as one process-wide instance over a native
 * interface that can be swapped. Calls follow the order initializeLibrary, setScanner,
 * setPaperSize, startScan, writeScanImage for each sheet, releaseScanner, and releaseLibrary,
 * which also releases the scanner. Several calls check their place in this order through flags and
 * throw RuntimeException when they are out of order. Geometry from setPaperSize and settings from
 * startScan are held in package fields and passed to the native startScan. trunsErrorCode maps
 * native return codes to the ERROR_CODE constants, and page-written events from native code reach
 * the registered Observer through updatePages.
 */
package com.epson.lib.escani2;

import java.util.ArrayList;
import java.util.Locale;

public class EscanI2Lib {
	private static final String LOG_TAG = "EscanI2Lib";

    public static final int ERROR_CODE_NO_ERROR = 0;
	public static final int ERROR_CODE_JOB_CANCELED = 1;
    public static final int ERROR_CODE_INTERNAL_ERROR = -100;
	public static final int ERROR_CODE_ESCANI2_ERROR = -1000;
    public static final int ERROR_CODE_GENERAL_ERROR = -200;
    public static final int ERROR_CODE_FILE_WRITE_ERROR = -202;
    public static final int ERROR_CODE_MEMORY_ALLOCATE_ERROR = -201;
    public static final int ERROR_CODE_PAPER_EMPTY = -210;
    public static final int ERROR_CODE_DOUBLE_FEED = -211;
    public static final int ERROR_CODE_PAPER_JAM = -212;
    public static final int ERROR_CODE_SCANNER_OCCUPIED = -213;
    public static final int ERROR_CODE_COMM_ERROR = -214;
	public static final int ERROR_CODE_COVER_OPEN = -215;

    public enum AutoCrop {
	    FALSE,
        TRUE
    }

    public enum AutoSkew {
        FALSE,
        TRUE
    }

    public enum ColorMode {
        MONO_1BIT,
        GRAYSCALE_8BIT,
        COLOR_24BIT
    }

    public enum Gamma {
        GAMMA_100,
        GAMMA_180
    }

    public enum InputUnit {
        FLATBED,
        ADF,
        TRANSPARENT_UNIT
    }

    public enum ImageFormat {
        JPG,
        RAW
    }

	/**
	 * Native code receives getValue, not ordinal, so LEVEL_UNDEFINED is sent as 255 rather than 3.
	 */
	public enum DoubleFeedLevel {
		LEVEL_NONE (0),
		LEVEL_1 (1),
		LEVEL_2 (2),
		LEVEL_UNDEFINED (255);

		private int mValue;
		private DoubleFeedLevel(int value) {
			mValue = value;
		}
		public int getValue() {
			return mValue;
		}
	}

    public enum PagerGuidPosition {
        CENTER,
        UPPER_LEFT
    };


    /**
     * Scan geometry in pixels; setPaperSize sets it and the first startScan overload reads it.
     */
    int moffsetX;
    int moffsetY;
    int mwidth;
    int mheight;
    int mautoCtop;
    int mautoSkew;
    int mresolutionMain;
    int mresolutionSub;

    ColorMode mcolorMode;
    Gamma muserGamma;
    int mlookupTableNo;
    InputUnit minputSource;
    int mMaxScanSheets;
    int mDuplex; // 0: single side, 1: duplex
    int marg_over_scan;
    ImageFormat mimageFormat;
    int marg_jpeg_quality;
    int marg_threshold;
    DoubleFeedLevel mdoubleFeedLevel;
    int mbufferSize;

	private boolean mLibraryInitialized;
	private boolean mSetScannerDone;
	private boolean mScannerLocked;
	private boolean mSetPaperSize;
    /**
     * Volatile because waitStartRequest runs unsynchronized on another thread, while
     * releaseLibrary polls this flag under the instance lock.
     */
    volatile boolean mWaitStartRequest;

	/**
	 * Guards mObserver, so setObserver and updatePages never see it change in the middle of a
	 * call.
	 */
	final Object mObserverLock= new Object();
	Observer mObserver;



	static EscanI2Lib sInstance;
	static EscanI2NativeInterface sEscanI2NativeInterface;

	private EscanI2Lib() {}

	/**
	 * Creates the default native binding on first use. An interface set earlier by the other
	 * overload is kept.
	 */
	public static synchronized EscanI2Lib getInstance() {
		if ( sEscanI2NativeInterface == null ) {
			sEscanI2NativeInterface = new EscanI2NativeIf();
		}

		if ( sInstance == null ) {
			sInstance = new EscanI2Lib();
		}
		return sInstance;
	}


	/**
	 * Replaces the native interface on every call, even after the instance exists, so all later
	 * calls go through the given interface.
	 */
	public static synchronized EscanI2Lib getInstance(EscanI2NativeInterface nativeInterface) {
		sEscanI2NativeInterface = nativeInterface;

		if ( sInstance == null ) {
			sInstance = new EscanI2Lib();
		}
		return sInstance;
	}

	/**
	 * Throws if the library is already initialized. The flag is set only when native
	 * initialization returns no error, so a failed call can be retried. The page callback is
	 * registered whatever the result.
	 */
	public synchronized int initializeLibrary() {
		if ( mLibraryInitialized == true ) {
			throw new RuntimeException("initializeLibrary() has already called.");
		}
		mLibraryInitialized = false;
		mSetScannerDone = false;
		mScannerLocked = false;
		mSetPaperSize = false;

		int error_code = sEscanI2NativeInterface.initializeLibraryJni();
		if ( error_code == ERROR_CODE_NO_ERROR ) {
			mLibraryInitialized = true;
		}

		sEscanI2NativeInterface.setPageWriteCallback(new EscanI2NativeInterface.PageWriteCallback() {
			@Override
			public void pageWriteDone(int sheet, int page) {
				updatePages(sheet, page);
			}
		});
        return error_code;
	}

	public synchronized int releaseLibrary() {
        if ( mLibraryInitialized == false ) {
            return ERROR_CODE_NO_ERROR;
        }

        // waitStartRequest is not synchronized, so it may be blocked in native code on another
        // thread. Cancelling every 100 ms until its flag clears lets that call return before the
        // library is torn down.
        while ( mWaitStartRequest == true ) {
            cancelWaiting();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

		releaseScanner();
		mLibraryInitialized = false;
		mSetScannerDone = false;
		mScannerLocked = false;
		mSetPaperSize = false;
		mObserver = null;
        return sEscanI2NativeInterface.releaseLibraryJni();
	}


    /**
     * Plain alias of setScanner.
     */
    public int NOT_setScanner(String escani2file) {
        return setScanner(escani2file);
    }

	public synchronized int setScanner(String escani2file) {
		if ( mLibraryInitialized == false ) {
			throw new RuntimeException("initializeLibrary() has not been called.");
		}

		// Set before the native call, so setPaperSize is allowed even when the native setup
		// failed.
		mSetScannerDone = true;

        int result = sEscanI2NativeInterface.setScannerJni(escani2file);

        return trunsErrorCode(result, false);
	}

    /**
     * Blocks until native code returns. releaseLibrary watches the flag set around this call.
     */
    public int waitStartRequest() {
        mWaitStartRequest = true;
        int result = sEscanI2NativeInterface.waitStartRequest();
        mWaitStartRequest = false;

        return trunsErrorCode(result, false);
    }
    public int cancelWaiting() {
        sEscanI2NativeInterface.cancelWaitingJni();

        return ERROR_CODE_NO_ERROR;
    }

	public synchronized int setPaperSize(ScanSize.PaperSize paperSize,
						 int resolutionMain, int resolutionSub, boolean borderless) {

		if ( mSetScannerDone == false ) {
			throw new RuntimeException("setScanner() has not been called.");
		}

		// Only 300x300 and 600x600 dpi pass this check; any other pair throws instead of returning
		// an error code.
		if (checkResolution(resolutionMain, resolutionSub) == false) {
			throw new RuntimeException(String.format(Locale.US, "%dx%d dpi is not supported.",
													 resolutionMain, resolutionSub));
		}

		int[] paperSizePix = ScanSize.get300DpiPixelFromPaperSize(paperSize);

		// Paper sizes come in 300 dpi pixels; at 600 dpi they are doubled, along with this scan
		// width. For a paper 2000 pixels wide, the centered offset is (2550 - 2000) / 2 = 275 at
		// 300 dpi, and (5100 - 4000) / 2 = 550 at 600 dpi.
		int scanWidth300dpi = 2550; // fixed value
		if ( resolutionMain == 600 ) {
			paperSizePix[0] = paperSizePix[0] * 2;
			paperSizePix[1] = paperSizePix[1] * 2;
			scanWidth300dpi = scanWidth300dpi * 2;
		}

		// isDeviceChige always returns false, so only borderless selects a zero offset.
		if ( isDeviceChige() ||  borderless ) {
			// 指定のページ原点から画像を読み込む
			moffsetX = 0;
		} else {
			// 指定の用紙サイズ中央に寄せた位置にページ原点を指定

			moffsetX = (scanWidth300dpi-paperSizePix[0])/2;
		}
		moffsetY = 0; // don't care

		mwidth = paperSizePix[0];
		mheight = paperSizePix[1];
		mresolutionMain = resolutionMain;
		mresolutionSub = resolutionSub;

		return ERROR_CODE_NO_ERROR;
	}



	public synchronized int startScan(
			AutoCrop autoCrop, AutoSkew autoSkew,
			ColorMode colorMode, Gamma gamma, int lookUpTableNo,
			InputUnit inputUnit, int maxPages, int maxSheets, boolean duplex, boolean borderless,
			ImageFormat imageFormat,  int jpegQuality, int threshold, DoubleFeedLevel doubleFeedLevel) {

		// Only initialization is checked here; the geometry is whatever setPaperSize last stored.
		if ( mLibraryInitialized == false ) {
			throw new RuntimeException("initializeLibrary() has not been called.");
		}

		mautoCtop  = autoCrop.ordinal();
		mautoSkew = autoSkew.ordinal();

		mcolorMode = colorMode;
		muserGamma = gamma;
		mlookupTableNo = lookUpTableNo;
		minputSource = inputUnit;
		mMaxScanSheets = maxPages;
		mDuplex         = duplex ? 1 : 0;
		// With isDeviceChige false, overscan is on exactly when borderless is requested.
		marg_over_scan  = (borderless && ! isDeviceChige()) ? 1 : 0;
		mimageFormat = imageFormat;
		marg_jpeg_quality = jpegQuality;
		marg_threshold = threshold;
		mdoubleFeedLevel = doubleFeedLevel;

        mbufferSize = 65536;

		// Marked locked before the native call, so releaseScanner still tries to release the
		// scanner if starting failed.
		mScannerLocked = true;

		// Duplex doubles the page limit; for example, maxPages 5 with duplex sends 10.
		int maxPageTmp = mMaxScanSheets;
		if ( mDuplex > 0 ) {
			maxPageTmp = mMaxScanSheets * 2;
		}

		int error_code = sEscanI2NativeInterface.startScan(moffsetX, moffsetY, mwidth, mheight,
									mautoCtop,
									mautoSkew,
									mresolutionMain, mresolutionSub,
									mcolorMode.ordinal(), muserGamma.ordinal(), mlookupTableNo,
									minputSource.ordinal(), maxPageTmp, maxSheets, mDuplex, marg_over_scan,
									mimageFormat.ordinal(), marg_jpeg_quality, marg_threshold,
									mdoubleFeedLevel.getValue(), mbufferSize);

		// Passing true lets the empty-paper code come back as ERROR_CODE_PAPER_EMPTY.
		return trunsErrorCode(error_code, true);
	}


	/**
	 * Takes geometry and options directly, with no initialization check, and stores none of them
	 * in fields. writeScanImage's duplex check still reads mDuplex as the other overload last set
	 * it. The lock flag is set after the native call.
	 */
	public synchronized int startScan(ScanI2Params scanI2Params, int width, int height, int offsetX, int offsetY, ImageFormat imageFormat, int jpegQuality, int threshold, int bufferSize) {

		int error_code = sEscanI2NativeInterface.startScan(offsetX, offsetY, width, height,
				scanI2Params.autoCrop.ordinal()
				, scanI2Params.autoSkew.ordinal()
				, scanI2Params.resolutionMain, scanI2Params.resolutionSub
				, scanI2Params.colorMode.ordinal(), scanI2Params.userGamma.ordinal(), scanI2Params.lookupTableNo
				, scanI2Params.inputUnit.ordinal()
				, scanI2Params.maxScanSheets, scanI2Params.maxWriteSheets
				, scanI2Params.duplex? 1:0, scanI2Params.overScan? 1:0
				, imageFormat.ordinal(), jpegQuality, threshold
				, scanI2Params.doubleFeedLevel.getValue(), bufferSize);

		mScannerLocked = true;
		return trunsErrorCode(error_code, true);
	}

	public synchronized int releaseScanner() {
		if ( mScannerLocked == false ) {
			return ERROR_CODE_NO_ERROR;
		}

		// Cleared before the native call, so a second call returns at once whatever native code
		// reports.
		mScannerLocked = false;
		int error_code = sEscanI2NativeInterface.releaseScannerJni();
        error_code = trunsErrorCode(error_code, false);
        // trunsErrorCode leaves code 1 unchanged, so a cancelled job counts as a clean release.
        return (error_code == ERROR_CODE_JOB_CANCELED) ? ERROR_CODE_NO_ERROR : error_code;
	}

	public void cancelScan() {
        sEscanI2NativeInterface.cancelScanJni();
	}


	/**
	 * The second file pattern is required only when the last call to the first startScan overload
	 * asked for duplex. Paper errors are not checked here, so the empty-paper code reads as
	 * success.
	 */
	public int writeScanImage(int sheet, String outfile_fmt_a, String outfile_fmt_b) {
		if ( mScannerLocked == false ) {
            throw new RuntimeException("startScan() has not been called");
        }
		if ( outfile_fmt_a == null ) {
			throw new IllegalArgumentException("outfile_fmt_a must not be null.");
		}
		if ( mDuplex > 0 ) {
			if ( outfile_fmt_b == null ) {
				throw new IllegalArgumentException("outfile_fmt_b must not be null.");
			}
		}

        int error_code = sEscanI2NativeInterface.scan(sheet, outfile_fmt_a, outfile_fmt_b);
		return trunsErrorCode(error_code, false);
	}

	public interface Observer {
		public void update(int sheets, int pages);
	};

	public void setObserver(Observer observer) {
        synchronized(mObserverLock) {
            mObserver = observer;
        }
	}

	/**
	 * Requires initialization. The result comes straight from native code, with no code mapping.
	 */
	public int getScanPages(int scanArea) {
        if ( mLibraryInitialized == false ) {
            throw new RuntimeException("initializeLibrary() has not been called.");
        }

		return sEscanI2NativeInterface.getScanPages(scanArea);
	}

	/**
	 * None of the maintenance calls checks earlier setup. The start calls map paper errors; the
	 * freeBlocked calls do not.
	 */
	public int cleanAdf() {
        int  error_code = sEscanI2NativeInterface.cleanAdf();
		return trunsErrorCode(error_code, true);
	}

	public int freeBlockedCleanAdf() {
		int error_code = sEscanI2NativeInterface.freeBlockedCleanAdf();
		return trunsErrorCode(error_code, false);
	}

	public int calibrateAdf() {
		int  error_code = sEscanI2NativeInterface.calibrateAdf();
		return trunsErrorCode(error_code, true);
	}

	public int freeBlockedCalibrateAdf() {
		int error_code = sEscanI2NativeInterface.freeBlockedCalibrateAdf();
		return trunsErrorCode(error_code, false);
	}


	public int setPowerSaveTime(int minutes) {
		int  error_code = sEscanI2NativeInterface.setPowerSaveTime(minutes );
		return trunsErrorCode(error_code, false);
	}

	public int setPowerOffTime(int minutes) {
		int  error_code = sEscanI2NativeInterface.setPowerOffTime(minutes);
		return trunsErrorCode(error_code, false);
	}

	public int getMaintAppliedParameters( int [] appliedFlags) {
		int result[] = sEscanI2NativeInterface.getMaintAppliedParameters();
		if ( result == null ) {
			return ERROR_CODE_INTERNAL_ERROR;
		}

		// appliedFlags must hold at least two elements; only the first two results are copied into
		// it.
		appliedFlags[0] = result[0];
		appliedFlags[1] = result[1];

		return ERROR_CODE_NO_ERROR;
	}


	public int getMaintCapability(ArrayList<Integer> powerSaveItems, ArrayList<Integer> powerOffItems) {

		int result[] = sEscanI2NativeInterface.getMaintCapability();

		if (result == null) {
			return ERROR_CODE_INTERNAL_ERROR;
		}

		// -1 separates the power save items from the power off items
		boolean isOffChange = false;
		// For example, [1, 5, -1, 30, 60] adds 1 and 5 to powerSaveItems and 30 and 60 to
		// powerOffItems. Values are appended to what the lists already hold, and when there is no
		// -1 every value goes to powerSaveItems.
		for (int time : result) {
			if (time == -1) {
				isOffChange = true;
				continue;
			}

			if (!isOffChange) {
				powerSaveItems.add(time);
				continue;
			}

			powerOffItems.add(time);
		}


		return ERROR_CODE_NO_ERROR;
	}

	/**
	 * The results of this call and getCapability are returned with no code mapping.
	 */
	public int getScannerInfo(ScannerI2Info scannerInfo) {
		return sEscanI2NativeInterface.getScannerInfo(scannerInfo);
	}

	public int getCapability(ScannerI2Capability capability) {
		return sEscanI2NativeInterface.getCapability(capability);
	}

	/**
	 * Reached from the native page-write callback that initializeLibrary registers.
	 */
	void updatePages(int sheets, int pages) {
        synchronized(mObserverLock) {
            if ( mObserver != null ) {
                mObserver.update(sheets, pages);
            }
        }
	}

	private boolean checkResolution(int main, int sub) {
		switch (main) {
			case 300:
				return (sub == 300);
			case 600:
				return (sub == 600);
			default:
				return false;
		}
	}

	private boolean isDeviceChige() {
		return false;
	}

    /**
     * Maps known native codes to ERROR_CODE values and passes any other code through unchanged.
     * The empty-paper code becomes ERROR_CODE_PAPER_EMPTY only when isChkPaperError is true;
     * otherwise it becomes ERROR_CODE_NO_ERROR.
     */
    int trunsErrorCode(int errCode, boolean isChkPaperError) {
        switch (errCode) {
            case -1114:
            case -1100:
                return ERROR_CODE_COMM_ERROR;

            case -1501:
                return ERROR_CODE_SCANNER_OCCUPIED;

            case -102:
                return ERROR_CODE_FILE_WRITE_ERROR;

            case -101:
                return ERROR_CODE_MEMORY_ALLOCATE_ERROR;

            case -5003:
                return isChkPaperError ? ERROR_CODE_PAPER_EMPTY : ERROR_CODE_NO_ERROR;

            case -5002:
                return ERROR_CODE_PAPER_JAM;

            case -5007:
                return ERROR_CODE_DOUBLE_FEED;

			case -5001:
				return ERROR_CODE_COVER_OPEN;

            default:
                return errCode;
        }
    }
}
