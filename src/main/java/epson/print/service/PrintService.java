/*
 * Declares what print code needs from a print engine: starting and ending a job and its pages,
 * loading, composing and releasing page images, cancel and printing flags, printer status, layout
 * area sizes and error reporting. Only signatures are given, so the call order and the meaning of
 * each int result depend on the implementing class.
 */
package epson.print.service;

import android.content.Context;

import epson.print.EPImageList;

public interface PrintService {

    int getStartJobResolution();

    boolean getCancelPrinting();

    void setApfFlag(boolean apfFlag);

    void notifyEndJob(int _ret);

    int[] getPrintableArea();

    void setPrinting(boolean printing);

    int initImage(String filePath);

    void waitIfSimpleAp();

    String createPrintImage(EPImageList imageList, int trimX, int trimY, int trimW, int trimH,  int layoutW, int layoutH, int layoutPX, int layoutPY);

    int printPage();

    void setCancelPrinting(boolean cancel);

    int releaseImage();

    void epsNotifyError(int ret, int level, boolean disconnect);

    boolean updateApfProgress(int count);

    int endJob();

    int startPage();

    boolean pageSneedRotate(int maxlen);

    int[] getLocalPrinterLayout1AreaSize(int layoutId);

    Object getPrintLockObject();

    Context getLocalApplicationContext();

    int startJob(int printerIndex, int sourceId, int typeId, int sizeId, int layoutId, int quality,
                 int scheme, int dupSt, int startPg, int endPg, int copies, boolean collate);

    int getLang();

    int endPage(boolean last);

    int[] getPrinterStatus();
}
