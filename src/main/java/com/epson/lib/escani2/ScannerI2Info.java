package com.epson.lib.escani2;

import java.io.Serializable;

public class ScannerI2Info implements Serializable {

  /**
   * Returned by getAlignment for an uninstalled or unknown unit. calcOffset treats it as left
   * alignment.
   */
  public static final int ALIGNMENT_UNDEFINED = 255;

  //!< Model name
  public String productName;

  //!< True if ADF is installed
  public boolean adfInstalled;

  //!< True if Flatbed is installed
  public boolean flatbedInstalled;

  //!< Sensor size (ADF)
  public int adfSensorWidth;

  //!< Sensor size (ADF)
  public int adfSensorHeight;

  //!< Sensor size (Flatbed)
  public int flatbedSensorWidth;

  //!< Sensor size (Flatbed)
  public int flatbedSensorHeight;

  //!< Do not use this. This parameter will be removed.
  public int imageSensorWidth;

  //!< Do not use this. This parameter will be removed.
  public int imageSensorHeight;

  //!< Paper alignment of documents loaded into ADF
  public int adfAlignment;

  //!< Paper alignment of documents put on the glass surface
  public int flatbedAlignment;

  //!< ADF type
  public int adfType;

  //!<ADF hardware duplex type
  public int adfDuplexType;

  public int getAlignment(EscanI2Lib.InputUnit inputUnit) {
    switch (inputUnit) {
      case ADF:
        if (adfInstalled)
          return adfAlignment;
        else
          return ALIGNMENT_UNDEFINED;
      case FLATBED:
        if (flatbedInstalled)
          return flatbedAlignment;
        else
          return ALIGNMENT_UNDEFINED;
      default:
        return ALIGNMENT_UNDEFINED;
    }
  }

  /*
   * Sensor size in pixels at the given resolutions.
   */
  public int[] getSensorPixelSize(EscanI2Lib.InputUnit inputUnit, int resolutionMain, int resolutionSub) {
    // getSensorSize builds a new array, so scaling here leaves the stored fields unchanged. It
    // returns null for an uninstalled unit, which makes this method throw.
    int[] result = getSensorSize(inputUnit);

    int baseResolution = getSensorSizeBaseResolution();

    if (resolutionMain != baseResolution) {
      // Truncates, while ScanSize.getOffset rounds the same conversion, so the two results can
      // differ by one pixel. Example: 850 at 300 dpi gives 2550.
      result[0] = (int) ((double) result[0] * (double) resolutionMain / (double) baseResolution);
    }
    if (resolutionSub != baseResolution) {
      result[1] = (int) ((double) result[1] * (double) resolutionSub / (double) baseResolution);
    }
    return result;
  }

  /*!< Resolution (dpi) of the sensor size values */
  public int getSensorSizeBaseResolution() {
    return 100;
  }

  /**
   * Get sensor pixel size. return null if target is not installed.
   * @param inputUnit input units.
   * @return int[2]. array[0] is width and array[1] is height. or null.
   */
  public int[] getSensorSize(EscanI2Lib.InputUnit inputUnit) {
    // Any unit other than ADF reads the flatbed sensor, whereas getAlignment returns undefined for
    // unknown units.
    switch (inputUnit) {
      case ADF:
        if (adfInstalled)
          return new int[]{adfSensorWidth, adfSensorHeight};
        else
          return null;
      default:
        if (flatbedInstalled)
          return new int[]{flatbedSensorWidth, flatbedSensorHeight};
        else
          return null;
    }
  }

  /**
   * Only the ADF alignment is checked. When this is true, ScanSize replaces it with the user's
   * choice.
   */
  public boolean isAdfAlignmentInvalid() {
    return adfAlignment == ALIGNMENT_UNDEFINED;
  }
}
