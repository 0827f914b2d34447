package com.epson.lib.escani2;

import java.io.Serializable;

/**
 * Serializable, like the ScannerI2Capability that holds it.
 */
public class FlatbedCapability implements Serializable {

  //!< true if overscan is possible

  @SuppressWarnings("CanBeFinal")
  public boolean overscan;

}
