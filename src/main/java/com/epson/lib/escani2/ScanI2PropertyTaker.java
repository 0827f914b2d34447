/*
 * Reads a scanner's information and capability through the shared library: initialize, select the
 * scanner by address, fill the holder's info and then its capability, and release the library. The
 * first nonzero code from any step is kept for getEscanI2LibError, and null is returned.
 */
package com.epson.lib.escani2;

public class ScanI2PropertyTaker {

  /**
   * Last failure code; a later successful call does not reset it.
   */
  private int mEscanI2LibError = 0;


  public I2LibScannerInfoAndCapability getScannerInfoAndCapability(String i2ipAddress) {
    if (i2ipAddress == null || i2ipAddress.isEmpty()) {
      throw new IllegalArgumentException("ipAddress error");
    }

    I2LibScannerInfoAndCapability i2LibScannerInfoAndCapability = new I2LibScannerInfoAndCapability();

    EscanI2Lib escanI2Lib = EscanI2Lib.getInstance();
    int initializeResultCode = escanI2Lib.initializeLibrary();
    if (initializeResultCode != 0) {
      mEscanI2LibError = initializeResultCode;
      // This returns before the try, so releaseLibrary runs only once initialization has
      // succeeded.
      return null;
    }

    try {
      int setScannerResultCode = escanI2Lib.setScanner(i2ipAddress);

      if (setScannerResultCode != 0) {
        mEscanI2LibError = setScannerResultCode;
        return null;
      }

      int scannerInfoResultCode = escanI2Lib.getScannerInfo(i2LibScannerInfoAndCapability.scannerI2Info);
      if (scannerInfoResultCode != 0) {
        mEscanI2LibError = scannerInfoResultCode;
        return null;
      }

      int capabilityResultCode = escanI2Lib.getCapability(i2LibScannerInfoAndCapability.scannerI2Capability);
      if (capabilityResultCode != 0) {
        mEscanI2LibError = capabilityResultCode;
        return null;
      }

      return i2LibScannerInfoAndCapability;
    } finally {
      escanI2Lib.releaseLibrary();
    }
  }

  public int getEscanI2LibError() {
    return mEscanI2LibError;
  }

}
