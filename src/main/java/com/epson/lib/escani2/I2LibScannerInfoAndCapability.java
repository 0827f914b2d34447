package com.epson.lib.escani2;

import java.io.Serializable;

/**
 * Both fields are created up front because ScanI2PropertyTaker passes them to the library to be
 * filled in place.
 */
public class I2LibScannerInfoAndCapability implements Serializable {

  //!< Scanner capability
  @SuppressWarnings("CanBeFinal")
  public ScannerI2Capability scannerI2Capability = new ScannerI2Capability();

  //!< Scanner Information
  @SuppressWarnings("CanBeFinal")
  public ScannerI2Info scannerI2Info = new ScannerI2Info();

  public boolean isAdfAvailable() {
    return scannerI2Info.adfInstalled;
  }

  public boolean isFlatbedAvailable() {
    return scannerI2Info.flatbedInstalled;
  }

  public int getAlignment(EscanI2Lib.InputUnit inputUnit) {
    return scannerI2Info.getAlignment(inputUnit);
  }

  public int[] getSensorSize(EscanI2Lib.InputUnit inputUnit) {
    return scannerI2Info.getSensorSize(inputUnit);
  }

  /**
   * If ADF is installed and ADF has the capability for duplex
   * @return true if this device can do double sided scan and device have ADF
   */
  public boolean canDoubleSideScan() {

    // Without an ADF, the duplex flag is never consulted.
    if (!isAdfAvailable()) {
      return false;
    }

    // Requires adfCapability to have been filled by getCapability, because ScannerI2Capability
    // gives it no default.
    return scannerI2Capability.adfCapability.duplex;
  }

}
