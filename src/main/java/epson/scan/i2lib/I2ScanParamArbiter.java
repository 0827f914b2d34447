package epson.scan.i2lib;

import android.content.Context;

import com.epson.lib.escani2.EscanI2Lib;
import com.epson.lib.escani2.I2LibScannerInfoAndCapability;
import com.epson.lib.escani2.ScanI2Params;
import com.epson.lib.escani2.ScanSize;
import com.epson.mobilephone.common.PrintingLib.define.Constants;

import epson.scan.activity.ScannerPropertyWrapper;
import epson.scan.lib.ScanCommonParams;
import epson.scan.lib.ScanSizeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The class carries out the following functions.<br />
 * <br />
 * It has the value selected for each of item and the candidates for selection.<br />
 * It manages related items.<br />
 */
public class I2ScanParamArbiter {

    /**
     * The list of candidates to select when user selects the input unit.
     */
    // All possible input unit.
    // Can not select from those are not supported by the connected scanner.
    private static final EscanI2Lib.InputUnit[] ALL_INPUT_UNITS = new EscanI2Lib.InputUnit[] {
            EscanI2Lib.InputUnit.FLATBED, EscanI2Lib.InputUnit.ADF
    };

    /**
     * The candidates are different by the connected device.
     */
    private Selector<EscanI2Lib.InputUnit> mInputUnitSelector;  // Candidates and selected position of the input unit
    private Selector<Integer> mResolutionSelector;              // Candidates and selected position of resolution
    private Selector<ScanSize> mAdfDuplexScanSizeSelector;      // Candidates and selected position of the scan size
    private Selector<ScanSize> mAdfNonDuplexScanSizeSelector;
    private Selector<ScanSize> mFlatbedScanSizeSelector;
    private Selector<EscanI2Lib.ColorMode> mColorModeSelector;  // Candidates and selected position of the color mode
    private Selector<Boolean> mDuplexSelector;
    private Selector<EscanI2Lib.Gamma> mGammaSelector;
    private int mManualAdfAlignmentI1Value;
    private ScanSize mAltScanSize;
    private Selector<ScanSize> mScanSizeSelector; // Scan size selected currently. (is one of the above three.)

    // The values that Framework doesn't carry at present but necessary for scanning.
    private int mDuplexTurnDirection;
    private int mDensity;
    private boolean mDensityChangeable;

    // 0xFF means the alignment menu of the scanner itself can be operated.
    private int mScannerAdfAlignment;


    public I2ScanParamArbiter() {

        init();
    }

    /**
     * Every selector starts with one candidate so getters return a value before any scanner is
     * known. The ADF size selectors hold only the maximum size until scanner info with sensor sizes arrives.
     */
    private void init() {
        // Initialize the selectors and the candidates
        mInputUnitSelector = new Selector<EscanI2Lib.InputUnit>();
        mInputUnitSelector.setCandidateArray(ALL_INPUT_UNITS);

        // At the time of initialization, do not know what kind of scanner is to adjust. It is necessary to initialize minimum values so can not be used NullPointer in Framework side.
        mFlatbedScanSizeSelector = new Selector<ScanSize>();
        mFlatbedScanSizeSelector.setCandidateArray(new ScanSize[]{new ScanSize(ScanSize.PaperSize.MAX, true)});
        mScanSizeSelector = mFlatbedScanSizeSelector;
        mAdfDuplexScanSizeSelector = makeScanSizeSelector(EscanI2Lib.InputUnit.ADF, true, null, 0);
        mAdfNonDuplexScanSizeSelector = makeScanSizeSelector(EscanI2Lib.InputUnit.ADF, false, null, 0);
        mAltScanSize = null;

        mColorModeSelector = new Selector<EscanI2Lib.ColorMode>();
        mColorModeSelector.setCandidateArray(new EscanI2Lib.ColorMode[] {EscanI2Lib.ColorMode.COLOR_24BIT});

        mResolutionSelector = new Selector<Integer>();
        setDefaultResolutionCandidate();

        mDuplexSelector = new Selector<Boolean>();
        mDuplexSelector.setCandidateArray(new Boolean[] {false});

        mGammaSelector = new Selector<EscanI2Lib.Gamma>();
        mGammaSelector.setCandidateArray(new EscanI2Lib.Gamma[] {EscanI2Lib.Gamma.GAMMA_180});

        mManualAdfAlignmentI1Value = 0;
    }

    public EscanI2Lib.InputUnit[] getInputUnitCandidates() {
        return mInputUnitSelector.getCandidateArray();
    }

    public EscanI2Lib.InputUnit getInputUnit() {
        return mInputUnitSelector.getValue();
    }

    public int getInputUnitPosition() {
        return mInputUnitSelector.getPosition();
    }

    public void setInputUnitPosition(int position) {
        mInputUnitSelector.setPosition(position);

        // Duplex is only meaningful on the ADF. Switching to the flatbed turns it off; otherwise
        // changeInputUnitFromDuplexIfNeeded would later move the input back to the ADF.
        if ( getInputUnit() == EscanI2Lib.InputUnit.FLATBED && mDuplexSelector.getValue() ) {
            mDuplexSelector.setSelectedValue(false);
        }
        selectSizeSelectorFromInputUnitAndDuplex(getInputUnit());
    }

    private void setInputUnit(EscanI2Lib.InputUnit newInputUnit) {
        mInputUnitSelector.setSelectedValue(newInputUnit);
        selectSizeSelectorFromInputUnitAndDuplex(newInputUnit);
    }

    public boolean isAdfAlignmentMenuValid() {
        return mScannerAdfAlignment==0xFF;
    }
    public int getManualAdfAlignmentValue() {
        return mManualAdfAlignmentI1Value;
    }
    public void setManualAdfAlignmentValue(int value) {
        mManualAdfAlignmentI1Value = value;
    }

    private void selectSizeSelectorFromInputUnitAndDuplex(EscanI2Lib.InputUnit inputUnit) {
        // Since the duplex and the size that are selected currently are considered, it can be kept their settings even when some of components has been removed.
        ScanSize currentSize = getScanSize();

        if (inputUnit == EscanI2Lib.InputUnit.ADF) {
            mScanSizeSelector =  getDuplex() ? mAdfDuplexScanSizeSelector : mAdfNonDuplexScanSizeSelector;
        } else {
            mScanSizeSelector = mFlatbedScanSizeSelector;
        }

        mAltScanSize = null;

        mScanSizeSelector.setSelectedValue(currentSize);

        checkAndAdjustScanSize();
    }
    /**
     * Acts only when nothing is selected. It tries the locale default size, then the maximum size,
     * then the first candidate, so afterwards a non-empty list always has a selection.
     */
    private void checkAndAdjustScanSize() {
        if (getScanSizePosition() < 0) {
            mScanSizeSelector.setSelectedValue(ScanSize.getLocaleDefaultSize());
            if ( mScanSizeSelector.getPosition() < 0) {
                mScanSizeSelector.setSelectedValue(new ScanSize(ScanSize.PaperSize.MAX, true));
                if ( mScanSizeSelector.getPosition() < 0) {
                    mScanSizeSelector.setPosition(0);
                }
            }
        }
    }

    public ScanSize[] getScanSizeCandidates() {
        return mScanSizeSelector.getCandidateArray();
    }
    /**
     * With no selection this returns the alternative size, which is null unless makeSelectionList
     * stored a pixel size.
     */
    public ScanSize getScanSize() {
        if ( mScanSizeSelector.getPosition() < 0 ) {
            return mAltScanSize;
        } else {
            return mScanSizeSelector.getValue();
        }
    }
    public int getScanSizePosition() {
        // Viewer layer should check 'position>=0' before calling getter method of alternate size, so this function is possible NULL return.
        return mScanSizeSelector.getPosition();
    }
    public void setScanSizePosition(int position) {
        mScanSizeSelector.setPosition(position);
        mAltScanSize = null;
    }

    public EscanI2Lib.ColorMode[] getColorModeCandidates() {
        return mColorModeSelector.getCandidateArray();
    }
    public EscanI2Lib.ColorMode getColorMode() {
        return mColorModeSelector.getValue();
    }
    public int getColorModePosition() {
        return mColorModeSelector.getPosition();
    }
    public void setColorModePosition(int position) {
        mColorModeSelector.setPosition(position);
    }

    public Integer[] getResolutionCandidates() {
        return mResolutionSelector.getCandidateArray();
    }
    public Integer getResolution() {
        return mResolutionSelector.getValue();
    }
    public int getResolutionPosition() {
        return mResolutionSelector.getPosition();
    }
    public void setResolutionPosition(int position) {
        int oldPosition = mResolutionSelector.getPosition();
        mResolutionSelector.setPosition(position);
        // The candidates are not rebuilt here. Clearing the alternative size means a pixel size is
        // lost when the resolution changes, and a size is picked only if none was selected.
        if (oldPosition != position) {
            mAltScanSize = null;
            checkAndAdjustScanSize(); // Because the maximum size of possible resolution changes
        }
    }

    public Boolean[] getDuplexCandidates() {
        return mDuplexSelector.getCandidateArray();
    }
    public Boolean getDuplex() {
        return mDuplexSelector.getValue();
    }
    public int getDuplexPosition() {
        return mDuplexSelector.getPosition();
    }
    /**
     * Duplex counts as supported when any candidate is true.
     */
    public boolean isDuplexSupported() {
        Boolean[] candidates = mDuplexSelector.getCandidateArray();
        for(Boolean candidate : candidates) {
            if (candidate) return true;
        }
        return false;
    }
    public void setDuplexPosition(int position) {
        mDuplexSelector.setPosition(position);
        changeInputUnitFromDuplexIfNeeded();
    }
    public void setDuplexValue(boolean value) {
        mDuplexSelector.setSelectedValue(value);
        changeInputUnitFromDuplexIfNeeded();
    }
    /**
     * Turning duplex on while on the flatbed forces the ADF. In every case the size list is
     * re-chosen, because ADF duplex and non-duplex sizes are separate lists.
     */
    private void changeInputUnitFromDuplexIfNeeded() {
        if ( mDuplexSelector.getValue() && (mInputUnitSelector.getValue() == EscanI2Lib.InputUnit.FLATBED) ) {
            setInputUnit(EscanI2Lib.InputUnit.ADF);
        } else {
            selectSizeSelectorFromInputUnitAndDuplex(getInputUnit());
        }
    }



    public void setDuplexTurnDirection(int turnDirection) {
        mDuplexTurnDirection = turnDirection;
    }
    public int getDuplexTurnDirection() {
        return mDuplexTurnDirection;
    }
    public void setDensity(int density, boolean changeable) {
        mDensity = density;
        mDensityChangeable = changeable;
    }
    public int getDensity() {
        return mDensity;
    }
    public boolean getDensityChangeable() {
        return mDensityChangeable;
    }

    public EscanI2Lib.Gamma[] getGammaCandidates() {
        return mGammaSelector.getCandidateArray();
    }
    public EscanI2Lib.Gamma getGamma() {
        return mGammaSelector.getValue();
    }
    public int getGammaPosition() {
        return mGammaSelector.getPosition();
    }
    public void setGammaPosition(int position) {
        mGammaSelector.setPosition(position);
    }


    // Call when connecting with new device to update scan capability.
    public void notifyScannerChanged(Context context, I2LibScannerInfoAndCapability scannerAllInfo) {
        ScanCommonParams lastParams = ScanCommonParams.load(context);
        internalAdjust(scannerAllInfo, lastParams);
        // Initialize the ManualAdfAlignment as the device has been changed.
        mManualAdfAlignmentI1Value = 0;
    }

    public void adjust(Context context, I2LibScannerInfoAndCapability scannerAllInfo) {
        ScanCommonParams lastParams = ScanCommonParams.load(context);
        internalAdjust(scannerAllInfo, lastParams);
    }
    /**
     * This recreates the color mode and gamma selectors and resets all selections to defaults or
     * saved values. Density, changeable flag and alignment mode are also taken from the defaults.
     */
    void internalAdjust(I2LibScannerInfoAndCapability scannerAllInfo, ScanCommonParams lastParams) {
        ScanI2Params defaultParams = I2ScanParamManager.getDefaultScanI2Params();

        if (scannerAllInfo != null) {
            mScannerAdfAlignment = scannerAllInfo.getAlignment(EscanI2Lib.InputUnit.ADF);
        }

        // colorMode selector
        mColorModeSelector = new Selector<EscanI2Lib.ColorMode>();
        mColorModeSelector.setCandidateArray(
                new EscanI2Lib.ColorMode[] {
                        EscanI2Lib.ColorMode.COLOR_24BIT,
                        EscanI2Lib.ColorMode.GRAYSCALE_8BIT,
                        EscanI2Lib.ColorMode.MONO_1BIT
                });
        mColorModeSelector.setSelectedValue(defaultParams.colorMode);// default

        // gamma selector
        mGammaSelector = new Selector<EscanI2Lib.Gamma>();
        mGammaSelector.setCandidateArray(
                new EscanI2Lib.Gamma[] {
                        EscanI2Lib.Gamma.GAMMA_100,
                        EscanI2Lib.Gamma.GAMMA_180 });
        mGammaSelector.setSelectedValue(defaultParams.userGamma);// default

        // resolution selector
        adjustResolution(scannerAllInfo);
        setResolutionInitValue();

        // input unit selector
        adjustInputUnitSelector(scannerAllInfo);
        // The last saved unit is restored if this scanner has it; otherwise the first available
        // unit is used.
        mInputUnitSelector.setSelectedValue(lastParams.getI2ScanSourceUnit());
        if (mInputUnitSelector.getPosition() < 0) {
            mInputUnitSelector.setPosition(0);
        }

        // duplex selector
        adjustDuplexSelector(scannerAllInfo);
        adjustDuplexAndInputUnit(lastParams.getI2Duplex());

        // scan size selector
        makeAllScanSizeSelector(scannerAllInfo);
        // This is cleared before the size selector is chosen, because that step reads
        // getScanSize(), which would otherwise return a stale alternative size.
        mAltScanSize = null;
        selectSizeSelectorFromInputUnitAndDuplex(getInputUnit());
        // The saved size is deliberately replaced with the default size here. The next line falls
        // back if the default size is not offered for this input unit and duplex combination.
        mScanSizeSelector.setSelectedValue(defaultParams.scanSize);
        checkAndAdjustScanSize();

        // density
        mDensity = defaultParams.density;
        mDensityChangeable = defaultParams.densityChangeable;
    }



    // Set the selection list as well as the parameters recorded in the scanned image.
    public void makeSelectionList(Context context, I2LibScannerInfoAndCapability scannerAllInfo, ScanI2Params params) {
        // The candidates are rebuilt from the scanner first, then overwritten with the values
        // recorded in the image. Values not offered by the scanner end up unselected or use the
        // fallbacks below.
        adjust(context, scannerAllInfo);

        mColorModeSelector.setSelectedValue(params.colorMode);

        // gamma selector
        mGammaSelector.setSelectedValue(params.userGamma);

        mResolutionSelector.setSelectedValue(params.resolutionMain);
        // If 150 is also absent, the position stays -1 and getResolution() returns the first
        // candidate.
        if (mResolutionSelector.getPosition() == -1 ) {
            mResolutionSelector.setSelectedValue(150);
        }

        mInputUnitSelector.setSelectedValue(params.inputUnit);

        mDuplexSelector.setSelectedValue(params.duplex);

        // duplex selector
        setDuplexPosition(mDuplexSelector.getPosition());

        // unknown values for Android (for I-II)
        mDuplexTurnDirection = params.duplexTurnDirection;
        mDensity = params.density;
        mDensityChangeable = params.densityChangeable;

        // size selector
        ScanSize imageSize = params.scanSize;
        // Pixel sizes cannot be matched against the candidate list, so the selection is cleared
        // and the size is held in mAltScanSize. getScanSize() then returns it.
        if ( imageSize.isPixelSize() ) {
            // Pixel sizes are not in the candidates, so hold it as the alternative size
            mScanSizeSelector.setPosition(-1);
            mAltScanSize = params.scanSize;
        } else {
            mScanSizeSelector.setSelectedValue(imageSize);
            checkAndAdjustScanSize();
            mAltScanSize = null;
        }
        mManualAdfAlignmentI1Value = params.manualAdfAlignment;
    }


    private void adjustInputUnitSelector(I2LibScannerInfoAndCapability scannerAllInfo) {
        ArrayList<EscanI2Lib.InputUnit> candidates = new ArrayList<EscanI2Lib.InputUnit>();
        // Without scanner info, only the flatbed is offered.
        if ( scannerAllInfo == null ) {
            candidates.add(EscanI2Lib.InputUnit.FLATBED);
        } else {
            if ( scannerAllInfo.isFlatbedAvailable() ) {
                candidates.add(EscanI2Lib.InputUnit.FLATBED);
            }
            if ( scannerAllInfo.isAdfAvailable() ) {
                candidates.add(EscanI2Lib.InputUnit.ADF);
            }
        }

        // A scanner that reports neither unit leaves nothing to select, so this fails instead of
        // storing an empty list.
        if ( candidates.size() <= 0 ) {
            throw new RuntimeException(); // Should not come here
        }
        mInputUnitSelector.setCandidateArray( candidates.toArray(new EscanI2Lib.InputUnit[candidates.size()]) );
    }

    private void adjustDuplexSelector(I2LibScannerInfoAndCapability scannerAllInfo) {
        // With two values, true is at position 0. adjustDuplexAndInputUnit then sets the real
        // selection.
        if ( scannerAllInfo != null && scannerAllInfo.canDoubleSideScan() ) {
            mDuplexSelector.setCandidateArray(new Boolean[] {true, false});
        } else {
            mDuplexSelector.setCandidateArray(new Boolean[] {false});
        }
    }
    /**
     * The previous duplex choice is restored only when both values are offered; otherwise duplex
     * is off.
     */
    private void adjustDuplexAndInputUnit(boolean prevIsDuplex) {
        if ( mDuplexSelector.getCandidateArray().length >= 2 ) {
            mDuplexSelector.setSelectedValue(prevIsDuplex);
        } else {
            mDuplexSelector.setSelectedValue(false);
        }
        if (mDuplexSelector.getPosition() < 0) {
            mDuplexSelector.setPosition(0);
        }
    }


    // Candidates are the resolutions supported by both the app and the scanner.
    void adjustResolution(I2LibScannerInfoAndCapability scannerAllInfo) {
        if (scannerAllInfo == null) {
            setDefaultResolutionCandidate();
            return;
        }
        // The main-scan array is cloned because it is sorted in place below, which would otherwise
        // reorder the scanner's capability array.
        int[] fbMainResolution = scannerAllInfo.scannerI2Capability.mainScanResolutions == null
                ? null : scannerAllInfo.scannerI2Capability.mainScanResolutions.clone();
        int[] fbSubResolution = scannerAllInfo.scannerI2Capability.subScanResolutions;
        if (fbMainResolution == null || fbSubResolution == null) {
            setDefaultResolutionCandidate();
            return;
        }

        // Resolutions supported by the app.
        final List<Integer> supportedByProgram = makeList(new int[]{75, 150, 300});
        // Resolutions supported by the scanner.
        final List<Integer> supportedByScanner = makeList(fbSubResolution);

        // The result is sorted ascending and holds only values in both scanner lists and in {75,
        // 150, 300}. For example, main {600, 300, 75, 150} with sub {75, 150, 300} gives {75, 150,
        // 300}.
        List<Integer> intersectionList = new ArrayList<Integer>();

        Arrays.sort(fbMainResolution);
        for (int resolution : fbMainResolution) {
            if (supportedByScanner.contains(resolution) &&
                    supportedByProgram.contains(resolution)) {
                intersectionList.add(resolution);
            }
        }

        Integer[] newArray = intersectionList.toArray(new Integer[intersectionList.size()]);

        mResolutionSelector.setCandidateArray(newArray);
    }
    private void setDefaultResolutionCandidate() {
        mResolutionSelector.setCandidateArray(new Integer[]{150});
    }
    /**
     * 150 is preferred; if it is absent, the lowest supported resolution at position 0 is used.
     */
    private void setResolutionInitValue() {
        mResolutionSelector.setSelectedValue(150);
        if (mResolutionSelector.getPosition() == -1) {
            mResolutionSelector.setPosition(0);
        }
    }

    /**
     * With no scanner info, only the flatbed list is rebuilt and the ADF lists keep their previous
     * values. The input unit list then holds only the flatbed.
     */
    private void makeAllScanSizeSelector(I2LibScannerInfoAndCapability scannerAllInfo) {
        if ( scannerAllInfo==null ) {
            mFlatbedScanSizeSelector = new Selector<ScanSize>();
            mFlatbedScanSizeSelector.setCandidateArray(new ScanSize[]{new ScanSize(ScanSize.PaperSize.MAX, true)});
            mScanSizeSelector = mFlatbedScanSizeSelector;
            return;
        }

        int baseDpi = scannerAllInfo.scannerI2Info.getSensorSizeBaseResolution();
        mFlatbedScanSizeSelector = makeScanSizeSelector(EscanI2Lib.InputUnit.FLATBED, false, scannerAllInfo.getSensorSize(EscanI2Lib.InputUnit.FLATBED), baseDpi);
        mAdfDuplexScanSizeSelector =    makeScanSizeSelector(EscanI2Lib.InputUnit.ADF, true,  scannerAllInfo.getSensorSize(EscanI2Lib.InputUnit.ADF), baseDpi);
        mAdfNonDuplexScanSizeSelector = makeScanSizeSelector(EscanI2Lib.InputUnit.ADF, false, scannerAllInfo.getSensorSize(EscanI2Lib.InputUnit.ADF), baseDpi);
    }
    /**
     * A null sensor size yields a list that holds only the maximum size.
     */
    private Selector<ScanSize> makeScanSizeSelector(EscanI2Lib.InputUnit inputUnit, boolean isDuplex, int[] sensorSizeAtBaseDpi, int baseDpi) {
        if (sensorSizeAtBaseDpi == null) {
            Selector<ScanSize> selectorWithMaxOnly = new Selector<ScanSize>();
            selectorWithMaxOnly.setCandidateArray(new ScanSize[]{new ScanSize(ScanSize.PaperSize.MAX, true)});
            return selectorWithMaxOnly;
        }

        int sensorWidth  = sensorSizeAtBaseDpi[0];
        int sensorHeight = sensorSizeAtBaseDpi[1];
        int whereIsAdf = ((inputUnit == EscanI2Lib.InputUnit.ADF) ? 1 : 0);
        int duplex = (isDuplex ? 1 : 0);
        int[] sizeList = ScanSizeHelper.getSupportedScanSizeList(whereIsAdf, duplex, sensorWidth, sensorHeight, baseDpi);

        // Convert to the I2 scan size; sizes without a mapping are skipped.
        List<ScanSize> tempScanSizeList = new ArrayList<ScanSize>();
        // Size codes with no mapping in getI2ScanSize are skipped. The list order follows
        // ScanSizeHelper.
        for(int key : sizeList) {
            ScanSize newSize = getI2ScanSize(key);
            if (newSize != null) {
                tempScanSizeList.add(newSize);
            }
        }

        // The flatbed always ends with the maximum size. The ADF gets it only when no standard
        // size mapped, so an ADF list is never empty.
        if (inputUnit == EscanI2Lib.InputUnit.ADF) {
            if ( tempScanSizeList.isEmpty() ) {
                // Because it can't determine supported size when ADF, is specified to maximum.
                tempScanSizeList.add(new ScanSize(ScanSize.PaperSize.MAX, true));
            }
        } else {
            tempScanSizeList.add(new ScanSize(ScanSize.PaperSize.MAX, true));
        }

        ScanSize[] newSizeList = tempScanSizeList.toArray(new ScanSize[tempScanSizeList.size()]);
        Selector<ScanSize> sizeSelector = new Selector<ScanSize>();
        sizeSelector.setCandidateArray(newSizeList);
        return sizeSelector;
    }

    public ScanI2Params getScanParam() {
        ScanI2Params scanI2Params = new ScanI2Params();
        // The same resolution is used for both scan directions.
        scanI2Params.resolutionSub = scanI2Params.resolutionMain = getResolution();
        scanI2Params.inputUnit = getInputUnit();
        // This may be the alternative pixel size.
        scanI2Params.scanSize = getScanSize();
        scanI2Params.colorMode = getColorMode();
        scanI2Params.userGamma = getGamma();
        scanI2Params.duplex = getDuplex();
        scanI2Params.duplexTurnDirection = mDuplexTurnDirection;
        scanI2Params.density = mDensity;
        scanI2Params.densityChangeable = mDensityChangeable;
        scanI2Params.manualAdfAlignment = mManualAdfAlignmentI1Value;
        return scanI2Params;
    }

    /**
     * Returns null for any code other than B5, A4, Letter, Legal and A3.
     */
    public static ScanSize getI2ScanSize(int I1paperName) {
        ScanSize i2pn = null;
        if ( I1paperName == Constants.PaperName.EPS_MSID_B5.getCode()) {
            i2pn = new ScanSize(ScanSize.PaperSize.B5, true);
        } else if (I1paperName == Constants.PaperName.EPS_MSID_A4.getCode() ) {
            i2pn = new ScanSize(ScanSize.PaperSize.A4, true);
        } else if (I1paperName == Constants.PaperName.EPS_MSID_LETTER.getCode() ) {
            i2pn = new ScanSize(ScanSize.PaperSize.LETTER, true);
        } else if ( I1paperName == Constants.PaperName.EPS_MSID_LEGAL.getCode()) {
            i2pn = new ScanSize(ScanSize.PaperSize.LEGAL, true);
        } else if ( I1paperName == Constants.PaperName.EPS_MSID_A3.getCode() ) {
            i2pn = new ScanSize(ScanSize.PaperSize.A3, true);
        }
        return i2pn;
    }

    /**
     * Boxed into a list so contains() can be used for the intersection.
     */
    private static List<Integer> makeList(int[] arrayInt) {
        ArrayList<Integer> list = new ArrayList<Integer>(arrayInt.length);
        for (int val : arrayInt) {
            list.add(val);
        }
        return list;
    }


    /**
     * Restores the initial single-candidate state and zeroes the manual alignment. Duplex turn
     * direction, density and the scanner alignment mode are left unchanged.
     */
    public void tmpReset() {
        init();
    }

    /**
     * Uses a fresh instance, so the result reflects only the saved settings, the defaults and this
     * scanner's capabilities.
     */
    public static ScanI2Params getAdjustedParams(Context context, ScannerPropertyWrapper scanner) {
        final I2LibScannerInfoAndCapability scannerAllInfo = scanner.getI2ScannerAllInfo();
        I2ScanParamArbiter scanArbiter = new I2ScanParamArbiter();
        scanArbiter.adjust(context, scannerAllInfo);

        return scanArbiter.getScanParam();
    }


    /**
     * The class holds the selected value for an element, along with valid candidate of for the value.<br />
     * In other words, the instance for element A is has both the candidate list and selected value for element A.
     */
    private static class Selector<E> {
        public static final int UNKNOWN_POSITION = -1;

        private int mSelectedPosition;
        private E[] mCandidates;

        public Selector() {
            mSelectedPosition = UNKNOWN_POSITION;
        }

        public int getPosition() {
            return mSelectedPosition;
        }
        public void setPosition(int newPosition) {
            mSelectedPosition = newPosition;
        }

        /**
         * Matching uses equals(). A value that is not among the candidates leaves the position at
         * -1.
         */
        public void setSelectedValue(E newValue) {
            setPosition( Arrays.asList(mCandidates).indexOf(newValue) );
        }

        // The API which read the currently selected value.
        public E getValue() {
            int position = getPosition();
            if (position<0) position = 0;
            return mCandidates[position];
        }

        // Treating the array object as a reference here, so make the copy at the caller preferably.
        public void setCandidateArray(E[] candidates) {
            mCandidates = candidates;
            if (candidates.length > 0) {
                setPosition(0);
            } else {
                setPosition(UNKNOWN_POSITION);
            }
        }
        // The caller should make the copy of the array.
        public E[] getCandidateArray() {
            return mCandidates;
        }
    }
}
