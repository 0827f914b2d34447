package com.epson.lib.escani2;

import java.io.Serializable;

/**
 * Scan Parameter
 */
public class ScanI2Params implements Serializable, Cloneable {

  //!< Scanning size (Proper values if PixelSize. CenterAlignment/LeftAlignment are calculated using ADF alignment.)
  public ScanSize scanSize;

  //!< Input item (ADF / FB)
  public EscanI2Lib.InputUnit inputUnit;

  //!< Scan resolution MainScanDirection (e.g. 300x300, set 300)
  public int resolutionMain;

  //!< Scan resolution SubScanDirection (e.g. 300x300, set 300)
  public int resolutionSub;

  //!< Either double-sided (ADF only) or single-sided
  public boolean duplex;

  //!< Double feed detection level
  public EscanI2Lib.DoubleFeedLevel doubleFeedLevel;

  //!< Scan image output method (I2ImageOutput::AutoCrop or I2ImageOutput::AutoSkew)
  public EscanI2Lib.AutoCrop autoCrop;

  //!< Select whether or not to correct the image tilt from the ADF (I2ImageOutput::AutoSkew or I2ImageOutput::AutoCrop)
  public EscanI2Lib.AutoSkew autoSkew;

  //!< Overscan (Flatbed)
  public boolean overScan;

  //!< Whether the density can be changed
  public boolean densityChangeable;

  //!< Contrast (min : -127, max: 127)
  public int density;

  //!< Hardware tuning parameter 1st (min : 0, max: 100)
  public int qualityHW;

  //!< Hardware tuning parameter 2nd (min : 0, max: 255)
  public int qualitySW;

  //!< Color (min : 0, max: 6)
  public EscanI2Lib.ColorMode colorMode;

  //!< Color tone (min : 0, max: 15)
  public EscanI2Lib.Gamma userGamma;

  //!< Flatbed image processing parameter 49 index lookup table
  public int lookupTableNo;

  //!< Flipping direction when duplex scan
  public int duplexTurnDirection;

  //!< Maximum number of sheet be scanned at once (0:as many as possible)
  public int maxScanSheets;

  //!< Maximum number of sheet be written at once (0:as many as possible)
  public int maxWriteSheets;

  //!< Alignment when user choose PixelSize.
  public int manualAdfAlignment;

  /**
   * This is a shallow copy from Object.clone. The clone shares scanSize and the enum values with
   * the original, and ScanSize is not copied.
   */
  @Override
  public ScanI2Params clone() {
    try {
      return (ScanI2Params) super.clone();
    } catch (CloneNotSupportedException e) {
      // This cannot be reached because the class implements Cloneable. Wrapping it spares callers
      // a checked exception.
      throw new RuntimeException(e);
    }
  }

}
