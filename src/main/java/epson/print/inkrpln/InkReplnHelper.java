/*
 * Static checks for whether Ready Ink is offered for a printer: the MAC address taken from the
 * printer id must have no current Wi-Fi Direct or Simple AP connection, the phone's region must be
 * a supported country, and the caller must not mark the printer excluded; the subscription check
 * queries the print library directly.
 */
package epson.print.inkrpln;

import com.epson.mobilephone.common.escpr.EPS_READYPRINTINFO;
import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.mobilephone.common.wifidirect.MacAddrUtils;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.print.IprintApplication;

public class InkReplnHelper {

    public static boolean isSimpleApOrP2p(String printerId) {
        String macAddr = MacAddrUtils.getMacAddressFromPrinterId(printerId);
        return WiFiDirectManager.getCurConnectInfo(IprintApplication.getInstance(), macAddr) != null;
    }

    public static boolean isReadyInk1Supported(String printerId, boolean excluded) {
        boolean readyink1Supported = !isSimpleApOrP2p(printerId) &&
                InkReplenishSystem.isInSupportedArea() && !excluded;
        return readyink1Supported;
    }

    public static boolean isSubscription() {
        EPS_READYPRINTINFO readyPrintInfo = new EPS_READYPRINTINFO();
        int funcRet = EscprLib.getInstance().epsGetReadyPrintStatus(readyPrintInfo);
        // Only a zero return counts as a valid read; any other return gives false whatever
        // subscriptionStatus holds.
        return funcRet == 0 && readyPrintInfo.subscriptionStatus != 0;
    }
}
