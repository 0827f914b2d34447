/*
 * Turns an NFC tag delivered to an activity into connection details for a printer or scanner, and
 * decides whether the device currently chosen must be replaced. parseNECTag takes the first NDEF
 * message from the intent and finds the record whose ID is the bytes of EPSON. By that record's
 * payload prefix it hands the message to parseNECTagFixed (EPS_V tags, MAC address in a text/plain
 * record) or to parseNECTagWithInterface (EPS_I tags, decoded by NfcTagParser). It then adds the
 * AAR package name and vibrates. The resulting EpsonNfcConnectInfo feeds isNeedChangePrinter and
 * isNeedChangeScanner, and it can be passed between components as a Parcelable. Android requires
 * the dispatch set by enableForegroundDispatch to be turned off with disableForegroundDispatch
 * before the activity pauses.
 */
package com.epson.iprint.wifidirect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;

import epson.print.MyPrinter;

import java.util.Arrays;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class NfcTagUtils {

    /**
     * Notice at Touched NFC
     */
    public static final int VIBE_TIME = 100;

    /**
     * NFC's informations to control Printer
     */
    private static final String MIME_TEXTPLAIN = "text/plain";
    /**
     * Type of an Android Application Record; getAARPackageName looks for external-type records
     * with exactly these bytes.
     */
    private static final String TYPE_ANDROID_COM_PKG = "android.com:pkg";
    /**
     * ID_EPSON, ID_MACADDRESS and ID_CL are matched against record IDs, not record types, byte for
     * byte by findNdefMessage.
     */
    private static final String ID_EPSON = "EPSON";
    private static final String ID_MACADDRESS = "MAC_ADDRESS";
    private static final String ID_CL = "CL";
    /**
     * Payload prefixes of the EPSON record choose the parser: EPS_V for fixed tags, EPS_I for tags
     * with an interface.
     */
    private static final String PREFIX_FIXEDTAG = "EPS_V";
    /**
     * Compared exactly in parseNECTagFixed to pick the V1 initial password when the MAC range
     * check fails.
     */
    private static final String FIXEDTAG_EPS_V1 = "EPS_V1";
    private static final String FIXEDTAG_EPS_V2 = "EPS_V2";
    private static final String PREFIX_TAGWITHNTERFACE = "EPS_I";


    /**
     * NECのタグのデータから取得した接続用情報
     */
    public static class EpsonNfcConnectInfo implements Parcelable {

        public EpsonNfcConnectInfo() {
        }

        /**
         * Uppercased MAC from a fixed tag, or whatever NfcTagParser returns for an EPS_I tag;
         * compared with the MAC held in a printer or scanner ID.
         */
        public String macAdress;
        /**
         * Derived from macAdress by MacAddrUtils.getMacAddressP2P; stays null for an EPS_I tag
         * that carries no MAC.
         */
        public String macAdressP2P;
        public String ssid;
        public String password;

        /**
         * Set only for fixed tags, and only when the MAC falls in the checked range or the tag is
         * EPS_V1; otherwise null.
         */
        public String initialpassword;

        /**
         * Filled by parseNECTag after the tag-specific parser returns; null when the message has
         * no Android Application Record.
         */
        public String aarPackageName;

        /**
         * Full payload of the EPSON record, for example EPS_V1 or a string starting with EPS_I.
         */
        public String tagVersion;

        /**
         * The IP fields and printerStatus are filled only for EPS_I tags; fixed tags leave them
         * null and 0.
         */
        public String ipAddressV4;
        public String ipAddressV4SimpleAP;
        public int printerStatus;

        /**
         * EPS_Iのタグか判断する
         * @return
         */
        public boolean isTagWithInterface() {
            // A null tagVersion counts as not being an EPS_I tag.
            if (tagVersion != null && tagVersion.startsWith(PREFIX_TAGWITHNTERFACE)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * 自身のAARか判断する。
         *
         * @return
         */
        public boolean hasOwnAAR(Context context) {
            // A null aarPackageName gives false.
            return context.getPackageName().equals(aarPackageName);
        }

        //// for Parcelable
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here must match the Parcel constructor exactly; any new field has to be
            // written and read at the same position in both.
            dest.writeString(macAdress);
            dest.writeString(macAdressP2P);
            dest.writeString(ssid);
            dest.writeString(password);
            dest.writeString(initialpassword);
            dest.writeString(aarPackageName);
            dest.writeString(tagVersion);

            dest.writeString(ipAddressV4);
            dest.writeString(ipAddressV4SimpleAP);
            dest.writeInt(printerStatus);
        }

        public static final Parcelable.Creator<EpsonNfcConnectInfo> CREATOR
                = new Parcelable.Creator<EpsonNfcConnectInfo>() {
            public EpsonNfcConnectInfo createFromParcel(Parcel in) {
                return new EpsonNfcConnectInfo(in);
            }

            public EpsonNfcConnectInfo[] newArray(int size) {
                return new EpsonNfcConnectInfo[size];
            }
        };

        /**
         * Reads the fields back in the order writeToParcel wrote them; reached only through
         * CREATOR.
         */
        private EpsonNfcConnectInfo(Parcel in) {
            macAdress = in.readString();
            macAdressP2P = in.readString();
            ssid = in.readString();
            password = in.readString();
            initialpassword = in.readString();
            aarPackageName = in.readString();
            tagVersion = in.readString();

            ipAddressV4 = in.readString();
            ipAddressV4SimpleAP = in.readString();
            printerStatus = in.readInt();
        }
    }

    /**
     * 特定機種のMACアドレス範囲かどうか確認
     * @param MacAddress
     * @return
     */
    public static boolean IsCraigDempsey(String MacAddress) {

        // Only a 12-character MAC string is converted to bytes; null or any other length returns
        // false.
        if (MacAddress == null || MacAddress.length() != 12) {
            return false;
        }

        byte[] addressByte = MacAddrUtils.getMacAdressBytes(MacAddress);

        if (MacAddress.startsWith("9CAED3")){
            // Rebuilds the last three bytes as one 24-bit number; the 0xFF masks keep bytes above
            // 0x7F from turning negative. For 9CAED3C00001, bytes 3..5 are C0, 00, 01, which gives
            // 0xC00001; that lies inside 0xB68000..0xD31FFF, so the result is true.
            long addressNum =
                    ( (addressByte[4] & 0x000000FF) << 8) + ( (addressByte[5] & 0x000000FF)) + ( (addressByte[3] & 0x000000FF) << 16);

            if (0xB68000 <= addressNum && 0xD31FFF >= addressNum) {
                return true;
            }
        }
        return false;
    }

    /**
     * プリンターの変更が必要か判定する
     * @param context
     * @param printerId
     * @param connectInfo MacAddress と MacAddress P2P の両方を持つ
     * @return
     */
    public static boolean isNeedChangePrinter(Context context, String printerId, EpsonNfcConnectInfo connectInfo){
        // Defaults to true: a printer ID with no MAC, or with a MAC that matches neither tag
        // address, means the printer must change.
        boolean ret = true;

        String macAdress = MacAddrUtils.getMacAddressFromPrinterId(printerId);
        if (macAdress != null) {
            if (macAdress.equals(connectInfo.macAdress)) {
                MyPrinter curPrinter = MyPrinter.getCurPrinter(context);
                // For location 3 a MAC match is not enough: the stored IP must also equal
                // ipAddressV4, which only EPS_I tags set. Any other location keeps the printer on
                // the MAC match alone.
                if (3 == curPrinter.getLocation() ) {
                    if (curPrinter.getIp().equals(connectInfo.ipAddressV4)) {
                        // Not need Change
                        ret = false;
                    }
                } else {
                    // Not need change
                    ret = false;
                }

            } else if (macAdress.equals(connectInfo.macAdressP2P)) {
                // Wi-Fi Direct
                String ssid = MacAddrUtils.getSSIDFromMacAddress(connectInfo.macAdress);
                // When the ID holds the P2P MAC, the printer is kept only if a Simple AP profile
                // exists for the SSID derived from the tag's MAC, either disabled or normal; with
                // neither, ret stays true.
                if (WiFiDirectManager.isExistSimpleApDisabled(context,ssid)) {
                    // Not Connect Printer Case
                    ret = false;
                } else if (WiFiDirectManager.isExistSimpleApNormal(context, ssid)) {
                    // Connect Printer Case
                    ret = false;
                }
            }
        }
        return ret;
    }


    /**
     * スキャナーの変更が必要か判定する
     * @param context
     * @param scannerId
     * @param connectInfo MacAddress と MacAddress P2P の両方を持つ
     * @return
     */
    public static boolean isNeedChangeScanner(Context context, String scannerId , EpsonNfcConnectInfo connectInfo) {
        // Same decision as isNeedChangePrinter, except that a MAC match keeps the scanner with no
        // IP check.
        boolean ret = true;

        String macAdress = MacAddrUtils.getMacAddressFromScannerId(scannerId);
        if (macAdress != null) {
            if (macAdress.equals(connectInfo.macAdress)) {
                // Not need Change
                ret = false;
            } else if (macAdress.equals(connectInfo.macAdressP2P)) {
                // Wi-Fi Direct
                String ssid = MacAddrUtils.getSSIDFromMacAddress(connectInfo.macAdress);
                if (WiFiDirectManager.isExistSimpleApDisabled(context, ssid)) {
                    // Not Connect Printer Case
                    ret = false;
                } else if (WiFiDirectManager.isExistSimpleApNormal(context, ssid)) {
                    // Connect Printer Case
                    ret = false;
                }
            }
        }
        return ret;
    }



    /**
     * Foreground Mode 有効化
     */
    @SuppressLint("NewApi")
    public static void enableForegroundDispatch(Activity activity, IntentFilter[] intentFilter,  String[][] filter) {
        // Below Ice Cream Sandwich this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            // A SINGLE_TOP intent for the same activity class sends the tag to the running
            // instance through onNewIntent instead of stacking a new one.
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);

            //アプリの前景に表示させている時にNFCタグを受け取ったら自分に飛ばす設定をする
            adapter.enableForegroundDispatch(activity, pendingIntent, intentFilter, filter);
        }
    }


    /**
     * Foreground Mode 無効化
     */
    @SuppressLint("NewApi")
    public static void disableForegroundDispatch(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }




    /**
     * NECのタグをパースする
     * @param intent
     * @return
     */
    @SuppressLint("NewApi")
    public static  EpsonNfcConnectInfo parseNECTag(Context context, Intent intent) {

        EpsonNfcConnectInfo ret = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ret;
        }

        // Only the first NDEF message in the extra is used; a null extra ends parsing.
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (null == raw) {
            return null;
        }

        NdefMessage msg = (NdefMessage) raw[0];

        // A message without a record whose ID is EPSON is not handled.
        NdefRecord record = findNdefMessage(ID_EPSON.getBytes(), msg);
        if (null == record) {
            return null;
        }

        // The payload is decoded with the platform default charset before its prefix is tested.
        String tagversion = new String(record.getPayload());

        // EPS_V is tested before EPS_I; any other prefix, or a failed sub-parse, returns null.
        if (tagversion.startsWith(PREFIX_FIXEDTAG)) {
            ret = parseNECTagFixed(tagversion, msg);

        } else if (tagversion.startsWith(PREFIX_TAGWITHNTERFACE)) {
            ret = parseNECTagWithInterface(tagversion ,msg);

        } else {
            return null;
        }

        if (null == ret) {
            return null;
        }

        // AARのパッケージ名を取得
        ret.aarPackageName = getAARPackageName(msg);

        // バイブレーション通知
        Vibrator vib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration happens only after a successful parse, so tags that are not recognised give no
        // feedback.
        if (vib.hasVibrator()) {
            vib.vibrate(VIBE_TIME);
        }

        return ret;
    }


    /**
     * NFCの記載情報から接続情報を取得する
     * EPS_V1/V2
     * @param msg
     * @return
     */
    @SuppressLint("NewApi")
    public static EpsonNfcConnectInfo parseNECTagFixed(String tagversion, NdefMessage msg) {

        EpsonNfcConnectInfo  ret = null;

        // The CL version stays 0 when the CL record is absent, is not text/plain, or is not a
        // number.
        int nCLVer = 0;

        // Fixed MAC string used only as input for deriving initial passwords.
        final String MAC_ADDRESS_CRAIGDEMPSEY = "000048D400E6";

        NdefRecord macAddressRecord = NfcTagUtils.findNdefMessage(ID_MACADDRESS.getBytes(), msg);

        if (null == macAddressRecord) {
            return null;
        }

        // The MAC record must be a MIME text/plain record; otherwise the whole tag is rejected.
        if (NdefRecord.TNF_MIME_MEDIA != macAddressRecord.getTnf() || !Arrays.equals(MIME_TEXTPLAIN.getBytes(), macAddressRecord.getType())) {
            return null;
        }

        String macAdddress = new String(macAddressRecord.getPayload());

        NdefRecord CLRecord = NfcTagUtils.findNdefMessage(ID_CL.getBytes(), msg);
        if (null != CLRecord  && NdefRecord.TNF_MIME_MEDIA == CLRecord.getTnf() && Arrays.equals(MIME_TEXTPLAIN.getBytes(), CLRecord.getType())) {
            String  CLVer = new String(CLRecord.getPayload());
            try {
                // A payload of "1" gives 1 and selects the CL1 table below; "abc" falls back to 0.
                nCLVer = Integer.valueOf(CLVer);
            } catch (NumberFormatException e) {
                nCLVer = 0;
            }
        }

        ret = new EpsonNfcConnectInfo();

        ret.tagVersion = tagversion;

        // Only macAdress is uppercased; the P2P MAC, SSID and passwords are derived from the
        // payload as it was read.
        ret.macAdress = macAdddress.toUpperCase(Locale.US);
        ret.macAdressP2P = MacAddrUtils.getMacAddressP2P(macAdddress);
        ret.ssid = MacAddrUtils.getSSIDFromMacAddress(macAdddress);

        // Negative CL values also fall through to the normal table.
        if (1 <= nCLVer) {
            // タグの中のCLバージョンが1以上ならは、CL1のパスワードを利用
            ret.password = MacAddrUtils.getPassFormMacAddress(macAdddress, MacAddrUtils.acCharacterTblPassphraseCL1);
        } else {
            // CLバージョンが0の場合は通常のパスワードを利用
            ret.password = MacAddrUtils.getPassFormMacAddress(macAdddress, MacAddrUtils.acCharacterTblPassphrase);
        }

        // 初期パスワード
        if (IsCraigDempsey(macAdddress))
        {
            // NCL1初期パス
            ret.initialpassword = MacAddrUtils.getPassFormMacAddress(MAC_ADDRESS_CRAIGDEMPSEY, MacAddrUtils.acCharacterTblPassphraseCL1);
        }
        else if (tagversion.equals(FIXEDTAG_EPS_V1))
        {
            // V1初期パス
            ret.initialpassword = MacAddrUtils.getPassFormMacAddress(MAC_ADDRESS_CRAIGDEMPSEY, MacAddrUtils.acCharacterTblPassphrase);
        }
        else
        {
            // なければnullのまま
            ret.initialpassword = null;
        }
        return ret;
    }


    /**
     * NFCの記載情報から接続情報を取得する
     * EPS_I
     * @param msg
     * @return
     */
    @SuppressLint("NewApi")
    public static  EpsonNfcConnectInfo parseNECTagWithInterface(String version, NdefMessage msg) {

        EpsonNfcConnectInfo ret = null;

        NdefRecord[] records = msg.getRecords();

        // At least two records are needed, because the interface data is read from the second one.
        if (records.length <= 1) {
            return null;
        }

        // Magic number 2個目の配列
        byte[] nfcdata = records[1].getPayload();

        NfcTagParser  parser = new NfcTagParser();

        // If NfcTagParser rejects the payload, null is returned and parseNECTag drops the tag.
        if (parser.parseTag(nfcdata)) {

            ret = new EpsonNfcConnectInfo();

            ret.tagVersion = version;
            ret.macAdress  = parser.getMacAddress();

            // A tag with no MAC leaves macAdressP2P null.
            if (ret.macAdress != null) {
                ret.macAdressP2P = MacAddrUtils.getMacAddressP2P(ret.macAdress);
            }
            ret.ssid = parser.getSSID();
            ret.password = parser.getPassWord();

            ret.ipAddressV4 = parser.getIPAddressV4();
            ret.ipAddressV4SimpleAP = parser.getIPAddressV4SimpleAP();
            ret.printerStatus = parser.getPrinterStatus();
        }

        return ret;
    }


    /**
     * タグから対応する情報を検索する
     * @param key
     * @param ndefMessage
     * @return
     */
    @SuppressLint("NewApi")
    public static NdefRecord findNdefMessage(byte[] key, NdefMessage ndefMessage) {
        NdefRecord[] records = ndefMessage.getRecords();

        // The first record whose ID matches wins, so later duplicates are ignored; returns null
        // when none match.
        for (NdefRecord ndefRecord : records) {
            byte[] id = ndefRecord.getId();
            if (Arrays.equals(key, id)) {
                return ndefRecord;
            }
        }
        return null;
    }

    /**
     * NFCタグからAndroidAplicationRecordのパッケージ名を取得する
     * @param ndefMessage
     * @return
     */
    @SuppressLint("NewApi")
    public static String getAARPackageName(NdefMessage ndefMessage) {
        NdefRecord[] records = ndefMessage.getRecords();

        for (NdefRecord ndefRecord : records) {
            // Returns the payload of the first external-type record typed android.com:pkg as the
            // package name, or null when there is none.
            if (NdefRecord.TNF_EXTERNAL_TYPE == ndefRecord.getTnf() && Arrays.equals(TYPE_ANDROID_COM_PKG.getBytes(), ndefRecord.getType())) {
                return new String(ndefRecord.getPayload());
            }
        }
        return null;
    }
}
