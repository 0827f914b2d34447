/*
 * Reads a scanner's capabilities for a printer entry, checking a cancel flag between slow library
 * calls so a cancel from another thread makes it return null. It fills the ScannerInfo from
 * getInstance() with the printer's fields and probes by IP. It then queries options through the I1
 * helper or the I2 property taker, chosen by the reported ESC/I version, and wraps the result.
 * Library errors are thrown as EscanLibException.
 */
package epson.scan.lib;

import com.epson.lib.escani2.I2LibScannerInfoAndCapability;
import com.epson.lib.escani2.ScanI2PropertyTaker;

import java.util.List;

import epson.print.MyPrinter;
import epson.scan.activity.ScannerPropertyWrapper;

public class CancelablePropertyTaker {
    private escanLib mEscanLib;
    private volatile boolean mCancelRequested;

    public CancelablePropertyTaker(escanLib escanLib) {
        mEscanLib = escanLib;
    }

    public ScannerPropertyWrapper getScannerProperty(MyPrinter printer) throws EscanLibException {
        ScannerInfo scannerInfo = ScannerInfo.getInstance();
        scannerInfo.setLocation(printer.getLocation());
        String modelName = printer.getName();
        scannerInfo.setModelName(modelName);
        scannerInfo.setScannerId(printer.getScannerId());
        scannerInfo.setIp(printer.getIp());

        String scannerId = scannerInfo.getScannerId();
        // An empty id is passed to the probe as null.
        if(scannerId == null || scannerId.isEmpty()) {
            scannerId = null;
        }

        mEscanLib.resetEscanLib();

        if(mCancelRequested) {
            return null;
        }

        int error = mEscanLib.probeScannerByIp(scannerId, scannerInfo.getIp());
        if(error != 0) {
            throw new EscanLibException(error);
        }

        if(mCancelRequested) {
            return null;
        }

        // When the printer had no id, the id of the first scanner found by the successful probe is
        // stored.
        if(scannerInfo.getScannerId() == null || scannerInfo.getScannerId().length() <= 0) {
            List<ScannerInfo> foundList = mEscanLib.getListFoundScanner();
            scannerInfo.setScannerId(foundList.get(0).getScannerId());
        }

        int iVersion = mEscanLib.getEscIVersion(0);
        if(mCancelRequested) {
            return null;
        }
        ScannerPropertyWrapper cap;
        // Any version other than 2 takes the I1 path. I2 failures carry version 2 and the I2
        // library's own error code.
        if(iVersion != 2) {
            error = ScanSettingHelper.getI1SupportedOptions(mEscanLib, scannerInfo);
            if(error != 0) {
                throw new EscanLibException(error);
            }
            cap = new ScannerPropertyWrapper(scannerInfo);
        } else {
            ScanI2PropertyTaker taker = new ScanI2PropertyTaker();
            I2LibScannerInfoAndCapability info = taker.getScannerInfoAndCapability(printer.getIp());
            if(info == null) {
                throw new EscanLibException(2, taker.getEscanI2LibError());
            }
            cap = new ScannerPropertyWrapper(scannerInfo,info);
        }
        if(mCancelRequested) {
            return null;
        }
        return cap;
    }

    /**
     * The flag is set before the library cancel, so the next checkpoint returns null even if the
     * library call has already completed.
     */
    public void cancel() {
        mCancelRequested = true;
        mEscanLib.escanWrapperCancelFindScanner();
    }

    /**
     * Convenience form. The instance is not exposed, so this call cannot be cancelled.
     */
    public static ScannerPropertyWrapper getScannerProperty(escanLib escanLib, MyPrinter printer) throws EscanLibException {
        CancelablePropertyTaker taker = new CancelablePropertyTaker(escanLib);
        return taker.getScannerProperty(printer);
    }
}
