/*
 * Binds the EscanI2NativeInterface methods to the native escani2 library, which is loaded once
 * when the class is initialized. Apart from the native declarations, it only passes page-written
 * totals to the callback that EscanI2Lib registers in initializeLibrary, and reports a library
 * error of 0.
 */
package com.epson.lib.escani2;

class EscanI2NativeIf implements EscanI2NativeInterface {

    private long mNativeInscance;
	PageWriteCallback mPageWriteCallback;

    static {
        // Loading the library in the static initializer means it is in place before any instance
        // exists.
        System.loadLibrary("escani2");
    }

    /**
     * Passes the total sheets and pages to the registered callback, if there is one, and always
     * returns 1. It is synchronized with setPageWriteCallback, so the callback is never replaced
     * during a delivery.
     */
    private synchronized int pageWriteEndCallback(int totalSheets, int totalPages) {

		if ( mPageWriteCallback != null ) {
			mPageWriteCallback.pageWriteDone(totalSheets, totalPages);
		}

		return 1;
	}

	@Override
	public synchronized void setPageWriteCallback(PageWriteCallback pageWriteCallback) {
		mPageWriteCallback = pageWriteCallback;
    }

	public native int initializeLibraryJni();
	public native int releaseLibraryJni();
	public native int setScannerJni(String escani2file);
	public native int startScan(int offsetX, int offsetY, int width, int height,
                     int autoCrop, int autoSkew, int resolutionMain, int resolutionSub,
                     int colorMode, int userGamma, int lookUpTableNo, int inputUnit,
                     int maxPages, int maxSheets, int duplex, int overScan,
                     int imageForm, int jpegQuality, int threshold, int doubleFeedLevel, int bufferSize);
	public native int releaseScannerJni();
	public native void cancelWaitingJni();
	public native void cancelScanJni();
	public native int scan(int sheet, String outfile_fmt_a, String outfile_fmt_b);
	public native int getScanPages(int scanArea);
	@Override public native int cleanAdf();
	@Override public native int freeBlockedCleanAdf();
	@Override public native int calibrateAdf();
	@Override public native int freeBlockedCalibrateAdf();
	@Override public native int setPowerSaveTime( int minutes );
	@Override public native int setPowerOffTime( int minutes );
	@Override public native int[] getMaintAppliedParameters();
    @Override public native int[] getMaintCapability();
	@Override public native int getScannerInfo(ScannerI2Info scannerInfo);
	@Override public native int waitStartRequest();
	@Override public native int getCapability(ScannerI2Capability capability);

	@Override
	public int getEscanI2LibError() {
		return 0;
	}
}
