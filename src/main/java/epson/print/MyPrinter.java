/*
 * Models one printer selection and keeps the current selection in shared preferences. The
 * constructors build a printer from discovery data, a parcel rebuilds one, and getCurPrinter
 * rebuilds the current one from stored keys. setCurPrinter writes the selection back under the
 * same keys, first keeping the prior one in a static field. Static helpers such as
 * isRemotePrinter, isPrinterRouteOtg and getPrinterDeviceId each reload the current printer from
 * preferences, so they only see what the last setCurPrinter stored. Remote printers look up their
 * access key and user-defined name through EPPrinterManager, keyed by email address.
 */
package epson.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import epson.print.ecclient.EpsonConnectAccess;
import epson.provider.SharedPreferencesProvider;

public class MyPrinter  implements Parcelable {

    public static final int PRINTER_UNKNOWN = 0;
    public static final int PRINTER_LOCAL = 1;
    public static final int PRINTER_REMOTE = 2;
    public static final int PRINTER_IP = 3;

    public static final String PRINTER_USB = "USB";
    /**
     * Filled from preferences when the class loads, then replaced by each setCurPrinter call with
     * the printer that was current just before it.
     */
    private static MyPrinter previousPrinter = MyPrinter.getCurPrinter();

    private String mName = null;
    private String mIp = null;
    private String mPrinterId = null;
    private String mScannerId = null;
    private String mSerialNo = null;
    private String mEmailAddress = null;
    private int mLocation = PRINTER_UNKNOWN;
    private int mLang = 1;
    private String mCommonDeviceName = null;
    private int mPrinterIndex = -1;
    private long mFirmwareUpdateCheckTime = 0;

    /**
     * With no email address the printer is marked PRINTER_LOCAL; the five-argument form marks it
     * PRINTER_REMOTE instead.
     */
    public MyPrinter(String name, String ip, String printerId, String serialNo) {
        this.mName = name;
        this.mIp = ip;
        this.mPrinterId = printerId;
        this.mSerialNo = serialNo;
        this.mLocation = PRINTER_LOCAL;
    }

    public MyPrinter(String name, String ip, String printerId, String serialNo, String emailAddress) {
        this.mName = name;
        this.mIp = ip;
        this.mPrinterId = printerId;
        this.mSerialNo = serialNo;
        this.mEmailAddress = emailAddress;
        this.mLocation = PRINTER_REMOTE;
    }

    public MyPrinter(String name, String ip, String printerId, String serialNo, String emailAddress, int location) {
        this.mName = name;
        this.mIp = ip;
        this.mPrinterId = printerId;
        this.mSerialNo = serialNo;
        this.mEmailAddress = emailAddress;
        this.mLocation = location;
    }

    public String getName() { return mName; }
    public String getIp() { return mIp; }
    public void setIp(String ip) { mIp = ip; }
    public String getPrinterId() { return mPrinterId; }
    public String getSerialNo() { return mSerialNo; }
    public String getEmailAddress() { return mEmailAddress; }
    public int getLocation() { return mLocation; }
    public void setLocation(int location) { mLocation = location; }
    public String getCommonDeviceName() { return mCommonDeviceName; }
    public void setCommonDeviceName(String commonDeviceName) { mCommonDeviceName = commonDeviceName; }
    public int getPrinterIndex() { return mPrinterIndex; }
    public void setPrinterIndex(int index) { mPrinterIndex = index; }

    /**
     * Returns an empty string, not null, when there is no email address or no saved remote record,
     * so callers can pass the result on without a null check.
     */
    public String getRemotePrinterAccessKey(Context context) {
        String accessKey = "";

        if ((mEmailAddress != null) && (mEmailAddress.length() > 0)) {
            EPPrinterManager printerManager = new EPPrinterManager(context);
            EPPrinterInfo gInfo = printerManager.loadRemotePrinterInfo(getEmailAddress());
            if (gInfo != null) {
                accessKey = gInfo.printerAccessKey;
            }
        }
        return accessKey;
    }

    /**
     * Starts from mName and replaces it only when a saved record has a non-empty user-defined
     * name. Remote printers look the record up by email address and IP printers by printer id;
     * local and unknown printers always keep mName.
     */
    public String getUserDefName(Context context) {
        String userDefName, currentPrinterName;
        EPPrinterManager printerManager = new EPPrinterManager(context);
        EPPrinterInfo gInfo;

        currentPrinterName = mName;
        switch(mLocation) {
            case PRINTER_LOCAL:
            case PRINTER_UNKNOWN:
                break;

            case PRINTER_REMOTE:
                if (getEmailAddress() != null && getEmailAddress().length() > 0) {
                    gInfo = printerManager.loadRemotePrinterInfo(getEmailAddress());
                    if (gInfo != null) {
                        userDefName = gInfo.userDefName;
                        if (userDefName != null && userDefName.length() > 0) {
                            currentPrinterName = userDefName;
                        }
                    }
                }
                break;

            case PRINTER_IP:
                if (getPrinterId() != null && getPrinterId().length() > 0) {
                    gInfo = printerManager.loadIpPrinterInfo(getPrinterId());
                    if (gInfo != null) {
                        userDefName = gInfo.userDefName;
                        if (userDefName != null && userDefName.length() > 0) {
                            currentPrinterName = userDefName;
                        }
                    }
                }
                break;

            default:
                break;
        }

        return currentPrinterName;
    }

    public String getScannerId() { return mScannerId; }
    public void setScannerId(String scannerId) { mScannerId = scannerId; }
    public int getLang() { return mLang; }
    public void setLang(int mLang) { this.mLang = mLang; }
    public long getFirmwareUpdateCheckTime() { return mFirmwareUpdateCheckTime; }
    public void setFirmwareUpdateCheckTime(long checkTime) { mFirmwareUpdateCheckTime = checkTime; }

    public static MyPrinter getPreviousPrinter() { return previousPrinter; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mIp);
        dest.writeString(mPrinterId);
        dest.writeString(mSerialNo);
        dest.writeString(mEmailAddress);
        dest.writeInt(mLocation);
        dest.writeString(mScannerId);
        dest.writeInt(mLang);
        dest.writeInt(mPrinterIndex);
        dest.writeLong(mFirmwareUpdateCheckTime);
    }

    public static final Parcelable.Creator<MyPrinter> CREATOR =
            new Parcelable.Creator<MyPrinter>() {
                @Override
                public MyPrinter createFromParcel(Parcel source) {
                    return new MyPrinter(source);
                }

                @Override
                public MyPrinter[] newArray(int size) {
                    return new MyPrinter[size];
                }
            };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; mCommonDeviceName is left at its
     * default here.
     */
    private MyPrinter(Parcel in){
        this.mName = in.readString();
        this.mIp = in.readString();
        this.mPrinterId = in.readString();
        this.mSerialNo = in.readString();
        this.mEmailAddress = in.readString();
        this.mLocation = in.readInt();
        this.mScannerId = in.readString();
        this.mLang = in.readInt();
        this.mPrinterIndex = in.readInt();
        this.mFirmwareUpdateCheckTime = in.readLong();
    }

    private MyPrinter() {
    }

    /**
     * A missing key gives null strings, location 0 (PRINTER_UNKNOWN), language 1 and check time 0,
     * matching the field defaults.
     */
    public static MyPrinter getCurPrinter(Context context) {
        MyPrinter printer = new MyPrinter();
        SharedPreferencesProvider.SharedPreferencesMulti pref = SharedPreferencesProvider.getInstace(context);
        printer.mName = pref.getString("PRINTER_NAME", null);
        printer.mPrinterId = pref.getString("PRINTER_ID", null);
        printer.mIp = pref.getString("PRINTER_IP", null);
        printer.mSerialNo = pref.getString("PRINTER_SERIAL_NO", null);
        printer.mEmailAddress = pref.getString("PRINTER_EMAIL_ADDRESS", null);
        printer.mLocation = pref.getInt("PRINTER_LOCATION", 0);
        printer.mLang  = pref.getInt("LANG", 1);
        printer.mFirmwareUpdateCheckTime = pref.getLong("FIRMWARE_UPDATE_CHECK_TIME", 0);

        return printer;
    }

    public static MyPrinter getCurPrinter() {
    return getCurPrinter(IprintApplication.getInstance());
    }

    public void setCurPrinter() {
        setCurPrinter(IprintApplication.getInstance());
    }

    /**
     * The current printer is read before the new values are written, so previousPrinter holds the
     * old selection. The firmware check time is not stored here; saveCheckTime writes it
     * separately.
     */
    public void setCurPrinter(Context context) {
        //save previous printer
        previousPrinter = getCurPrinter();

        SharedPreferences pref = context.getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PRINTER_NAME", getName());
        editor.putString("PRINTER_IP", getIp());
        editor.putString("PRINTER_ID", getPrinterId());
        editor.putString("PRINTER_SERIAL_NO", getSerialNo());
        editor.putString("PRINTER_EMAIL_ADDRESS", getEmailAddress());
        editor.putInt("PRINTER_LOCATION", getLocation());
        editor.putInt("LANG", getLang());
        // Drops any stored access key so it cannot be used with the newly selected printer.
        editor.remove("PRINTER_ACCESS_KEY");
        editor.apply();
    }

    public static void clearCurPrinter(Context context) {
        SharedPreferences pref = context.getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("PRINTER_NAME");
        editor.remove("PRINTER_IP");
        editor.remove("PRINTER_ID");
        editor.remove("PRINTER_SERIAL_NO");
        editor.remove("PRINTER_EMAIL_ADDRESS");
        editor.remove("PRINTER_LOCATION");
        editor.remove("LANG");
        editor.remove("PRINTER_ACCESS_KEY");
        editor.apply();

    }

    public static int getCurrectLocation(Context context) {
        return  getCurPrinter(context).getLocation();
    }

    public static boolean isRemotePrinter(Context context) {
        if(getCurrectLocation(context) == PRINTER_REMOTE) {
            return true;
        }
        return false;
    }


    /**
     * Returns the stored printer name unless the current printer is remote and epsonConnect is
     * true. In that case it returns the device id fetched for the printer's email address, which
     * may be an empty string.
     */
    public static String getPrinterDeviceId(Context context, boolean epsonConnect) {
        String printerName = null;

        MyPrinter curPrinter = getCurPrinter(context);
        printerName = curPrinter.getName();
        if (curPrinter.getLocation() == MyPrinter.PRINTER_REMOTE && epsonConnect) {
            printerName = getRemotePrinterDeviceIdFromServer(context, curPrinter.getEmailAddress());
        }
        return printerName;
    }

    /**
     * Builds a throwaway printer holding only the email address so it can reuse
     * getRemotePrinterAccessKey. An empty or null address, or a reply without a device id, gives
     * an empty string.
     */
    static String getRemotePrinterDeviceIdFromServer(Context context, String emailAddr) {
        String deviceId = "";
        String accessKey;

        if ((emailAddr != null) &&(emailAddr.length() > 0)) {
            MyPrinter printerSetting = new MyPrinter(null, null, null, null, emailAddr);
            accessKey = printerSetting.getRemotePrinterAccessKey(context);
            EpsonConnectAccess.RemotePrinterInfo rInfo = EpsonConnectAccess.getPrinterInfo(context, emailAddr, accessKey);
            if ((rInfo != null) && (rInfo.mDeviceId != null)) {
                deviceId = rInfo.mDeviceId;
            }
        }
        return deviceId;
    }


    /**
     * A USB-connected printer is stored with the literal IP value "USB", so matching it identifies
     * the OTG route; a null IP gives false.
     */
    public static boolean isPrinterRouteOtg(Context context) {
        String ip = getCurPrinter(context).getIp();
        if (PRINTER_USB.equals(ip)) {
            return true;
        } else {
            return false;
        }
    }

    public void saveCheckTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("FIRMWARE_UPDATE_CHECK_TIME", getFirmwareUpdateCheckTime());
        editor.apply();
    }
}
