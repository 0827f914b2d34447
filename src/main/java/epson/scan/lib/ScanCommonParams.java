/*
 * Gives one view of the stored scan source and duplex setting, whichever ESC/I version was saved
 * for the scanner. The static load reads that version and returns one of two wrappers: an I/1
 * wrapper filled from ScanInfoStorage preferences, or an I/2 wrapper over the ScanI2Params that
 * I2ScanParamManager loads. Each subclass reports source and duplex as 0/1 integers, and the base
 * class converts those into the I/2 input unit and duplex flag.
 */
package epson.scan.lib;

import android.content.Context;

import com.epson.lib.escani2.EscanI2Lib;
import com.epson.lib.escani2.ScanI2Params;

import epson.scan.i2lib.I2ScanParamManager;

public abstract class ScanCommonParams {

    public static ScanCommonParams load(Context context) {
        int escIVersion = ScanInfoStorage.loadEscIVersion(context);
        // Any version other than 2 takes the I/1 path, including the default of 1 that
        // loadEscIVersion returns when no version was saved.
        if (escIVersion != 2) {
            return I1ParamWrapper.load(context);
        }
        return I2ParamWrapper.load(context);
    }

    public abstract int getScanSourceUnit();

    public EscanI2Lib.InputUnit getI2ScanSourceUnit() {
        return convertInputUnit(getScanSourceUnit());
    }

    public abstract int getTwoSideValue();

    public boolean getI2Duplex() {
        return convertYesNo(getTwoSideValue());
    }

    public static EscanI2Lib.InputUnit convertInputUnit(int sourceValue) {
        // Only 1 maps to ADF; 0 and every other value, such as -1, fall back to the flatbed.
        switch (sourceValue) {
            case 1:
                return EscanI2Lib.InputUnit.ADF;
            default:
                return EscanI2Lib.InputUnit.FLATBED;
        }
    }

    public static boolean convertYesNo(int digit) {
        return (digit == 1);
    }

    public static class I1ParamWrapper extends ScanCommonParams {
        private ScannerInfo mI1ScannerInfo;

        public static I1ParamWrapper load(Context context) {
            I1ParamWrapper wrapper = new I1ParamWrapper();
            ScanInfoStorage instance = ScanInfoStorage.getInstance();
            wrapper.mI1ScannerInfo.setSourceValue(instance.getScanSourceUnit(context));
            wrapper.mI1ScannerInfo.setTwoSidedScanningValue(instance.getTwoSideValue(context));

            return wrapper;
        }

        private I1ParamWrapper() {
            mI1ScannerInfo = ScannerInfo.getInstance();
        }

        @Override
        public int getScanSourceUnit() {
            return mI1ScannerInfo.getSourceValue();
        }

        @Override
        public int getTwoSideValue() {
            return mI1ScannerInfo.getTwoSidedScanningValue();
        }

    }

    public static class I2ParamWrapper extends ScanCommonParams {
        private ScanI2Params mScanI2Params;

        public static I2ParamWrapper load(Context context) {
            I2ParamWrapper wrapper = new I2ParamWrapper();
            // Replaces the default parameters set by the constructor with the stored ones.
            wrapper.mScanI2Params = I2ScanParamManager.loadScanI2Params(context);

            return wrapper;
        }

        private I2ParamWrapper() {
            mScanI2Params = new ScanI2Params();
        }

        @Override
        public int getScanSourceUnit() {
            // Inverse of convertInputUnit: FLATBED gives 0 and every other input unit gives 1, so
            // a round trip through convertInputUnit yields ADF for those units.
            switch (mScanI2Params.inputUnit) {
                case FLATBED:
                    return 0;
                default:
                    return 1;
            }
        }

        @Override
        public int getTwoSideValue() {
            return mScanI2Params.duplex ? 1 : 0;
        }
    }

}
