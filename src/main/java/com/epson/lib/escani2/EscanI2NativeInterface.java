package com.epson.lib.escani2;

/**
 * Scanner library entry points. The int-returning methods hand back the native return value. The
 * scan job is driven by startScan, then waitStartRequest and scan, and ends with
 * releaseScannerJni.
 */
public interface EscanI2NativeInterface {

  void cancelScanJni();
  void cancelWaitingJni();
  int calibrateAdf();
  int cleanAdf();
  int freeBlockedCleanAdf();
  int freeBlockedCalibrateAdf();
  int getCapability(ScannerI2Capability scannerI2Capability);
  int getEscanI2LibError();
  int getScanPages(int i);
  int getScannerInfo(ScannerI2Info scannerI2Info);
  int initializeLibraryJni();
  int releaseLibraryJni();
  int[] getMaintAppliedParameters();
  int[] getMaintCapability();
  /**
   * Registers the receiver of pageWriteDone, which reports the page and sheet indices of each
   * written page.
   */
  void setPageWriteCallback(EscanI2NativeInterface.PageWriteCallback pageWriteCallback);
  int setPowerSaveTime(int minutes);
  int setPowerOffTime(int minutes);
  int setScannerJni(String ipAddress);
  /**
   * Prepare and Start scan
   * @return native return value.
   */
  int startScan(int inputUnit,
                int colorType,
                int resolutionMain,
                int resolutionSub,
                int cropLeft,
                int cropRight,
                int cropTop,
                int cropBottom,
                int removeBackHoles,
                int dfLevel,
                int doAutoCrop,
                int hasIrrSkew,
                int contrast,
                int individualContrast,
                int invertColors,
                int quality1,
                int quality2,
                int gamma,
                int duplex,
                int maxCount,
                int maxWriteCount);

  /**
   *  Waiting for scan start signal.
   */
  int waitStartRequest();

  /**
   * scan data
   * @param page page index. (User defined.)
   * @param frontFile front side scan output.
   * @param backFile back side scan output.
   */
  int scan(int page, String frontFile, String backFile);

  int releaseScannerJni();

  /**
   * Callback registered through setPageWriteCallback.
   */
  interface PageWriteCallback {
    /**
     * Called when a page has been written.
     * @param page page index
     * @param sheet sheet index
     */
    void pageWriteDone(int page, int sheet);
  }

}
