package com.epson.mobilephone.common.wifidirect;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class MacAddrFilter {
    private static final String TAG = "MacAddrFilter";
    private static MacAddrFilter instance;
    private static String EXCLUDE_MACADDRESS_FILE="exclude_macaddress.csv";
    private static String COMMENT_PREFIX="#";
    private Context mAppContext=null;

    private ArrayList<MacAddressEntry> excludeMacAddressList=null;
    class MacAddressEntry {
        String start;
        String end;
        public MacAddressEntry(String start, String end) {
            this.start=start;
            this.end=end;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MacAddressEntry) {
                MacAddressEntry me = (MacAddressEntry)obj;
                if (start.equals(me.start) && end.equals(me.end)) {
                    return true;
                }
            }
            return false;
        }
    }
    private MacAddrFilter(Context appcontext) {
        mAppContext = appcontext.getApplicationContext();
    }

    public static MacAddrFilter getInstance(Context appcontext) {
        if (instance==null) {
            instance = new MacAddrFilter(appcontext);
        }
        return instance;
    }

    public boolean isExcludedMacAddress(String macAddress) {
        try {
            macAddress = MacAddrUtils.p2pAddr2MacAddrStr(macAddress);
            if (excludeMacAddressList == null) {
                excludeMacAddressList = readMacAddressTable(EXCLUDE_MACADDRESS_FILE);
            }
            Iterator<MacAddressEntry> iterator = excludeMacAddressList.iterator();
            while (iterator.hasNext()) {
                MacAddressEntry me=iterator.next();
                if (me.start.compareTo(macAddress)<=0 && me.end.compareTo(macAddress)>=0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    private ArrayList<MacAddressEntry> readMacAddressTable(String path) {
        int readlinecount = 0;
        long start = System.currentTimeMillis();
        EPLog.d(TAG, "Enter readMacAddressTable: path = " + path);

        ArrayList<MacAddressEntry> result = new ArrayList<>();
        final String DELIMITER = "[,\\u002C\t\\u0009]+";

        InputStream is = null;
        BufferedReader reader = null;
        String line = null;
        try {
            is = mAppContext.getAssets().open(path);

            if (is != null) {
                reader = new BufferedReader(new InputStreamReader(is));
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) continue;
                    if (line.startsWith(COMMENT_PREFIX)) continue;
                    readlinecount++;
                    String str0[] = line.split(DELIMITER, 0);

                    if (str0.length < 2) {
                        EPLog.w(TAG, "Illegal Line = " + line);
                        continue;
                    }
                    for (int i = 1; i < str0.length; i++) {
                        String s1 = str0[i];
                        if (s1.startsWith("\"")) s1 = s1.substring(1);
                        if (s1.endsWith("\"")) s1 = s1.substring(0, s1.length() - 1);
                        s1 = s1.trim();
                        str0[i] = s1;
                    }
                    for (int i = 1; i < str0.length; i++) {
                        String s1 = str0[i].replaceAll("[-\u2013]"," ");
                        String str1[] = s1.split("[\\s]+", 0);
                        if (str1.length != 2) {
                            EPLog.w(TAG, "Illegal item = " + s1);
                            continue;
                        }
                        String m1 = MacAddrUtils.p2pAddr2MacAddrStr(str1[0]);
                        String m2 = MacAddrUtils.p2pAddr2MacAddrStr(str1[1]);
                        if (m1 != null && m1.length() == 12 && m2 != null && m2.length() == 12) {
                            MacAddressEntry me = new MacAddressEntry(m1, m2);
                            if (result.contains(me)) continue;
                            result.add(me);
                        } else {
                            EPLog.w(TAG, "Illegal Line = " + line);
                            continue;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        EPLog.d(TAG, "Leave readMacAddressTable: readlinecount = " + readlinecount + " entry = " + result.size() + " time = " + (System.currentTimeMillis() - start) + " msec");
        return result;
    }
}
