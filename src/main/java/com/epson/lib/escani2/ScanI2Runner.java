package com.epson.lib.escani2;

/**
 * Do scan job and delegate calls to escanI2Lib.
 */
public class ScanI2Runner {

  private static final String LOG_TAG = "ScanI2Runner";

  /**
   * Shared library instance.
   */
  private EscanI2Lib mEscanI2Lib;

  /**
   * Volatile so that a cancelScan from another thread is seen by the checks in doScan.
   */
  private volatile boolean mCancelScan;

  // Page counts from getScanPages(0) and getScanPages(1) of the last scan.
  private int[] mScanPages = new int[2];

  public ScanI2Runner() {
    mEscanI2Lib = EscanI2Lib.getInstance();
    mCancelScan = false;
  }

  /*
   * This method is for test.
   */
  public ScanI2Runner(EscanI2Lib i2Lib) {
    throw new UnsupportedOperationException("ScanI2Runner(EscanI2Lib) is test only.");
  }

  /**
   * Returns the live array, not a copy, and the next doScan overwrites it.
   */
  public int[] getScanPages() {
    return mScanPages;
  }

  public boolean isCancelScan() {
    return mCancelScan;
  }

  private void setCancelScan(boolean cancelScan) {
    mCancelScan = cancelScan;
  }

  /**
   * The flag is set before calling into the library, so doScan's checkpoints also stop a job
   * between library calls.
   */
  public void cancelScan() {
    setCancelScan(true);
    if (mEscanI2Lib != null) {
      mEscanI2Lib.cancelScan();
    }
  }

  /**
   * Call escanI2Lib to do scan, write image file and return error code if any.
   * @param ipAddress Escan-I2 compatible scanner ip-address
   * @param scanParam scan parameter
   * @param outputFileNames front or front+back file output file.
   * @param observer escanI2Lib callback.
   * @return return 0 means success, 1 if canceled, otherwise return error code.
   */
  public int doScan(String ipAddress, ScanI2Params scanParam, String[] outputFileNames, EscanI2Lib.Observer observer) {
    if (ipAddress == null || ipAddress.isEmpty()) {
      // Rejected before the library is initialized, so nothing needs releasing.
      return -214;
    }

    // Used to avoid call releaseScanner when startScan() has not been called.
    boolean isScanStarted = false;
    try {
      // Cleared first so that a failed or canceled run reports zero pages, not the previous scan's
      // counts.
      mScanPages[0] = 0;
      mScanPages[1] = 0;
      int resultCode = mEscanI2Lib.initializeLibrary();
      if (resultCode != 0) return resultCode;
      resultCode = mEscanI2Lib.setScanner(ipAddress);
      if (resultCode != 0) return resultCode;

      mEscanI2Lib.setObserver(observer);


      EscanI2Lib.ImageFormat imgFmt = EscanI2Lib.ImageFormat.JPG;

      int quality;
      // A qualityHW of 0 selects the default JPEG quality of 90.
      if (scanParam.qualityHW == 0) {
        quality = 90;
      } else {
        quality = scanParam.qualityHW;
      }

      if (isCancelScan()) return 1;
      ScannerI2Info scannerI2Info = new ScannerI2Info();
      resultCode = mEscanI2Lib.getScannerInfo(scannerI2Info);
      if (resultCode != 0) return resultCode;

      int[] scanSize = scanParam.scanSize.getValidScanSize(scannerI2Info, scanParam);
      // An invalid pixel area ends the job with 0 and no image, before startScan.
      if (null == scanSize) return 0;
      if (isCancelScan()) return 1;

      // Set before startScan so that finally calls releaseScanner even if startScan fails or
      // throws.
      isScanStarted = true;
      resultCode = mEscanI2Lib.startScan(
          scanParam,
          scanSize[0],
          scanSize[1],
          scanSize[2],
          scanSize[3],
          imgFmt,
          quality,
          128, 65536);
      if (resultCode != 0) return resultCode;

      String scanFile = outputFileNames[0];
      String scanFileB;
      if (scanParam.duplex) {
        // Read only when duplex, so simplex callers may pass a one-element array.
        scanFileB = outputFileNames[1];
      } else {
        scanFileB = null;
      }

      if (isCancelScan()) {
        mEscanI2Lib.releaseScanner();
        return 1;
      }


      int writeResultCode = mEscanI2Lib.writeScanImage(0, scanFile, scanFileB);
      // Page counts are read even when writing failed.
      mScanPages[0] = mEscanI2Lib.getScanPages(0);
      mScanPages[1] = mEscanI2Lib.getScanPages(1);

      return writeResultCode;
    } catch (Throwable e) {
      // Any exception or error is turned into this code, including a null scanParam or a too-short
      // outputFileNames.
      return -200;
    } finally {
      if (isScanStarted) { // if startScan is called, must call releaseScanner();
        mEscanI2Lib.releaseScanner();
      }
      mEscanI2Lib.releaseLibrary();
      mEscanI2Lib.setObserver(null);
    }
  }

}
