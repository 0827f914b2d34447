package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.net.Network;

import com.epson.mobilephone.common.wifidirect.connection.SimpleApConnection;
import com.epson.mobilephone.common.wifidirect.connection.SimpleApSessionManager;

import java.util.regex.Pattern;

/**
 * A class that manages WiFi connectivity.<br>
 * SSIDs carry a prefix to indicate the connection type (#S for SimpleAP, #P for WiFiP2P).
 * Remove the prefix before passing an SSID to ActivityConnectSimpleAP.<br>
 * <br>
 * <b>Note</b><br>
 * getSSIDType determines the connection type from the prefix only, without considering the connection status.<br>
 * addSSIDPrefix returns an SSID that already has a prefix as it is.
 */
public class WiFiControl {

    private static final String TAG = "WiFiControl";

    /**
     * Both prefixes end with a space, so "#S" or "#SDIRECT-ab" carry no prefix and are typed NONE.
     * removeSSIDPrefix passes these strings to replaceFirst as regexes, which works because they
     * hold no regex metacharacters.
     */
    private static final String PREFIX_SIMPLEAP = "#S ";
    private static final String PREFIX_WIFIP2P  = "#P ";

    /**SimpleAP prefix */
    public static final String SSID_SIMPLEAP_PREFIX = "DIRECT-";

    /**
     * These are regexes in which "." is any one character. A pattern that starts with "^" but has
     * no "$" (FY14-17, FY18) tests only the start of the SSID.
     */
    public static final String SSID_WIFIDIRECTMODE_FY13 = "^DIRECT-..EPSON..$";      // FY13 WiFiDirectMode "DIRECT-xxEPSONxx"
    public static final String P2P_FY14_17_DEFAULT      = "^EPSON...... ";             // FY14-17 P2P printer "EPSONxxxxxx "
    public static final String SSID_P2P_FY18            = "^DIRECT-..-";               // FY18 P2P printer "DIRECT-xx-"
    public static final String SSID_P2P_FY18_DEFAULT    = "^DIRECT-..-EPSON-";         // FY18 P2P printer "DIRECT-xx-EPSON-"
    /**
     * Exactly six uppercase hex digits must end the SSID: "DIRECT-ab-EPSON-12AB3F" matches,
     * "DIRECT-ab-EPSON-12ab3f" does not.
     */
    public static final String SSID_P2P_FY18_LCD        = "^DIRECT-..-EPSON-[0-9A-F]{6}$";// FY18 P2P printer "DIRECT-xx-EPSON-xxxxxx"

    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00"; // MAC address that cannot be used for matching

    /**
     * Index into the MacAddr string: for "0123456789AB", substring(4) gives "456789AB" and the
     * estimated SSID becomes "DIRECT-456789AB".
     */
    private static final int MACADDR2SSID_OFFSET = 4; // Offset into the MAC address used to build an SSID

    public static WiFiControl instance = null;

    public enum ConnectType {
        /** SimpleAP */
        SimpleAP,
        /** WiFiDirect_P2P */
        WiFiP2P,
        /** don't know */
        NONE
    }

    private Context mAppContext = null;

    /**
     *instance acquisition
     * @param context context
     * @return instance
     */
    public static WiFiControl getInstance(Context context){
        // The first caller's context fixes the instance; contexts passed later are ignored.
        if(instance != null){
            return instance;
        }else{
            instance =  new WiFiControl(context);
            return instance;
        }
    }

    private WiFiControl(Context context){
        // Only the application context is held, so the singleton keeps no Activity alive.
        mAppContext = context.getApplicationContext();
    }

    /**
     * Returns the SSID of the current connection if it belongs to the printer with the given MAC address.
     * WiFiP2P connections are checked first, then SimpleAP connections.
     * <br>
     * The returned SSID has the connection type prefix such as "#S SSID1", which may be removed if necessary.
     *
     * @param connectInfo printer MAC address
     * @return SSID(null is not connected)
     */
    public String  getCurConnectInfo(String connectInfo){
        WiFiUtils wifiUtil = WiFiUtils.getInstance(mAppContext);

        // Null or empty input returns null before any P2P or SimpleAP query.
        if(connectInfo == null || connectInfo.isEmpty()){
            return null;
        }

        String connectSSID;
        String connectMacAddr;

        //first Check the connection of WiFiDirect P2P
        {
            // A P2P match wins over SimpleAP; SimpleAP is checked only when P2P gives no match.
            WifiP2pUtils.ConnectionInfo info =  WifiP2pUtils.getInstance(mAppContext).getConnectionInfo();

            if(info != null){
                //Create the printer address from the P2P-Mac address
                String targetMacAddr = p2pAddr2PtrAddr(info.p2PMacAdder, info.printerName);

                //An excluded MAC address is not reported as connected
                if(MacAddrFilter.getInstance(mAppContext).isExcludedMacAddress(targetMacAddr) && targetMacAddr.equals(connectInfo)){
                    return null;
                }

                // The two conversions flip the top bit of the 5th byte under opposite name rules:
                // as GO it is flipped for "DIRECT-xx-" names, as client for all other names.
                if(info.isGroupOwnerThisDevice){
                    //I am P2P GO. Peer is PTR
                    if(connectInfo.equals(p2pAddr2PtrAddr(info.p2PMacAdder, info.printerName))){
                        return addSSIDPrefix(info.printerName, ConnectType.WiFiP2P);
                    }
                }else {
                    //I'm P2P CL, PTR is GO
                    if (connectInfo.equals(p2pAddr2PtrAddrP2P(info.p2PMacAdder, info.printerName))) {
                        return addSSIDPrefix(info.printerName, ConnectType.WiFiP2P);
                    }
                }
            }
        }

        //last Check by SimpleAP connection SSID
        {
            connectSSID = wifiUtil.getCurSSID();
            connectMacAddr = wifiUtil.getCurP2PMacAdder();

            // With no P2P MAC reported, nothing is returned even when a SimpleAP SSID is current.
            if(connectMacAddr != null) {
                //If MacAddress is "02:00:00:00:00:00", it can not be compared. Use the SSID instead
                if(!DEFAULT_MAC_ADDRESS.equals(connectMacAddr)) {
                    connectMacAddr = MacAddrUtils.p2pAddr2MacAddrStr(connectMacAddr);//Convert the P2P MAC address to the printer MAC address
                    if(connectInfo.equals(connectMacAddr)){
                        return addSSIDPrefix(connectSSID, ConnectType.SimpleAP);
                    }
                }else {
                    //check the SSID of SimpleAP
                    if (isSimpleAP(connectSSID)) {
                        // This branch does not compare connectInfo; any current "DIRECT-" SSID is
                        // returned.
                        return addSSIDPrefix(connectSSID, ConnectType.SimpleAP);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks whether a connection to the target is needed.
     * For SimpleAP the current SSID is compared, for P2P the connected printer name is compared.
     * @param target SSID with connection type prefix such as "#P SSID1"
     * @return true is connection required (no match). false is unnecessary
     */
    public boolean isNeedConnect(String target){

        // A null or empty target means no connection is requested.
        if(target == null || target.isEmpty()){
            return false;
        }

        // Stays true for a target with no prefix, since NONE reaches neither comparison.
        boolean needConnect = true;

        //Determine Prefix
        String connectSSID;
        String ssid = removeSSIDPrefix(target);

        switch(getSSIDType(target)){
            case SimpleAP:
                //Get the current SSID
                WiFiUtils wifiUtils = WiFiUtils.getInstance(mAppContext);
                connectSSID = wifiUtils.getCurSSID();

                //Compare connected SSID with target
                if(ssid.equals(connectSSID)){
                    needConnect = false;
                    EPLog.w(TAG, "Already connected : SimpleAP");
                    // nw stays null when there is no SimpleAP session, and is passed on as it is.
                    SimpleApConnection conn = SimpleApSessionManager.getInstance().getConnection();
                    Network nw = null;
                    if(conn != null){
                        nw = conn.getNetwork();
                    }
                    //Give the SimpleAP network priority
                    ManageDefaultNetwork.getInstance(mAppContext).setDefaultNetworkSimpleAp(nw);
                }

                break;
            case WiFiP2P:
                //Get the name of the connected P2P printer
                WifiP2pUtils wifiP2pUtils = WifiP2pUtils.getInstance(mAppContext);
                WifiP2pUtils.ConnectionInfo info = wifiP2pUtils.getConnectionInfo();

                if(info != null){
                    // P2P compares the printer name, not an SSID.
                    connectSSID = info.printerName;

                    if(ssid.equals(connectSSID)){
                        needConnect = false;
                        EPLog.w(TAG, "Already connected : P2P");
                        //Reset the default network
                        ManageDefaultNetwork.getInstance(mAppContext).resetDefaultNetwork();
                    }
                }

                break;
            default:
                EPLog.w(TAG, "Unknown Type");
                break;

        }

        return needConnect;
    }

    /**
     * Get the name of the printer network taken from SSID
     * An FY13 WiFiDirectMode SSID is returned as it is.
     * For an FY14-17 P2P SSID the "EPSONxxxxxx " part is removed.
     * For an FY18 P2P SSID "DIRECT-xx-EPSON-" is removed unless it is followed by exactly six hex digits.
     *
     * @param target Incoming SSID
     *@return Printer name
     */
    public static String getPrinterNetworkName(String target) {
        // The prefix must go first, because every pattern below is anchored at "^". target must
        // not be null, or Pattern.matches throws.
        String connectSSID = removeSSIDPrefix(target);

        // Checked first so an FY13 name such as "DIRECT-abEPSONcd" is never trimmed.
        if (isSimpleAPFY13WiFiDirect(connectSSID)) {
            return connectSSID;
        } else if (Pattern.matches(P2P_FY14_17_DEFAULT + ".*", connectSSID)) {
            // "EPSON123456 Office" gives "Office"; the part before the space must be "EPSON" plus
            // exactly six characters.
            return connectSSID.replaceFirst(P2P_FY14_17_DEFAULT, "");

        } else if (Pattern.matches(SSID_P2P_FY18_DEFAULT + ".*", connectSSID)
                && !Pattern.matches(SSID_P2P_FY18_LCD, connectSSID)) {
            // "DIRECT-ab-EPSON-Office" gives "Office"; "DIRECT-ab-EPSON-12AB3F" is kept whole by
            // the LCD check.
            return connectSSID.replaceFirst(SSID_P2P_FY18_DEFAULT, "");

        }else {
            return connectSSID;
        }
    }

    /**
     * Generate a SSID to prepare for communication
     * For an FY14-17 P2P SSID, the SSID is built from "DIRECT-" and the MAC address.
     *
     * @param ssid connection SSID
     * @param MacAddr Target MacAddr
     *@return SSID (without prefix, unless the type is unknown)
     */
    public String getEstimateSSID(String ssid, String MacAddr){
        String SSID = "";

        switch (getSSIDType(ssid)){
            case SimpleAP:  //SimpleAP
                SSID =  removeSSIDPrefix(ssid);
                break;
            case WiFiP2P:   //WiFiP2P
                SSID =  removeSSIDPrefix(ssid);

                // Other P2P names are returned without prefix and MacAddr is not read. In this
                // branch MacAddr must be non-null with at least 4 characters, or substring throws.
                if(Pattern.matches(P2P_FY14_17_DEFAULT + ".*", SSID)){
                    //FY14-17 P2P: build "DIRECT-" + part of the MAC address
                    SSID = SSID_SIMPLEAP_PREFIX +   MacAddr.substring(MACADDR2SSID_OFFSET);
                }
                break;
            case NONE:
                // Unprefixed input, null included, comes back unchanged.
                SSID = ssid;
                break;
        }

        return SSID;
    }


    /**
     * Check if it is a SimpleAP connection
     * @param ssid incoming SSID(with or without prefix)
     * @return true(SimpleAP) / false
     */
    public static boolean isSimpleAP(String ssid){
        boolean bSimpleAP = false;
        if(ssid != null) {
            ssid = removeSSIDPrefix(ssid);

            // The type prefix is ignored, so "#P DIRECT-ab-EPSON-x" and FY18 P2P names also count
            // as SimpleAP.
            if (ssid.startsWith(SSID_SIMPLEAP_PREFIX)) {
                bSimpleAP = true;
            }
        }
        return bSimpleAP;
    }

    /**
     *Check if it is a FY13 model SimpleAP / MobileDirect connection.
     * FY13 SimpleAP / MobileDirect uses the SSID naming rule "DIRECT-xxEPSONxx".
     * @param ssid incoming SSID(with or without prefix)
     * @return true(FY13SimpleAP/MobileDirect) / false
     */
    public static boolean isSimpleAPFY13WiFiDirect(String ssid){
        boolean bWifiDirect = false;

        if(ssid != null) {
            ssid = removeSSIDPrefix(ssid);

            // String.matches needs a whole-string match; the FY13 form is 16 characters:
            // "DIRECT-", 2 characters, "EPSON", 2 characters.
            if (ssid.matches(SSID_WIFIDIRECTMODE_FY13)) {
                bWifiDirect = true;
            }
        }
        return bWifiDirect;
    }

    /**
     *Returns the connection type determined only from the prefix.
     * If there is no prefix, return ConnectType.NONE.<br>
     *
     * @param ssid SSID to check
     * @return P2P / S / NONE
     */
    public static ConnectType getSSIDType(String ssid){
        ConnectType connectType = ConnectType.NONE;

        // The comparison is case sensitive; "#s x" is NONE.
        if(ssid == null || ssid.isEmpty()){
            connectType = ConnectType.NONE;
        }else if(ssid.startsWith(PREFIX_SIMPLEAP)){
            //connect to SimpleAP
            connectType = ConnectType.SimpleAP;
        }else if(ssid.startsWith(PREFIX_WIFIP2P)){
            //Connect as P2P
            connectType = ConnectType.WiFiP2P;
        }

        return connectType;
    }

    /**
     *If the SSID has a prefix, it is returned as it is, otherwise the SimpleAP prefix is added.
     *@param ssid SSID
     *@return SSID
     */
    public static String rebuildSSID(String ssid){
        if(hasSSIDPrefix(ssid)){
            return ssid;
        }else{
            return addSSIDPrefix(ssid, ConnectType.SimpleAP);
        }
    }

    /**
     * Add SSID prefix
     * If there is a prefix, return the SSID as it is
     */
    public static String addSSIDPrefix(String ssid, ConnectType connectType) {
        // An existing prefix is kept even when it names the other type: ("#S x", WiFiP2P) gives
        // "#S x". NONE adds nothing.
        if (hasSSIDPrefix(ssid)) {
            return ssid;
        }
        switch (connectType) {
            case SimpleAP:
                return PREFIX_SIMPLEAP + ssid;
            case WiFiP2P:
                return PREFIX_WIFIP2P + ssid;
            default:
                EPLog.w(TAG, "Unknown Type");
                break;
        }
        return ssid;
    }

    public static String removeSSIDPrefix(String ssid){
        if(ssid == null){
            return null;
        }
        // Only one prefix is removed: "#S #P x" gives "#P x".
        if (ssid.startsWith(PREFIX_SIMPLEAP)) {
            return ssid.replaceFirst(PREFIX_SIMPLEAP, "");
        } else if (ssid.startsWith(PREFIX_WIFIP2P)) {
            return ssid.replaceFirst(PREFIX_WIFIP2P, "");
        }
        return ssid;
    }

    public static boolean hasSSIDPrefix(String ssid){
        if(ssid == null){
            return false;
        }
        // True exactly when the string starts with "#S " or "#P ".
        return !ssid.equals(removeSSIDPrefix(ssid));
    }

    /**
     * Converts a P2P address to the printer address when the printer is P2P GO.
     * If the printer name is not a "DIRECT-xx-" name, the top bit of the 5th byte is inverted.
     */
    public static String p2pAddr2PtrAddrP2P(String srcP2PAddr, String printerName){

        byte[] macAdr = MacAddrUtils.getMacAdressBytes(srcP2PAddr);

        // With a null name the address is only reformatted and no bit is flipped; p2pAddr2PtrAddr
        // flips in this case.
        if(printerName == null){
            return MacAddrUtils.getMacAdressStr(macAdr);
        }

        if(hasSSIDPrefix(printerName)){
            printerName =  WiFiControl.removeSSIDPrefix(printerName);
        }

        if(printerName.matches("^DIRECT-..-.*")){
            return MacAddrUtils.getMacAdressStr(macAdr);

        }else {
            // The byte is widened to int, XORed, then narrowed back, so only the low 8 bits of
            // 0xFFFFFF80 apply and bit 7 flips: 0x12 becomes 0x92, 0x9A becomes 0x1A.
            macAdr[4] ^= 0xFFFFFF80; //Invert the top bit of the 5th byte
            return MacAddrUtils.getMacAdressStr(macAdr);
        }
    }

    /**
     * Converts a P2P address to the printer address when this device is P2P GO.
     * The local bit is cleared. If the printer name is null or a "DIRECT-xx-" name,
     * the top bit of the 5th byte is also inverted.
     */
    public static String p2pAddr2PtrAddr(String srcP2PAddr, String printerName){

        byte[] macAdr = MacAddrUtils.getMacAdressBytes(srcP2PAddr);

        //Clear the local bit
        byte msBit = macAdr[0];

        // The local bit is bit 1 of the first byte: 0xDA becomes 0xD8, and a byte without it is
        // unchanged. The AND on the next line gives the same result again.
        msBit &=  ~0x02;
        macAdr[0] =(byte)(macAdr[0] & msBit);

        if(printerName == null){
            macAdr[4] ^= 0xFFFFFF80; //Invert the top bit of the 5th byte
            return MacAddrUtils.getMacAdressStr(macAdr);
        }

        if(hasSSIDPrefix(printerName)){
            printerName =  WiFiControl.removeSSIDPrefix(printerName);
        }

        // Bytes DA 11 22 33 44 55 with a "DIRECT-ab-..." name give D8 11 22 33 C4 55.
        if(printerName.matches("^DIRECT-..-.*")){
            macAdr[4] ^= 0xFFFFFF80; //Invert the top bit of the 5th byte
            return MacAddrUtils.getMacAdressStr(macAdr);

        }else {
            return MacAddrUtils.getMacAdressStr(macAdr);
        }
    }

    /**
     * Returns the printer address for the given address.
     * An address without the local bit is returned as it is.
     */
    public static String p2pPtrAddr2PtrAddr(String srcPtrAddr){
        String ptrAddr;
        byte[] macAdr = MacAddrUtils.getMacAdressBytes(srcPtrAddr);

        //Local bit not set: already the printer address
        if((macAdr[0] & (byte)0x02) == (byte)0x00){
            ptrAddr =  MacAddrUtils.getMacAdressStr(macAdr);

        }else{
            //Clear the local bit
            macAdr[0] =  (byte)(macAdr[0] & (byte)(macAdr[0] & ~0x02));

            macAdr[4] ^= 0xFFFFFF80; //Invert the top bit of the 5th byte
            ptrAddr =  MacAddrUtils.getMacAdressStr(macAdr);
        }
        return ptrAddr;
    }

}
