/*
 * Keeps the chosen printer's name, IP, ID, serial and MyPrinter in an Android ViewModel, so they
 * survive configuration changes; the four strings start empty rather than null.
 */
package com.epson.mobilephone.common.ble;

import androidx.lifecycle.ViewModel;

import epson.print.MyPrinter;

public class BleWorkActivityViewModel extends ViewModel {

    public String printerName;
    public String printerIp;
    public String printerId;
    public String printerSerial;
    public MyPrinter myPrinter;


    public BleWorkActivityViewModel(){
        this.printerName = "";
        this.printerIp = "";
        this.printerId = "";
        this.printerSerial = "";
    }

}
