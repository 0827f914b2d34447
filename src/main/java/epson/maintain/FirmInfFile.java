package epson.maintain;

import java.util.HashMap;

public class FirmInfFile {

    /**
     * key name in the INF file.<br>
     */
    private static final String EFU_INFO_KEY = "EFUINFO";

    /**
     * key of the EFU ROM file URL in the INF file.
     */
    private static final String INF_KEY_URL_ROM_EFU = "URLROMEFU";


    /**
     * contents of the INF file.<br>
     */
    final HashMap<String, String> mUpdateInf;

    /**
     * number of ROM URLs.<br>
     */
    int mRomNum;

    /**
     * version of the INF file.<br>
     */
    private int mInfFileVersion;

    /**
     * construct and initialize the upgrade info
     */
    public FirmInfFile() {
        this.mUpdateInf = new HashMap<String, String>();
        mInfFileVersion = 0;
    }

    /**
     * get the update URL from the INF file.<br>
     * @param aRomNo ROM number
     * @return the URL, or null
     */
    public synchronized String getRomUrl(int aRomNo) {
        String url = null;
        // mRomNum counts every key containing "URLROM", including URLROMEFU, so passing this check
        // does not guarantee the key exists, and a missing key returns null. With only URLROM1 and
        // URLROM2, getRomUrl(3) returns null.
        if (aRomNo <= mRomNum) {
            String key = String.format("URLROM%d", aRomNo);
            url = mUpdateInf.get(key);
        }
        return url;
    }

    /**
     * retrieves the main version from the INF file.<br>
     * @return the version, or null
     */
    public synchronized String getMainVersion() {
        String version = mUpdateInf.get("VERMAIN");
        return version;
    }

    /**
     * Get the network version from the INF file.<br>
     * @return the version, or null
     */
    public synchronized String getNetVersion() {
        String version = mUpdateInf.get("VERNET");
        return version;
    }

    /**
     * Get the number of ROM URLs.<br>
     * @return the number of ROM URLs
     */
    public synchronized int getRomNum() {
        return mRomNum;
    }

    /**
     * Get the EFU ROM URL from the INF file.<br>
     * @return the URL, or null
     */
    public synchronized String getfuUrl() {
        return mUpdateInf.get(INF_KEY_URL_ROM_EFU);
    }

    public synchronized String getUrlEfuInfo() {
        return mUpdateInf.get(EFU_INFO_KEY);
    }


    /**
     * get the version of the INF file.<br>
     * @return inf file version
     */
    public synchronized int getInfFileVersion() {
        return this.mInfFileVersion;
    }

    /**
     * parses the INF file and determines its version.<br>
     * @param infBinary INF file data
     * @return true if OK, false otherwise
     */
    public synchronized boolean checkInfFileVersion(byte[] infBinary) {
        // Version 0 marks an unchecked or rejected file. If the data is null or shorter than 4
        // bytes, the previous map contents stay in place.
        mInfFileVersion = 0;        // clear the version information
        // parsing binaries into key and value.
        if (!parseInfFile(infBinary)) {
            return false;
        }

        // version keys are required; the URL key decides the INF file version.
         if (mUpdateInf.containsKey("VERMAIN") && mUpdateInf.containsKey("VERNET")) {
            // When both URL keys are present, URLROM1 wins and the file counts as version 1.
            if (mUpdateInf.containsKey("URLROM1")) {
                mInfFileVersion = 1; // INF file version 1
                return true;
            } else if (mUpdateInf.containsKey(INF_KEY_URL_ROM_EFU)) {
                mInfFileVersion = 2; // EFU: INF file version 2
                return true;
            }
        }
        return false;
    }

    /**
     * EFUINFO key is included in the INF file.<br>
     * @return true if included
     */
    public synchronized boolean checkEfuInfo() {
        if  (!mUpdateInf.containsKey(EFU_INFO_KEY)) {  // required info
            return false;
        }
        return true;
    }

    /**
     * parses the INF file.<br>
     * @param infBinary INF file data
     * @return true if OK, false if the data is null or too short
     */
    synchronized boolean parseInfFile(byte[] infBinary) {

        if ((infBinary == null) || (infBinary.length < 4)) {
            return false;
        }

        // skip the first 4 bytes.
        int length1 = infBinary.length - 4;
        // The first 4 bytes are not part of the text, so a 10-byte input leaves 6 bytes to parse.
        byte[] sub = new byte[length1];
        System.arraycopy(infBinary, 4, sub, 0, length1);

        // split each line with ";".
        String wholeLines = new String(sub);
        // Records end with ";\r\n". A last record that ends in ";" without CR LF keeps the ";" in
        // its value.
        String[] lines = wholeLines.split(";\r\n");

        // key and the value settings.
        mUpdateInf.clear();

        mRomNum = 0;
        for (String line : lines) {
            // split the line into a key and a value
            int i = line.indexOf(":");
            if (i != -1) {
                String key = line.substring(0, i);
                String value = line.substring(i + 1, line.length());

                // with the staging server setting, ROM URLs point to the staging host.
                if (FirmwareManager.getPreferenceFirmwareUpdateServerValue().equals("Staging")) {
                    String url = "https://fwupdate-stg.example";
                    // Only the URL keys get the staging host; version keys are left as read.
                    if (key.indexOf("URLROM")       != -1) { // URLROMn or URLROMEFU
                        value = value.replaceAll("https://fwupdate.example", url);
                    }
                }


                // count the number of ROM URLs.
                if (key.indexOf("URLROM")       != -1) {
                    // A duplicated URL key is counted every time it appears, although the map
                    // keeps only its last value.
                    ++mRomNum;
                }

                // add the lines to the key and the value list.
                mUpdateInf.put(key, value);
            }
        }

        return true;
    }


    /** converts a version string into a form that sorts by version.<br> */
    static String getComparableVersion(String version) {
        if ((version == null) || (version.length() < 6)) {
            throw new IllegalArgumentException();
        }
        // Drops the first two characters and swaps the next two pairs, so "AB1234" becomes "3412".
        // The version needs at least 6 characters.
        return version.substring(4, 6) + version.substring(2, 4);
    }

    /**
     * compare versions.<br>
     * @param version version
     * @return the comparison result with the main version of the INF file
     */
    public int compareVersion(String version) {
        // Throws IllegalArgumentException if the main version is missing or shorter than 6
        // characters.
        String currentVersion = getComparableVersion(getMainVersion());
        String version1 = getComparableVersion(version);

        // Only the sign is meaningful. A positive result means the argument sorts after the INF
        // main version.
        return version1.compareTo(currentVersion);
    }

}
