/*
 * Checks the currently selected printer through a MaintainPrinter2 instance and reports whether it
 * can be reached and what state it is in. init must succeed before getStatus, because only init
 * sets mMaintainPrinter; release then drops that reference. checkIdleOrError runs the three calls
 * in that order and reduces the outcome to one of the three error constants.
 */
package com.epson.memcardacc;

import android.content.Context;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;

import epson.print.MyPrinter;

public class EscprLibPrinter {
    MaintainPrinter2 mMaintainPrinter;

    /**
     * Error codes returned by init and checkIdleOrError.
     */
    public static final int NO_ERROR                         = 0x00;
    public static final int ERROR_PRINTER_LOCATION           = 0x01;
    public static final int ERROR_PRINTER_CONNECTION         = 0x02;

    /**
     * Values returned by getStatus; STATUS_ERROR also stands for a failed status query.
     */
    public static final int STATUS_IDEL         = 0;
    public static final int STATUS_PRINTING     = 1;
    public static final int STATUS_BUSY         = 2;
    public static final int STATUS_CANCELLING   = 3;
    public static final int STATUS_ERROR        = 4;

    /**
     * Only printer locations 1 and 3 are handled; any other fails with ERROR_PRINTER_LOCATION.
     * Probe, setPrinter or identity failures clear mMaintainPrinter and return
     * ERROR_PRINTER_CONNECTION. The timeout is passed straight to doProbePrinter.
     */
    public int init(final Context c, int timeout, boolean AutoLoc) {
        EpLog.i();
        MyPrinter p = getCurrentPrinter(c);

        String prId  = p.getPrinterId();
        String prIp  = p.getIp();
        int    prLoc = p.getLocation();

        switch( prLoc ){
        case 1:
        case 3:
            // All green
            break;
        default:
            // 対応していない
            return ERROR_PRINTER_LOCATION;
        }
        // EscprLibで確認

        mMaintainPrinter = getMaintainPrinter();
        mMaintainPrinter.doInitDriver(c, 2);
        if(mMaintainPrinter.doProbePrinter(timeout, prId, prIp, prLoc) != 0){
            // Probeエラー
            mMaintainPrinter = null;
            return ERROR_PRINTER_CONNECTION;
        }
        if(mMaintainPrinter.doSetPrinter()!= 0){
            // setPrinterエラー
            mMaintainPrinter = null;
            return ERROR_PRINTER_CONNECTION;
        }
        // For location 1, a different IP reported by the printer is saved to the current printer
        // only when AutoLoc is true.
        if(prLoc == 1) {
            String olIp = mMaintainPrinter.doGetIp();
            if(!prIp.equals(olIp)) {
                if(AutoLoc) {
                    p.setIp(olIp);
                    p.setCurPrinter(c);
                }
            }
        }
        else if(prLoc == 3) {
            // For location 3, a printer with a different id is a connection error.
            if (!prId.equals(mMaintainPrinter.doGetId())) {
                // WIFIをつながっているはずなのになぜか違うプリンタになっている。
                mMaintainPrinter = null;
                return ERROR_PRINTER_CONNECTION;
            }
        }

        return NO_ERROR;
    }

    public int getStatus(){
        if(mMaintainPrinter.doGetStatus() != 0){
            return STATUS_ERROR;
        }
        // Only the first status element is read. Codes 0 to 3 map to the constants with the same
        // value, and any other code becomes STATUS_ERROR.
        final int [] status = mMaintainPrinter.getMPrinterInfor().getMStatus();
        switch( status[0]){
        case 0:
            return STATUS_IDEL;
        case 1:
            return STATUS_PRINTING;
        case 2:
            return STATUS_BUSY;
        case 3:
            return STATUS_CANCELLING;
        }

        return STATUS_ERROR;
    }

    public void release(){
        if(mMaintainPrinter==null) return;

        mMaintainPrinter = null;
    }

    /**
     * Same check as CopyTask's, but a changed IP is not saved. Init failures return
     * ERROR_PRINTER_LOCATION, and printing, busy or cancelling states return
     * ERROR_PRINTER_CONNECTION.
     */
    public static int checkIdleOrError(Context ctx, int trycnt){
        EscprLibPrinter printer = new EscprLibPrinter();
        final boolean AUTO_LOC = false;
        if(printer.init(ctx, trycnt, AUTO_LOC) != EscprLibPrinter.NO_ERROR){
            // Probe Printer Error.
            return EscprLibPrinter.ERROR_PRINTER_LOCATION;
        }
        int status = printer.getStatus();
        printer.release();

        // 印刷可能でなければ、印刷不可エラー
        if(status!=EscprLibPrinter.STATUS_IDEL &&
           status!=EscprLibPrinter.STATUS_ERROR){
            return EscprLibPrinter.ERROR_PRINTER_CONNECTION;
        }
        return  EscprLibPrinter.NO_ERROR;
    }

    /**
     * Package-private, so a subclass can substitute the printer and MaintainPrinter2 sources.
     */
    MyPrinter getCurrentPrinter(Context ctx){
        return MyPrinter.getCurPrinter(ctx);
    }

    MaintainPrinter2 getMaintainPrinter() {
        return MaintainPrinter2.getInstance();
    }
}
