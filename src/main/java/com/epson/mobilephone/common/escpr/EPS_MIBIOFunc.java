package com.epson.mobilephone.common.escpr;

/**
 * MIB I/O that EscprLib hands its requests to when one is set with setMibIOInformation (for
 * example over BLE instead of the network). It returns 0 and fills readMIBBlock on success.
 */
public interface EPS_MIBIOFunc {
    int mibIOFunc(int actionCode, int writeSize, String inBuffer, MIBDataBlock writeMIBBlock, MIBDataBlock readMIBBlock);
}
