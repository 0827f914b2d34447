/*
 * Supplies dependencies for the ink replenishment flow from printer details passed in by the
 * caller, not from the currently selected printer. Its adapter answers serial number, device ID
 * and remote status from the constructor values. Its repository writes to temporary storage, so
 * the results can be kept or dropped later.
 */
package epson.print.inkrpln;

import android.content.Context;

public class PrintSettingDependencyBuilder extends DependencyBuilder {

    private final String mEscprLibPrinterId;
    private final String mPrinterIpAddress;
    private final String mPrinterSerialNumber;
    private final int mPrinterLocation;
    private final String mPrinterModelName;

    public PrintSettingDependencyBuilder(String escprLibPrinterId, String ipAddress, String serialNumber, int location, String printerModelName) {
        super();
        mEscprLibPrinterId = escprLibPrinterId;
        mPrinterIpAddress = ipAddress;
        mPrinterSerialNumber = serialNumber;
        mPrinterLocation = location;
        mPrinterModelName = printerModelName;
    }

    @Override
    public PrinterAdapter createPrinterAdapter() {
        return new PsPrinterAdapter();
    }

    @Override
    public InkRplnRepository createInkRplnRepository() {
        // true selects the temporary preference file, where data stays until savePermanently
        // copies it or deleteTemporaryData clears it.
        return new InkRplnRepository(true);
    }

    /**
     * An inner class, so each adapter reads the final fields of the builder that created it.
     */
    class PsPrinterAdapter extends PrinterAdapter {
        @Override
        public String getSerialNo(Context context) {
            return mPrinterSerialNumber;
        }

        @Override
        public String getNonRemotePrinterDeviceId(Context context) {
            // Returns the model name given to the constructor as the device ID.
            return mPrinterModelName;
        }

        @Override
        public boolean isRemotePrinter(Context context) {
            // location 2: remote printer
            return mPrinterLocation == 2;
        }
    }
}
