package epson.print.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The callbacks EpsonService sends to its bound clients: the Java the aidl tool gives for this
 * interface, with a Stub for the in-process binder (the service runs in the app's own process).
 */
public interface IEpsonServiceCallback extends IInterface {

    public static abstract class Stub extends Binder implements IEpsonServiceCallback {
        private static final String DESCRIPTOR = "epson.print.service.IEpsonServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEpsonServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IEpsonServiceCallback ? (IEpsonServiceCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public void onFindPrinterResult(String printerName, String printerIp, String printerId,
            String printerSerialNo, String option) throws RemoteException;

    public void onGetInkState() throws RemoteException;

    public void onGetStatusState() throws RemoteException;

    public void onNotifyContinueable(int code) throws RemoteException;

    public void onNotifyEndJob(int status) throws RemoteException;

    public void onNotifyError(int printerStatus, int errorCode, boolean continuable) throws RemoteException;

    public void onNotifyProgress(int type, int percent) throws RemoteException;
}
