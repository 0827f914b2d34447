/*
 * Writes a 408-byte log header into a caller-supplied array starting at offset, in one of two
 * layouts. Both public entry points call writeHeaderDataCommon, which fills bytes 0 to 365 and
 * shares the printer and device fields. Each entry point then fills the tail itself. The format
 * number passed down only picks how the default-printer name becomes the id string. The static
 * string helpers turn raw names and version text into the forms those fields hold.
 */
package com.epson.iprint.prtlogger2;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collect log header data from class and write it to binary data.
 */
public class LogHeaderMaker {
    /**
     * Any format value other than FORMAT_V0_0_1 takes the newer printer-id rule in
     * writeHeaderDataCommon.
     */
    static final int FORMAT_V0_0_1 = 1;
    static final int FORMAT_V2_0_0 = 2;
    /**
     * ログヘッダーのバイナリーデータを作成する(LogVer.0.0.1)
     *
     */
    public void makeHeaderV0_0_1(byte[] bin, int offset,
                                 PrintSystemInfo print_system_info,
                                 DeviceInfo device_info) {

        // The version triple is fixed at {0,0,1}. With no language field in this layout, the whole
        // tail from 366 to 407 is zeroed.
        writeHeaderDataCommon(bin, offset, print_system_info, device_info,
                new int[]{0, 0, 1}, FORMAT_V0_0_1);

        // Data of other areas are unknown.
        Arrays.fill(bin, offset+366, offset+408, (byte) 0);
    }

    public void makeHeader(byte[] res, int offset,
                           PrintSystemInfo print_system_info,
                           DeviceInfo device_info,
                           DriverLogConfig driverLogConfig) {

        // The version triple comes from the config. Bytes 366 and 367 then hold the device
        // language, so only 368 to 407 are zeroed.
        writeHeaderDataCommon(res, offset, print_system_info, device_info,
                getVersionDataArray(driverLogConfig), FORMAT_V2_0_0);
        // Language of the device
        BinUtility.writeData(device_info.getLanguage(), res, offset + 366, 2, "US-ASCII");
        // Data of other areas are unknown.
        Arrays.fill(res, offset+368, offset+408, (byte) 0);
    }

    /**
     * Indices 0, 1 and 2 are read in order, so a config giving 2, 0, 0 yields {2,0,0}.
     */
    protected static int[] getVersionDataArray(DriverLogConfig driverLogConfig) {
        int[] data = new int[3];
        for (int i=0; i<3; i++) {
            data[i] = driverLogConfig.getVersionNumber(i);
        }
        return data;
    }

    /**
     * write common data of log header to bin.
     */
    void writeHeaderDataCommon(byte[] res, int offset,
                               PrintSystemInfo print_system_info,
                               DeviceInfo device_info, int logVersion[], int logFormat) {

        // Every header starts with these four fixed bytes at offsets 0 to 3.
        res[offset+0] = 0x45;
        res[offset+1] = 0x50;
        res[offset+2] = 0x4C;
        res[offset+3] = 0x47;

        // The version goes in reversed. {0,0,1} becomes bytes 1, 0, 0 at offsets 4 to 6, and each
        // value keeps only its low 8 bits.
        res[offset+4] = (byte)logVersion[2];
        res[offset+5] = (byte)logVersion[1];
        res[offset+6] = (byte)logVersion[0];
        res[offset+7] = (byte)0x10;

        BinUtility.intToByteArrayLE(1, res, offset+8);

        BinUtility.writeData(getDotSepareted4Number(print_system_info.getApplicationVersion()),
                res, offset+12, 16, "UTF-16LE");

        // Filling 0
        Arrays.fill(res, offset+28, offset+28+16, (byte)0);
        // Together with the previous fill, this zeroes bytes 28 to 59.
        Arrays.fill(res, offset+44, offset+44+16, (byte)0);

        String deviceId;
        if (logFormat == FORMAT_V0_0_1) {
            deviceId = getHeaderDefaultPrinterStringV0_0_1(print_system_info);
        } else {
            deviceId = getPrinterDeviceIdString(print_system_info);
        }
        // The id string fills the 64-byte field from 60 to 123.
        BinUtility.writeData(deviceId, res, offset+60, 64, "UTF-16LE");

        // identification
        BinUtility.writeData(String.format(Locale.US,"IPRINT0000%dDUMMY",
                print_system_info.ApplicationType),
                res, offset+124, 64, "UTF-16LE");

        BinUtility.writeData(device_info.getOsVersion(), res, offset+188, 8, "US-ASCII");

        BinUtility.writeData(device_info.getManufacturer(), res, offset+196, 32, "UTF-16LE");

        BinUtility.writeData(device_info.getModelName(), res, offset+228, 64, "UTF-16LE");

        // Screen size (inch)
        String screen_str = String.format(Locale.US, "%.2f", device_info.getScreenSize());
        // Locale.US keeps a dot as the decimal separator, so a size of 5.0 is written as "5.00".
        BinUtility.writeData(screen_str, res, offset+292, 8, "US_ASCII");

        BinUtility.writeData(print_system_info.getPackageName(), res, offset+300, 64, "US-ASCII");

        // Mobile data (2G/3G) enabled
        res[offset + 364] = (byte)device_info.isEnableMobileData();

        // Number of remote printers
        int remote_printer_num = print_system_info.getRemotePrinterNum();
        // Any negative count, not only -1, is normalised, and the byte cast stores it as 0xFF.
        if (remote_printer_num < 0) {
            // An unknown count is stored as -1, not as 0.
            remote_printer_num = -1;
        }
        // The cast keeps only the low 8 bits, so a count of 300 is stored as 44.
        res[offset + 365] = (byte)remote_printer_num;
    }

    private static String getPrinterDeviceIdString(PrintSystemInfo printSystemInfo) {
        String s;
        // A remote default printer wins, whatever name is stored.
        if (printSystemInfo.isDefaultPrinterRemote()) {
            // remote printer header
            s = "remoteprint";
        } else {
            String res = printSystemInfo.getDefaultPrinter();
            if (res == null || res.isEmpty()) {
                res = "not_selected";
            } else {
                // Only the first match is removed: the pattern word at the very start, in any
                // letter case, together with the spaces after it.
                res = res.replaceFirst("(?i)^epson +", "");
            }
            s = res;
        }
        return s;
    }

    private static String getHeaderDefaultPrinterStringV0_0_1(PrintSystemInfo printSystemInfo) {
        String s;
        if (printSystemInfo.isDefaultPrinterRemote()) {
            s = "remoteprint";
        } else {
            String res = printSystemInfo.getDefaultPrinter();
            if (res == null || res.isEmpty()) {
                res = "not_selected";
            } else {
                // Here spaces become underscores and no leading word is stripped, so "A B" gives
                // "A_B".
                res = replaceSpace(res);
            }
            s = res;
        }
        return s;
    }

    /**
     * 半角の空白があったら '_' に置き換える。
     */
    public static String replaceSpace(String str) {
        // Only U+0020 is replaced; tabs and other whitespace pass through. A null str throws
        // NullPointerException at str.length().
        StringBuilder builder = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == ' ') {
                ch = '_';
            }
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Takes the first number in the given string and up to three following ".#" parts,
     * and pads the result with ".0" to four numbers.
     * <p>ex. "1" -> "1.0.0.0"  "p2.001" -> "2.001.0.0" </p>
     */
    static String getDotSepareted4Number(String orgStr) {

        String res;
        if (orgStr == null) {
            res = "";
        } else {
            StringBuilder res_str = new StringBuilder(8);

            Matcher matcher;
            int next_pos;
            int keta;

            // The first run of digits anywhere is taken, so leading text such as "p" is skipped.
            Pattern pat1 = Pattern.compile("\\d+");
            matcher = pat1.matcher(orgStr);
            if (matcher.find()) {
                res_str.append(matcher.group());
                next_pos = matcher.end();
                keta = 1;

                Pattern pat2 = Pattern.compile("\\.\\d+");
                matcher = pat2.matcher(orgStr);
                // find(next_pos) restarts the search at next_pos. The loop stops once keta reaches
                // 4, that is, after three extra parts.
                for (; matcher.find(next_pos) && keta<4; ) {
                    res_str.append(matcher.group());
                    // A part that does not begin exactly where the last one ended stops the scan.
                    if (matcher.start() != next_pos) {
                        // Not continue
                        break;
                    }
                    next_pos = matcher.end();
                    ++keta;
                }
                for (int i= keta; i<4; ++i) {
                    res_str.append(".0");
                }
                res = res_str.toString();
            } else {
                // Text with no digit at all yields an empty string.
                res = "";
            }
        }
        return res;
    }
}
