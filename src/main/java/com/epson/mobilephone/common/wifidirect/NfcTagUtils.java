/*
 * Turns an NFC tag intent into connection details for a printer and decides whether the app must
 * switch printers. parseNECTag takes the first NDEF message and finds the record whose ID is
 * EPSON. By that record's payload prefix, it hands the message to one of two parsers. The
 * fixed-tag parser derives the SSID and passwords from the MAC address. The interface-tag parser
 * reads a binary payload through NfcTagParser. The result is an EpsonNfcConnectInfo parcel, which
 * isNeedChangePrinter compares with the current printer and the saved Wi-Fi networks.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;

import epson.common.helper.ExtrasCompat;
import epson.print.MyPrinter;

import java.util.Arrays;
import java.util.Locale;

public class NfcTagUtils {
    private static final String TAG = "NfcTagUtils";

    private static final String PREFIX_FIXEDTAG = "EPS_V";
	private static final String PREFIX_TAGWITHNTERFACE = "EPS_I";
	private static final String ID_MACADDRESS = "MAC_ADDRESS";
	private static final String ID_CL = "CL";
	private static final String ID_EPSON = "EPSON";
	/**
	 * Flags value that makes enableForegroundDispatch build its intent without adding any flags.
	 */
	public static final int NFC_DISPATCH = 0;
    private static final String MIME_TEXTPLAIN = "text/plain";
	private static final String TYPE_ANDROID_COM_PKG = "android.com:pkg";
    private static final String FIXEDTAG_EPS_V1 = "EPS_V1";
    private static final String FIXEDTAG_EPS_V2 = "EPS_V2";

    //　←---プリンタを切り替える必要があるか否か(ipアドレスでの判断)
	public static boolean isNeedChangePrinter(Context context, String prtId4Printer, EpsonNfcConnectInfo info) {
		// プリンターのIDに対して MAC_ADDRESSが無い場合は必ず切り替える事.
		String connectedMacAddr = MacAddrUtils.getMacAddressFromPrinterId(prtId4Printer);
		// Without a MAC address derived from the stored printer ID there is nothing to compare
		// against, so a switch is always requested.
		if (connectedMacAddr == null) {
			return true;
		}

		//macAddressの一致有無で処理を切り替え(Infra or SimpleAP)
		if(connectedMacAddr.equals(info.macAdress)) {
			//Infra
			//現在のプリンタがInfrastructure接続でIPアドレスが異なる場合のみプリンタ変更フラグをON

			MyPrinter myPrinter = MyPrinter.getCurPrinter(context);
			// A switch is needed only when the current printer has location code 3 and its IP
			// differs from the tag's IPv4 address. A null tag address never equals, so it counts
			// as different.
			if(3 == myPrinter.getLocation() && !myPrinter.getIp().equals(info.ipAddressV4)) {
				return true;
			} else {
				return false;
			}
		} else {
			//SimpleAP
			//現在接続中のSimpleAPのSSIDと同じで、そのネットワーク設定が存在する場合はプリンタ変更しない
			String connectedSSID = WiFiDirectManager.getConnectInfo(context, "printer");
			// A different MAC leads here. The switch is skipped only when the device is already on
			// the tag's SSID and a saved network for it exists, either disabled or normal.
			if(null != connectedSSID && connectedSSID.equals(info.ssid)) {
				if (isExistSimpleApDisabled(context, info.ssid)) {
					return false;
				}
				if (isExistSimpleApNormal(context, info.ssid)) {
					return false;
				}
			}
			return true;
		}
	}

    public static void enableForegroundDispatch(Activity activity, IntentFilter[] pFilters, String[][] pTechLists) {
        enableForegroundDispatch(activity, Intent.FLAG_ACTIVITY_SINGLE_TOP, pFilters, pTechLists);
    }

    /**
     * Unlike the NfcDispatchUtils version, this one neither checks the NFC permission nor catches
     * exceptions, and it logs when the adapter is missing.
     */
    public static void enableForegroundDispatch(Activity activity, int pFlags, IntentFilter[] pFilters, String[][] pTechLists) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            EPLog.i("NULL NFC adapter", "NFC adapter OK.");

            Intent intent;
            if (NFC_DISPATCH == pFlags) {
                intent = new Intent(activity, activity.getClass());
            } else {
                intent = new Intent(activity, activity.getClass())
                        .addFlags(pFlags);
            }

            // Uses request code 0 and the activity's own class, so the pending intent reopens this
            // activity. It must be mutable for the system to add the tag extras.
            PendingIntent pending = PendingIntent.getActivity(activity, 0, intent,
                    PendingIntent.FLAG_MUTABLE);

            adapter.enableForegroundDispatch(activity,
                    pending,
                    pFilters,
                    pTechLists);
        } else {
            EPLog.i("NULL NFC adapter", "Null NFC Adapter.");
        }
    }

    public static void disableForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    public static EpsonNfcConnectInfo parseNECTag(final Context context, Intent intent) {
	    Parcelable[] waitParcelable = ExtrasCompat.getParcelableArrayExtraCompat (intent, NfcAdapter.EXTRA_NDEF_MESSAGES, Parcelable.class);
	    EpsonNfcConnectInfo epsonNfcInfo = null;

	    if (null == waitParcelable) {
	        return null;
        }
	    // Only the first NDEF message is examined; a missing extra has already returned null.
	    NdefMessage waitMessage = (NdefMessage) waitParcelable[0];

	    // Epsonのネ一ミングにより特徴的なタグを読み取る
	    NdefRecord NdefRcEPSON = NfcTagUtils.findNdefMessage(ID_EPSON.getBytes(), waitMessage);

        if (null == NdefRcEPSON) {
            return null;
        }
        String waittag = new String(NdefRcEPSON.getPayload()); //version

	    // The EPSON record's payload is the tag version string. A payload with neither known
	    // prefix leaves the result null.
	    if (waittag.startsWith(PREFIX_FIXEDTAG)) {//固定タグの場合
	        epsonNfcInfo = parseNECTagFixed(waittag, waitMessage);
        } else if (waittag.startsWith(PREFIX_TAGWITHNTERFACE)) { //INFタグの場合
            epsonNfcInfo = parseNECTagWithInterface(waittag, waitMessage);
        }

	    if (null == epsonNfcInfo) {
	        return null;
        }

        // The AAR package name and the vibration are applied only after a successful parse, so a
        // failed scan gives no feedback.
        epsonNfcInfo.aarPackageName = NfcTagUtils.getAARPackageName(waitMessage);

        vibrate(context);

        return epsonNfcInfo;
    }

    /**
     * 固定タグの解析
     */
    public static EpsonNfcConnectInfo parseNECTagFixed(String tagVersion, NdefMessage waitMessage) {
		// MAC_ADDRESSを読み取る
		NdefRecord NdefRcMAC = NfcTagUtils.findNdefMessage(ID_MACADDRESS.getBytes(), waitMessage);
        if (null == NdefRcMAC) {
            return null;
        }
		// The MAC record must be a MIME record of type text/plain; otherwise the tag is rejected.
		if (NdefRecord.TNF_MIME_MEDIA != NdefRcMAC.getTnf() || ! Arrays.equals(MIME_TEXTPLAIN.getBytes(), NdefRcMAC.getType())) {
            return null;
        }

        String macAdress = new String(NdefRcMAC.getPayload());

		// CLを読み取る
		NdefRecord NdefRcCL = NfcTagUtils.findNdefMessage(ID_CL.getBytes(), waitMessage);
		// The CL record is optional. If it is missing, of the wrong type or not a number, the
		// version stays at 0.
		int clVerNo = 0;
		if (null != NdefRcCL) {
    		if (NdefRecord.TNF_MIME_MEDIA == NdefRcCL.getTnf() && Arrays.equals(MIME_TEXTPLAIN.getBytes(), NdefRcCL.getType())) {
    			String waitVersion = new String(NdefRcCL.getPayload());
    			try {
    			    clVerNo = Integer.valueOf(waitVersion).intValue();
    			} catch (NumberFormatException e) {

                }
    		}
        }
        EpsonNfcConnectInfo epsonNfcInfo = new EpsonNfcConnectInfo();
        epsonNfcInfo.tagVersion = tagVersion;
        // Only the stored MAC is upper-cased. The P2P address, SSID and passphrase are derived
        // from the MAC text as read.
        epsonNfcInfo.macAdress = macAdress.toUpperCase(Locale.US);
        epsonNfcInfo.macAdressP2P = MacAddrUtils.getMacAddressP2P(macAdress);
        epsonNfcInfo.ssid = MacAddrUtils.getSSIDFromMacAddress(macAdress);
        // A CL version of 1 or more selects the alternate passphrase character table; 0 uses the
        // default table.
        if (1 <= clVerNo) {
            // cl1以上の場合
            epsonNfcInfo.password = MacAddrUtils.getPassFormMacAddress(macAdress, MacAddrUtils.acCharacterTblPassphraseCL1);
        } else {
            epsonNfcInfo.password = MacAddrUtils.getPassFormMacAddress(macAdress, MacAddrUtils.acCharacterTblPassphrase);
        }
        // Builds the initial password from a fixed MAC string. It uses the alternate table when
        // the MAC lies in the range IsCraigDempsey checks, and the default table for tag version
        // EPS_V1. Otherwise there is no initial password.
        if (IsCraigDempsey(macAdress)) {
            // パスワードから初期パスワードを作成する
            epsonNfcInfo.initialpassword = MacAddrUtils.getPassFormMacAddress("000048D400E6", MacAddrUtils.acCharacterTblPassphraseCL1);
        } else if (tagVersion.equals(FIXEDTAG_EPS_V1)) {
            epsonNfcInfo.initialpassword = MacAddrUtils.getPassFormMacAddress("000048D400E6", MacAddrUtils.acCharacterTblPassphrase);/*仮想初期パスワード*/
        } else {
            // 初期パスワードなし
            epsonNfcInfo.initialpassword = null;
        }
        return epsonNfcInfo;
	}

    /**
     * INFタグの解析（Infrastructureが追加）
     */
    public static EpsonNfcConnectInfo parseNECTagWithInterface(String tagVersion, NdefMessage waitMessage) {
        NdefRecord[] waitRecords = waitMessage.getRecords();
        // The binary payload comes from the second record, so a single-record message, or a
        // payload that is not exactly 290 bytes, yields null.
        if(waitRecords.length > 1) {
            byte[] data = waitRecords[1].getPayload();

            //タグ情報を解析
            NfcTagParser tagParser = new NfcTagParser();
            if(!tagParser.parseTag(data)) {
                return null;
            } else {
                EpsonNfcConnectInfo epsonNfcInfo = new EpsonNfcConnectInfo();
                epsonNfcInfo.tagVersion = tagVersion;
                epsonNfcInfo.macAdress = tagParser.getMacAddress();
                if (epsonNfcInfo.macAdress != null) {
                    epsonNfcInfo.macAdressP2P = MacAddrUtils.getMacAddressP2P(epsonNfcInfo.macAdress);
                }
                epsonNfcInfo.ssid = tagParser.getSSID();
                epsonNfcInfo.password = tagParser.getPassWord();
                epsonNfcInfo.ipAddressV4 = tagParser.getIPAddressV4();
                epsonNfcInfo.ipAddressV4SimpleAP = tagParser.getIPAddressV4SimpleAP();
                epsonNfcInfo.printerStatus = tagParser.getPrinterStatus();
                return epsonNfcInfo;
            }
        } else {
            return null;
        }
    }

    public static NdefRecord findNdefMessage(byte[] type, NdefMessage message) {
        NdefRecord[] record;
        record = message.getRecords();
        for (int i = 0; i < record.length; i++) {

            // Matches on the record ID, not its type, and returns the first match.
            boolean result = Arrays.equals(type, record[i].getId());
            if (result) {
                return record[i];
            }
        }
        return null;
    }

    public static String getAARPackageName(NdefMessage message) {
        NdefRecord[] records = message.getRecords();
        for (NdefRecord record : records) {
            // Looks for an Android Application Record: an external-type record of type
            // android.com:pkg whose payload is a package name. The first one found wins.
            if (NdefRecord.TNF_EXTERNAL_TYPE == record.getTnf()) {
                if (Arrays.equals(TYPE_ANDROID_COM_PKG.getBytes(), record.getType())) {
                    return new String(record.getPayload());
                }
            }
        }

        return null;
    }

    /**
     *  NFCタグとして、Craig　Dempseyモデルの対応がされているか判断します。<br>
     *  <ul>
     *  <li>MACアドレス<br>
     *  = [9CAED3-B68000]-[9CAED3-D31FFF]<br>
     *  MACアドレス:9CAED3****** の範囲で引数のマックアドレスが<br>
     *  存在するかを判断します。
     *  </ul>
     *
     *
     *  @param macAddress MACアドレス 12桁数字
     *  @return CraigDempseyモデル判断
     */
    public static boolean IsCraigDempsey(String macAddress) {
        final long MACADDR_1 = 0xB68000L;
        final long MACADDR_2 = 0xD31FFFL;
        boolean status = false;
        // Accepts only 12-character MACs that start with 9CAED3 (case-sensitive) and whose last
        // three bytes, read as one number, lie in 0xB68000..0xD31FFF inclusive. For example,
        // 9CAED3B68000 gives 0xB68000 and passes, while 9CAED3D32000 gives 0xD32000 and fails.
        if ((null != macAddress)
                && (12 == macAddress.length())) {
            long macAddressL = 0x00L;
            byte[] macByteArray = MacAddrUtils.getMacAdressBytes(macAddress);
            if (macAddress.startsWith("9CAED3")) {
                // Each byte is masked with 0xFF before shifting, so bytes such as 0xB6 count as
                // positive.
                macAddressL = (0xFF & (long)macByteArray[3]) << 16;
                macAddressL = macAddressL + ((0xFF & (long)macByteArray[4]) << 8);
                macAddressL = macAddressL +  (0xFF & (long)macByteArray[5]);
                if (( MACADDR_1 <= macAddressL)
                        && (MACADDR_2>= macAddressL)) {
                    status = true;
                }
            }
        }
        return status;
    }

    /**
     * SimpleAPの無効設定アクセスポイントが存在するか確認
     * @param context
     * @param inpSSID
     * @return true：存在する , false：存在しない
     */
    public static boolean isExistSimpleApDisabled(Context context, String inpSSID) {
        EPLog.d("NfcTagUtils", "isExistSimpleApDisabled()");
        // True when the Wi-Fi helper returns any network ID other than INVALID_NETWORK_ID for this
        // SSID.
        return WiFiUtils.getInstance(context).getExistSimpleApDisabled(inpSSID)!=WifiConfiguration.INVALID_NETWORK_ID;
    }

    /**
     * プリンターのSimpleAPという名前のネットワーク設定が存在するか確認
     * @param context
     * @param inpSSID
     * @return true：存在する , false：存在しない
     */
    public static boolean isExistSimpleApNormal(Context context, String inpSSID) {
        EPLog.d("NfcTagUtils", "isExistSimpleApNormal()");
        return WiFiUtils.getInstance(context).getNetworkId(inpSSID)!=WifiConfiguration.INVALID_NETWORK_ID;
    }

    public static void vibrate(Context context) {
        //---NFCスキャン:バイブレーション(短パルス)
        Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // One 100 ms pulse at the default amplitude, played only when a vibrator service exists
        // and reports hardware.
        VibrationEffect vibrationEffect = VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE);
		if(vibe!=null && vibe.hasVibrator()) {
            vibe.vibrate(vibrationEffect);
        }
    }

    /**
     * Carries the parsed tag fields between components. Fields a parser does not set stay null, or
     * 0 for printerStatus.
     */
    public static class EpsonNfcConnectInfo implements Parcelable {
        public String macAdress;
        public String macAdressP2P;
        public String ssid;
        public String password;
        public String initialpassword;
        public String aarPackageName;

        public String tagVersion;
        public String ipAddressV4;
        public String ipAddressV4SimpleAP;
        public int printerStatus;

        public EpsonNfcConnectInfo() {}

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so adding or reordering
         * a field means changing both together.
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

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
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

        /**
         * True only for tags whose version starts with EPS_I, which are the ones parsed by
         * parseNECTagWithInterface.
         */
        public boolean isTagWithInterface() {
            return tagVersion!=null && tagVersion.startsWith(NfcTagUtils.PREFIX_TAGWITHNTERFACE);
        }

        public boolean hasOwnAAR(Context context) {
            // False when the tag carried no AAR, since equals with a null argument returns false.
            return context.getPackageName().equals(aarPackageName);
        }

        public static final Parcelable.Creator<EpsonNfcConnectInfo> CREATOR = new Parcelable.Creator<EpsonNfcConnectInfo>() {
            @Override
            public EpsonNfcConnectInfo createFromParcel(Parcel in) {
                return new EpsonNfcConnectInfo(in);
            }

            @Override
            public EpsonNfcConnectInfo[] newArray(int size) {
                return new EpsonNfcConnectInfo[size];
            }
        };
    }
}
