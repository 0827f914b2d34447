package com.epson.lib.escani2;

import java.io.Serializable;

/**
 * Passed to the library's getCapability to be filled. adfCapability and flatbedCapability stay
 * null until then.
 */
public class ScannerI2Capability implements Serializable {

  //!< Array of main-scan resolutions(unit:DPI)
  public int[] mainScanResolutions;

  //!< Array of sub-scan resolutions(unit:DPI)
  public int[] subScanResolutions;

  //!< ADF capability
  public AdfCapability adfCapability;

  //!< Flatbed capability
  public FlatbedCapability flatbedCapability;

}
