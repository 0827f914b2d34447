package com.epson.lib.escani2;

import epson.scan.i2lib.I2ScanParamArbiter;
import epson.scan.lib.ScanSizeHelper;

import java.io.Serializable;

/**
 * A requested scan area: a named paper size with orientation, the full sensor (MAX), or an
 * explicit pixel rectangle. It resolves to int[4]{width, height, offsetX, offsetY} at the scan
 * resolution.
 */
public class ScanSize implements Serializable {

  private PaperSize mSizeType;

  //!< Whether A4 is vertical orientation or not (Used only A4 etc)
  private boolean mPortrait;

  private int mPixelWidth;
  private int mPixelHeight;
  private int mOffsetX;
  private int mOffsetY;

  /**
   * Get 300dpi size.
   * @param paperSize paper size.
   * @return int[2] array. array[0] for width, array[1] for height or [-1,-1]
   */
  static int[] get300DpiPixelFromPaperSize(PaperSize paperSize) {
    // Portrait pixel sizes at 300 dpi. For example, A4 width is 210mm / 25.4 * 300 ≈ 2480. MEISHI
    // and PCARD are stored wider than tall.
    switch (paperSize) {
      case A3:
        return new int[]{3507, 4959};
      case A4:
        return new int[]{2480, 3507};
      case LETTER:
        return new int[]{2550, 3300};
      case LEGAL:
        return new int[]{2550, 4200};
      case B5:
        return new int[]{2149, 3035};
      case B6:
        return new int[]{1512, 2150};
      case A5:
        return new int[]{1748, 2480};
      case A6:
        return new int[]{1240, 1748};
      case A8:
        return new int[]{615, 874}; // 52mm x 74mm with 300dpi.
      case MEISHI:
        return new int[]{1051, 650}; // 89mm x 55mm
      case PCARD:
        return new int[]{1011, 638};
      case AUTO:
        // same size as LEGAL.
        return new int[]{2550, 4200};
      // MAX and PIXEL land here, but getPixel handles both before calling this method.
      default:
        return new int[]{-1, -1};
    }
  }

  public static ScanSize getLocaleDefaultSize() {
    return I2ScanParamArbiter.getI2ScanSize(ScanSizeHelper.getDefaultScanSize());
  }

  /**
   * Generate ScanSize from PaperSize.
   * @param paperSize scan size
   * @param portrait orientation. Not work if paper type is MAX|AUTO|PIXEL
   */
  public ScanSize(PaperSize paperSize, boolean portrait) {
    mSizeType = paperSize;
    mPortrait = portrait;
  }

  /**
   * pixel size and offset.
   *
   * @param width width[pixel]
   * @param height height[pixel]
   * @param offsetX Start X coordinate. [pixel].
   * @param offsetY Start Y coordinate. [pixel].
   */
  public ScanSize(int width, int height, int offsetX, int offsetY) {
    mSizeType = PaperSize.PIXEL;
    mPixelWidth = width;
    mPixelHeight = height;
    mOffsetX = offsetX;
    mOffsetY = offsetY;
    mPortrait = true;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (!(obj instanceof ScanSize)) {
      return false;
    }

    ScanSize paperSize2 = (ScanSize) obj;
    if (!mSizeType.equals(paperSize2.mSizeType)) {
      return false;
    }

    // The types already match. PIXEL compares the rectangle, MAX ignores orientation, and named
    // sizes compare orientation.
    switch (mSizeType) {
      case PIXEL:
        return mPixelWidth == paperSize2.mPixelWidth && mPixelHeight == paperSize2.mPixelHeight &&
            mOffsetX == paperSize2.mOffsetX && mOffsetY == paperSize2.mOffsetY;
      case MAX:
        return true;
      default:
        return mPortrait == paperSize2.mPortrait;
    }
  }

  @Override
  public int hashCode() {
    // Only PIXEL hashes its rectangle. Leaving orientation out still gives equal objects equal
    // hashes.
    if (mSizeType == PaperSize.PIXEL) {
      int result = mSizeType.hashCode();
      result = 31 * result + mPixelWidth;
      result = 31 * result + mPixelHeight;
      result = 31 * result + mOffsetX;
      result = 31 * result + mOffsetY;
      return result;
    } else {
      return mSizeType.hashCode();
    }
  }

  public PaperSize getSize() {
    return mSizeType;
  }

  public boolean isPixelSize() {
    return mSizeType == PaperSize.PIXEL;
  }

  /**
   * Limit the requested size to the sensor size of the scanner.
   * @param scannerInfo scanner info
   * @param scanI2Params scan parameter
   * @return ScanSize[4] array or null if request invalid value(e.g invalid request pixel size)
   */
  public int[] getValidScanSize(ScannerI2Info scannerInfo, ScanI2Params scanI2Params) {
    // First resolves the area for the size type and alignment, then clips it to the sensor.
    int[] result = getValidScanSizeInternal(scannerInfo, scanI2Params);
    if (result == null) return null;

    return adjustSizeFromScannerInfo(result, scannerInfo, scanI2Params);
  }

  /*package*/ int[] adjustSizeFromScannerInfo(int[] requestScanSizeArray, ScannerI2Info scannerInfo, ScanI2Params scanI2Params) {
    // Mutates and returns the given array. Example: sensor width 2550, width 2000, offsetX 800
    // gives overw 250 and offsetX 550, so the area ends at the sensor edge.
    int[] sensorSize = scannerInfo.getSensorPixelSize(scanI2Params.inputUnit, scanI2Params.resolutionMain, scanI2Params.resolutionSub);

    // reject over request
    if (requestScanSizeArray[0] > sensorSize[0]) requestScanSizeArray[0] = sensorSize[0]; // limit if over_request width
    int overw = requestScanSizeArray[0] + requestScanSizeArray[2] - sensorSize[0];
    if (overw > 0) requestScanSizeArray[2] = requestScanSizeArray[2] - overw; // align left(reject minus value by offset.)

    if (requestScanSizeArray[1] > sensorSize[1]) requestScanSizeArray[1] = sensorSize[1]; // limit if over_request height
    int overh = requestScanSizeArray[1] + requestScanSizeArray[3] - sensorSize[1];
    if (overh > 0) requestScanSizeArray[3] = requestScanSizeArray[3] - overh; // align left(reject minus value by offset.)

    return requestScanSizeArray;
  }

  /* package */ int[] getValidScanSizeInternal(ScannerI2Info scannerInfo, ScanI2Params scanI2Params) {
    // if the scanner reports no ADF alignment, use the alignment chosen by the user
    if (scannerInfo.isAdfAlignmentInvalid()) {
      // This writes into the caller's ScannerI2Info, so the manual alignment stays for later calls
      // on the same object.
      scannerInfo.adfAlignment = getI2AlignmentValue(scanI2Params.manualAdfAlignment);
    }

    if (isPixelSize()) {
      // Only the ADF is center-aligned for PIXEL sizes. Other units are measured from the
      // top-left.
      if (scanI2Params.inputUnit == EscanI2Lib.InputUnit.ADF) {
        // 1: center alignment
        if (scannerInfo.adfAlignment == 1) {
          return getCenterAlignPixelSizeValidScanSize(scannerInfo, scanI2Params);
        } else {
          return getLeftAlignPixelSizeValidScanSize(scannerInfo, scanI2Params);
        }
      } else {
        return getLeftAlignPixelSizeValidScanSize(scannerInfo, scanI2Params);
      }

    } else {
      return getSize(scannerInfo, scanI2Params);
    }

  }

  private int[] getCenterAlignPixelSizeValidScanSize(ScannerI2Info scannerInfo, ScanI2Params scanI2Params) {

    // Example: sensor 2550 and width 2000 give offsetX 275. Height is only clipped, and offsetY
    // stays 0.
    int[] requestScanSizeArray = getSize(scannerInfo, scanI2Params);
    // Requested offsets are ignored.
    requestScanSizeArray[2] = 0;
    requestScanSizeArray[3] = 0;

    int[] sensorSize = scannerInfo.getSensorPixelSize(scanI2Params.inputUnit, scanI2Params.resolutionMain, scanI2Params.resolutionSub);

    // X
    if (requestScanSizeArray[0] > sensorSize[0]) {
      // use sensor width when over request.
      requestScanSizeArray[0] = sensorSize[0];
    } else {
      // center horizontally
      requestScanSizeArray[2] = (sensorSize[0] - requestScanSizeArray[0]) / 2;
    }

    // Y
    if (requestScanSizeArray[1] > sensorSize[1]) {
      // use sensor height when over request.
      requestScanSizeArray[1] = sensorSize[1];
    }

    return requestScanSizeArray;
  }

  private int[] getLeftAlignPixelSizeValidScanSize(ScannerI2Info scannerInfo, ScanI2Params scanI2Params) {
    // reject minus pixel
    int[] requestScanSizeArray = getSize(scannerInfo, scanI2Params);

    int[] sensorSize = scannerInfo.getSensorPixelSize(scanI2Params.inputUnit, scanI2Params.resolutionMain, scanI2Params.resolutionSub);

    // invalid check (out of top left.)
    if ((requestScanSizeArray[0] + requestScanSizeArray[2] <= 0) ||
        (requestScanSizeArray[1] + requestScanSizeArray[3] <= 0) ||
        (requestScanSizeArray[2] >= sensorSize[0]) || (requestScanSizeArray[3] >= sensorSize[1])) {
      // Null when the area lies wholly above or left of the sensor, or starts at or past its right
      // or bottom edge.
      return null;
    }

    // X
    if (requestScanSizeArray[2] < 0) { // over request LEFT
      // The part outside the sensor is cut off. Width 500 with offsetX -100 becomes width 400 with
      // offsetX 0.
      requestScanSizeArray[0] = requestScanSizeArray[0] + requestScanSizeArray[2];
      requestScanSizeArray[2] = 0;
    }
    // right
    requestScanSizeArray[0] = (
        requestScanSizeArray[0] + requestScanSizeArray[2] >= sensorSize[0]) ?
        // over request RIGHT
        (sensorSize[0] - requestScanSizeArray[2]) :
        requestScanSizeArray[0]; // inside values

    // Y
    if (requestScanSizeArray[3] < 0) { // over request TOP
      requestScanSizeArray[1] = requestScanSizeArray[1] + requestScanSizeArray[3];
      requestScanSizeArray[3] = 0;
    }
    // bottom
    requestScanSizeArray[1] = (
        requestScanSizeArray[1] + requestScanSizeArray[3] >= sensorSize[1]) ?
        // over request BOTTOM
        (sensorSize[1] - requestScanSizeArray[3])
        : requestScanSizeArray[1]; // inside values
    return requestScanSizeArray;
  }

  /**
   * return int[4]{width,height,offsetX,offsetY}.
   * @param scannerInfo  Scanner information
   * @return int[4] array. array[0] is width. array[1] height. array[2] offset X. array[3] offset Y.
   */
  public int[] getSize(ScannerI2Info scannerInfo, ScanI2Params scanI2Params) {
    return getSize(scannerInfo, scanI2Params.inputUnit, scanI2Params.resolutionMain, scanI2Params.resolutionSub);
  }

  /* package*/ int[] getSize(ScannerI2Info scannerInfo, EscanI2Lib.InputUnit inputUnit, int resolutionMain, int resolutionSub) {
    int[] result = new int[4];

    // width height
    int[] sizeArrayAxy = getPixel(scannerInfo, inputUnit, resolutionMain, resolutionSub);
    result[0] = sizeArrayAxy[0];
    result[1] = sizeArrayAxy[1];
    // left top
    int[] sizeArrayPxPy = getOffset(scannerInfo, inputUnit, resolutionMain, resolutionSub);
    result[2] = sizeArrayPxPy[0];
    result[3] = sizeArrayPxPy[1];

    return result;
  }

  /* package */ int[] getPixel(ScannerI2Info scannerInfo,  EscanI2Lib.InputUnit inputUnit, int resolutionMain, int resolutionSub) {
      /*The pixel size of a paper size is known at 300dpi,
                 and is scaled to the scan resolution (resolutionMain, resolutionSub).*/


    if (mSizeType == PaperSize.MAX) {
      // MAX is the whole sensor at the scan resolution.
      return scannerInfo.getSensorPixelSize(inputUnit, resolutionMain, resolutionSub);
    } else {
      if (mSizeType == PaperSize.PIXEL) {
        return new int[]{mPixelWidth, mPixelHeight};
      } else {
        int[] result = get300DpiPixelFromPaperSize(mSizeType);
        // Landscape swaps width and height before scaling.
        if (!mPortrait) {
          int tmp = result[0];
          result[0] = result[1];
          result[1] = tmp;
        }

        // Scaling truncates. For example, A4 width 2480 at 200 dpi becomes 1653.
        if (resolutionMain != 300) result[0] = (int) ((double) result[0] * resolutionMain / 300);
        if (resolutionSub != 300) result[1] = (int) ((double) result[1] * resolutionSub / 300);

        return result;
      }
    }

  }

  /* package */ int[] getOffset(ScannerI2Info scannerInfo, EscanI2Lib.InputUnit inputUnit, int resolutionMain, int resolutionSub) {
    if (mSizeType == PaperSize.PIXEL) {
      return new int[]{mOffsetX, mOffsetY};
    } else if (mSizeType == PaperSize.MAX) {
      return new int[]{0, 0};
    } else {
      // Calc offset if not PIXEL size.

      int alignment = scannerInfo.getAlignment(inputUnit);
      // Null when the unit is not installed, so named sizes need an installed unit.
      int[] sensorSize = scannerInfo.getSensorSize(inputUnit);
      // specify actual range by size to be acquired
      int[] result = new int[]{0, 0};
      // Only X gets an alignment offset, and Y stays 0. The sensor width is scaled from its 100
      // dpi base with rounding, so 850 at 300 dpi becomes 2550.
      result[0] = this.calcOffset(
          alignment,
          this.getPixel(scannerInfo, inputUnit, resolutionMain, resolutionSub)[0],
          // sensor size 100dpi pixcel to current resolution pixel
          (int) Math.round((double) sensorSize[0] * (double) resolutionMain / (double) scannerInfo.getSensorSizeBaseResolution()));
      return result;
    }
  }

  /**
   * @param alignment ALIGNER gravity direction (1: center, 2: right)
   * @param sizeValue size
   * @param maxValue maximum range
   * @return Value of starting position for the minimum range as 0
   */
  /*package*/ int calcOffset(int alignment, int sizeValue, int maxValue) {
    // Example with maxValue 2550 and sizeValue 2480: center gives 35 and right gives 70. Any other
    // alignment, including ALIGNMENT_UNDEFINED, gives 0.
    switch (alignment) {
      case 1:
        return (maxValue - sizeValue) / 2;
      case 2:
        return (maxValue - sizeValue);
      default:
        return 0;
    }

  }

  /**
   * A user value of 1 keeps center alignment. Any other value becomes 2, which calcOffset treats
   * as right alignment.
   */
  private static int getI2AlignmentValue(int i2capabilityValue) {
    if (i2capabilityValue == 1) {
      return 1;
    } else {
      return 2;
    }
  }

  /**
   * MAX and PIXEL have no entry in the 300 dpi table.
   */
  public enum PaperSize {
    A4,       //!< A4(210mm x 297mm)
    LETTER,   //!< Letter(8.5inch x 11inch)
    LEGAL,    //!< Legal size(8.5inch x 14inch)
    B5,       //!< JIS-B5(182mm x 257mm)
    B6,       //!< JIS-B6(128mm x 182mm)
    A5,       //!< A5(148mm x 210mm)
    A6,       //!< A6(105mm x 148mm)
    A8,       //!< A8(52mm x 74mm)
    MEISHI,   //!< Namecard(89mm x 55mm)
    PCARD,    //!< Photocard
    AUTO,     //!< Automatic detection

    A3,       //!< A3(297mm x 420mm)
    MAX,      //!< Max resolution for sensor.
    PIXEL,    //!< Value is pixel unit. Size scanning directly to an image size equals pixel specified.
  }
}
