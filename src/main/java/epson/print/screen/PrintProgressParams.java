/*
 * Reads a print job's parameters from the launching intent and serves them to the progress flow as
 * PrintProgress.ProgressParams. The constructor reads the image list, document flag, Epson color
 * flag and print log once. The document flag chooses PrintSetting.Kind.document over photo for the
 * setting, the kind name passed to the service and the APF check.
 */
package epson.print.screen;

import android.content.Intent;
import android.os.RemoteException;

import com.epson.iprint.prtlogger.model.PrintLog;

import epson.common.helper.ExtrasCompat;
import epson.print.EPImageList;
import epson.print.service.IEpsonService;

class PrintProgressParams implements PrintProgress.ProgressParams {
    private EPImageList mImageList;
    private boolean isDocument;
    private boolean mEpsonColorMode;
    private PrintLog mPrintLog;

    public PrintProgressParams(Intent intent){
        mImageList = ExtrasCompat.getParcelableCompat(intent.getExtras(), "EPImageList" , EPImageList.class);
        // Reads through getExtras, so the intent must carry an extras bundle.
        isDocument = intent.getExtras().getBoolean("PRINT_DOCUMENT", false);
        mEpsonColorMode = intent.getBooleanExtra("epson_color", false);
        mPrintLog = ExtrasCompat.getSerializableExtraCompat(intent, "print_log", PrintLog.class);
    }

    @Override
    public int getOriginalSheetSize() {
        return mImageList.size();
    }

    @Override
    public boolean isPaperLandscape() {
        // Takes the orientation of the first image, so the list must not be empty.
        return mImageList.get(0).isPaperLandScape;
    }

    @Override
    public PrintSetting getPrintSetting() {
        return new PrintSetting(isDocument? PrintSetting.Kind.document : PrintSetting.Kind.photo);
    }

    @Override
    public boolean getEpsonColorMode() {
        return mEpsonColorMode;
    }

    @Override
    public boolean print(IEpsonService service, boolean isDuplexPrint) throws RemoteException {
        // Sends the kind name, not a PrintSetting object; the method returns true whenever the
        // call does not throw.
        service.print(
                mImageList
                , getPrintSettingType().name()
                , isDuplexPrint);
        return true;
    }

    @Override
    public PrintLog getPrintLog() {
        return mPrintLog;
    }

    @Override
    public PrintSetting.Kind getPrintSettingType() {
        return isDocument? PrintSetting.Kind.document : PrintSetting.Kind.photo;
    }

    @Override
    public boolean getApfMode() {
        // APF applies only to photo jobs with an image list whose apfModeInPrinting is exactly 1;
        // a value of 0 or 2 gives false.
        if(isDocument)
            return false;
        if(mImageList == null)
            return false;
        if (mImageList.apfModeInPrinting == 1) {
            return true;
        }
        return false;
    }
}
