/*
 * Default source of printer facts for the ink replenishment flow. Serial number, device ID and
 * remote flag come from MyPrinter, and ready-print status comes from the ESC/P-R library held by
 * MaintainPrinter2. Subclasses such as the one in PrintSettingDependencyBuilder override the
 * MyPrinter-based methods.
 */
package epson.print.inkrpln;

import android.content.Context;

import com.epson.mobilephone.common.escpr.EPS_READYPRINTINFO;
import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;

import epson.print.MyPrinter;

public class PrinterAdapter {

    private static final int ESCPR_LIB_EMA_ACTIVATED = 0x01;
    private static final int ESCPR_LIB_EMA_SUPPORTED = 0x00010000;

    // EMA状態の取得時の、繰り返し回数（0 = リトライ無し）。
    // Retry count for acquiring EMA state (0 = no retry).
    private static final int EMA_RETRY_COUNT = 0;

    public PrinterAdapter() {}

    public String getSerialNo(Context context) {
        // Reads the currently selected printer.
        return MyPrinter.getCurPrinter(context).getSerialNo();
    }

    public String getNonRemotePrinterDeviceId(Context context) {
        return MyPrinter.getPrinterDeviceId(context, false);
    }

    public boolean isRemotePrinter(Context context) {
        return MyPrinter.isRemotePrinter(context);
    }

    public EPS_READYPRINTINFO getReadyPrintInfo() {
        EscprLib escprLib = MaintainPrinter2.getInstance().getMEscpLib();

        EPS_READYPRINTINFO info = new EPS_READYPRINTINFO();
        // The library fills info in place; any non-zero return code yields null, so callers get
        // either a filled object or null.
        int res = escprLib.epsGetReadyPrintStatus(info);
        if (res != 0) {
            return null;
        }
        return info;
    }
}
