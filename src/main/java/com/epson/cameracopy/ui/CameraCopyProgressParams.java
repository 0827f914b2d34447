package com.epson.cameracopy.ui;

import android.os.RemoteException;

import com.epson.iprint.prtlogger.model.PrintLog;

import epson.print.screen.PrintProgress;
import epson.print.screen.PrintSetting;
import epson.print.service.IEpsonService;

/**
 * What the print log reports of a camera copy print: the camera copy print settings, started from
 * Document Capture (ui route 5), no Epson colour or auto photo fix. CameraPrintProgress prints the
 * images and layouts itself, so print() starts nothing.
 */
class CameraCopyProgressParams implements PrintProgress.ProgressParams {
    private static final int UI_ROUTE_DOCUMENT_CAPTURE = 5;

    @Override
    public boolean getEpsonColorMode() {
        return false;
    }

    @Override
    public PrintLog getPrintLog() {
        PrintLog printLog = new PrintLog();
        printLog.uiRoute = UI_ROUTE_DOCUMENT_CAPTURE;
        return printLog;
    }

    @Override
    public PrintSetting getPrintSetting() {
        return new PrintSetting(PrintSetting.Kind.cameracopy);
    }

    @Override
    public PrintSetting.Kind getPrintSettingType() {
        return PrintSetting.Kind.cameracopy;
    }

    @Override
    public boolean isPaperLandscape() {
        return false;
    }

    @Override
    public boolean getApfMode() {
        return false;
    }

    @Override
    public boolean print(IEpsonService service, boolean doForceRetry) throws RemoteException {
        return false;
    }

    @Override
    public int getOriginalSheetSize() {
        return 1;
    }
}
