/*
 * Pairs a success flag with an integer return code so a single value can be returned for an SMB
 * call.
 */
package com.epson.memcardacc;

public class SMBResultData {
    public boolean smbResult;
    public int ret;

    public SMBResultData(boolean subSmbResult, int subRet) {
        smbResult = subSmbResult;
        ret = subRet;
    }
}
