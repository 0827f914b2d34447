package com.epson.mobilephone.common.escpr;

/**
 * One MIB request or response passed through EPS_MIBIOFunc: bufSize bytes of buf are valid.
 */
public class MIBDataBlock {
    public byte[] buf;
    public int bufSize;
}
