/*
 * Declares the calls a print service offers to its clients: printer search and selection, printing
 * of an image list, a local PDF or a list of images with layouts, queries for paper, layout,
 * quality, source, colour and duplex choices, answers to pending prompts, and a set of
 * EpsonConnect calls. Clients pass the IEpsonServiceCallback type declared alongside to
 * registerCallback and unregisterCallback. The Stub registers itself under its descriptor, and
 * asInterface hands that same object back, so each call is a plain Java call on the service object
 * with no Parcel in between.
 */
package epson.print.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.epson.cameracopy.printlayout.ImageAndLayout;

import epson.print.EPImageList;

import java.util.List;

/**
 * The interface of the bound EpsonService: the Java the aidl tool gives for it, with a Stub for
 * the in-process binder (the service runs in the app's own process).
 */
public interface IEpsonService extends IInterface {

    /**
     * asInterface below finds the service only through queryLocalInterface, so a Stub subclass
     * serves callers in its own process.
     */
    public static abstract class Stub extends Binder implements IEpsonService {
        /**
         * attachInterface stores this key and queryLocalInterface looks it up, so both sides must
         * use this same constant.
         */
        private static final String DESCRIPTOR = "epson.print.service.IEpsonService";

        public Stub() {
            // Makes queryLocalInterface on this binder return this object whenever it is asked
            // with DESCRIPTOR.
            attachInterface(this, DESCRIPTOR);
        }

        public static IEpsonService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process, or one attached under another descriptor, yields null
            // here, so callers must check the result for null before use.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IEpsonService ? (IEpsonService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, the same object asInterface returns.
            return this;
        }
    }

    public void registerCallback(IEpsonServiceCallback cb) throws RemoteException;

    public void unregisterCallback(IEpsonServiceCallback cb) throws RemoteException;

    public int searchPrinters(String id, String ip, int probeMethod) throws RemoteException;

    public int cancelSearchPrinter() throws RemoteException;

    public void setTimeOut(int timeout_sec) throws RemoteException;

    public int setCurPrinter(int index) throws RemoteException;

    /**
     * Called through the object asInterface returns, arguments reach the implementation as the
     * caller's own objects, not copies.
     */
    public int print(EPImageList epImageList, String printerSetting, boolean isPrintDate) throws RemoteException;

    public int printLocalPdf(String filePath, String startXu, String endYu, boolean isRemote, int start,
            int end, boolean isPrintDate) throws RemoteException;

    /**
     * The list is passed as the caller's object, so changing it while the call runs changes what
     * the implementation sees.
     */
    public int printWithImagesAndLayouts(List<ImageAndLayout> imagesAndLayouts, boolean isPrintDate)
            throws RemoteException;

    public int cancelPrint() throws RemoteException;

    public int getLang() throws RemoteException;

    public int getSupportedMedia(boolean isUseEpsonConnect, int sourceType, String mailAdress, String accessKey)
            throws RemoteException;

    public int[] getPaperSize() throws RemoteException;

    public int[] getPaperType(int index) throws RemoteException;

    public int[] getLayout(int paperSize, int paperType) throws RemoteException;

    public int[] getQuality(int paperSize, int paperType) throws RemoteException;

    public int[] getPaperSource(int paperSize, int paperType, int mediaResolution) throws RemoteException;

    public int[] getColor(boolean bEpsonConnect, int sourceType, int paperSize, int paperType)
            throws RemoteException;

    public int getDuplex(int paperSize, int paperType) throws RemoteException;

    public boolean isPrinting() throws RemoteException;

    public boolean isSearchingPrinter() throws RemoteException;

    public int confirmCancel(boolean isCancel) throws RemoteException;

    public int confirmContinueable(boolean isContinue) throws RemoteException;

    public int updatePrinterSettings(String printerSetting) throws RemoteException;

    public int EpsonConnectUpdatePrinterSettings(String printerSetting) throws RemoteException;

    public int EpsonConnectCreateJob(int jobType, String selectedFileName, int mediaSizeIdx, int mediaTypeIdx,
            int printLayout, int printQuality, int paperSource, int colorMode, int brightness, int contrast,
            int saturation, int printDirection, int duplex, int copies, int pageFrom, int pageTo)
            throws RemoteException;

    public int EpsonConnectChangePrintSetting() throws RemoteException;

    public int EpsonConnectUploadFile(String srcPdf, int didx) throws RemoteException;

    public int EpsonConnectStartPrint(int startPage, int endPage) throws RemoteException;

    public int EpsonConnectEndJob() throws RemoteException;

    public int EpsonConnectCheckSupportedFileType(String file) throws RemoteException;

    /**
     * Through asInterface's object the array is the caller's own, so values the implementation
     * stores into it are visible to the caller after the call.
     */
    public int EpsonConnectGetRenderingStatus(int[] status) throws RemoteException;

    public int EpsonConnectGetPreview(int index, String srcPdf) throws RemoteException;

    public int EpsonConnectGetSupportedMedia(int remoteSourceType, String emailAddress, String accessKey)
            throws RemoteException;

    public int ensureLogin(boolean forceLogin) throws RemoteException;

    public int EpsonConnectLogout() throws RemoteException;

    public int EpsonConnectGetRemotePrintMaxFileSize() throws RemoteException;

    public void EpsonConnectCancel() throws RemoteException;

    public void refreshRemotePrinterLogin() throws RemoteException;
}
