/*
 * Keeps one shared set of remote-copy state (connection timeout, client ID, bound option context,
 * option listener and printer settings) and passes it into each copy task just before starting it.
 * Option queries, option changes, copies and job recovery each wrap a task object and go through
 * execute, which injects that state and calls start. getRemoteOperationUUID should run before any
 * task, because execute passes clientID as it is, which is null until then. Bind a context with
 * bindCopyOptionContext before setCopyOptionItem, since that call reuses the listener stored at
 * bind time.
 */
package epson.print.rpcopy.Component.ecopycomponent;

import android.content.Context;

import epson.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public final class ECopyComponent {
    /**
     * The nested holder class is initialised only on the first sharedComponent call, and Java
     * class initialisation creates the instance exactly once.
     */
    static class ECopyComponentHolder {
        static final ECopyComponent instance = new ECopyComponent();
    }

    public static ECopyComponent sharedComponent() {
        return ECopyComponentHolder.instance;
    }

    ECopyComponent() {
        this.properties = new HashMap<Property, Object>();
        // execute reads this entry back and unboxes it, so the key has to exist from construction
        // onward.
        properties.put(Property.RequestConnectionTimeout, Integer.valueOf(10000));

        // Default settings until setSystemSettings replaces them; thick paper is reported as 0.
        this.systemSettings = new ICopySystemSettings() {

            @Override
            public int getThickPaper() {
                return 0;
            }

            @Override
            public String getPrinterIPAddress() {
                return "192.168.10.1";
            }
        };
    }

    public enum Property {
        RequestConnectionTimeout,
    }
    HashMap<Property, Object> properties;
    /**
     * Only RequestConnectionTimeout is written; the value is boxed into the same map that execute
     * reads.
     */
    public void setProperty(Property property, int value) {
        switch (property) {
            case RequestConnectionTimeout:
                properties.put(property, value);
                break;
        }
    }
    String clientID;

    /**
     * The UUID is kept in clientID rather than returned; every later task started through execute
     * receives this value.
     */
    public void getRemoteOperationUUID(Context context) {
        clientID = Utils.getRemoteOperationUUID(context);
    }

    /**
     * This starts as an empty context whose copyType is null, so getBindedCopyOptionContext
     * returns null until a real context is bound.
     */
    ECopyOptionContext optionContext = new ECopyOptionContext();
    ICopyOptionListener optionChangedListener;
    /**
     * The context is rebuilt through the copy constructor, which makes a new list of new
     * ECopyOptionItem objects but shares copyOptionsResult. Passing null binds an empty context.
     */
    public void bindCopyOptionContext(ECopyOptionContext context, ICopyOptionListener optionChangedListener){
        optionContext = new ECopyOptionContext(context);
        this.optionChangedListener = optionChangedListener;
    }
    public ECopyOptionContext getBindedCopyOptionContext() {
        if (optionContext.isNull()) {
            return null;
        }
        return optionContext;
    }
    /**
     * The list and its entries are newly created, so adding to or removing from the returned list
     * leaves the bound context unchanged.
     */
    public ArrayList<ECopyOptionItem> getCopyOptionItems() {
        ArrayList<ECopyOptionItem> list = new ArrayList<ECopyOptionItem>();
        for (ECopyOptionItem item : optionContext.getCopyOptionItems()) {
            list.add(new ECopyOptionItem(item));
        }
        return list;
    }

    ICopySystemSettings systemSettings;
    public void setSystemSettings(ICopySystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }
    public enum ECopyType {
        Standard, Borderless, A4_2up, B5_2up, A4_2up_Book, B5_2up_Book, Mirror, Photo
    }
    public interface ICopyOptionContextListener {
        enum ContextCreationError {ErrorCommunication, ErrorNotCopySupported, Error};
        void onCopyOptionContextCreated(ECopyType copyType, ECopyOptionContext context, ContextCreationError error);
    }

    public interface ICopyOptionListener {
        enum CopyOptionChangedError {ErrorCommunication, ErrorInvalidOption, Error};
        void onCopyOptionChanged(ECopyOptionItem copyOptionItem, ArrayList<ECopyOptionItem> copyOptionItems, CopyOptionChangedError error);
    }
    public interface ICopyCancelRequest {
        void cancel();
    }
    public interface ICopySystemSettings {
        String getPrinterIPAddress();
        int getThickPaper();
    }

    /**
     * The finished context reaches only contextListener; it is not bound here, so callers must
     * pass it to bindCopyOptionContext themselves.
     */
    public static void createCopyOptionContext(ECopyComponent component, ECopyType copyType, ICopyOptionContextListener contextListener) {
        component.execute(new RemoteCopyGetOptionTask(copyType, contextListener));
    }
    /**
     * Uses the listener from the last bindCopyOptionContext call, which is null if nothing has
     * been bound.
     */
    public void setCopyOptionItem(ECopyOptionItem copyOptionItem) {
        execute(new RemoteCopySetOptionTask(copyOptionItem, optionChangedListener));
    }

    public interface ICopyStatusListener {
        enum CopyTaskProgress {Copying, Waiting2ndPage, Canceling, Scanning, Stopped, Processing};
        enum CopyTaskType {Preview, Copy};
        enum CopyTaskResult {Succeed, Canceled, Busy, ErrorInvalidOption, ErrorCommunication, RemoveAdfPaper, ErrorOther};
        void onStarted(CopyTaskType type);
        void onProcessed(CopyTaskType type, int count, int totalCount, CopyTaskProgress progress, ICopyResumeRequest resumeRequest);
        void onFinished(CopyTaskType type, CopyTaskResult result);
    }
    public interface ICopyResumeRequest {
        enum StopReason {None, ChangePage,
            PrinterMarkerSupplyEmptyError, PrinterMarkerWasteFullError, PrinterMediaJamError, PrinterMediaEmptyError,
            ManualfeedGuide, PrinterInputTrayMissingError, PrinterCoverOpenError, PrinterOutputAreaFullError, PrinterOtherError,
            ScannerMediaEmptyError, ScannerMediaJamError, ScannerMediaSizeMissmatchError, ScannerOtherError;
            String string;
            public String getDebugString() {return string;}
        };
        enum ResumeState {NextPageReady, NextPageNotExist, ClearError, Cancel};
        void resume(ResumeState state);
        StopReason getStopReason();
        boolean isPossibleClearError();
    }
    interface ICopyInvalidateResumeRequest extends ICopyResumeRequest {
        void invalidate();
    }

    protected interface ITask {
        void setSystemSettings(ICopySystemSettings systemSettings);
        void setRequestConnectionTimeout(int timeout);
        void setClientID(String clientID);
        void setOptionContext(ECopyOptionContext optionContext);
        ICopyCancelRequest start();
    }

    /**
     * Every setter must run before start, because start launches the task with whatever state has
     * been injected by then.
     */
    protected ICopyCancelRequest execute(ITask task) {
        Integer connectionTimeout = (Integer)properties.get(Property.RequestConnectionTimeout);

        task.setSystemSettings(systemSettings);
        task.setRequestConnectionTimeout(connectionTimeout);
        task.setClientID(clientID);
        task.setOptionContext(optionContext);

        return task.start();
    }

    /**
     * Copy mode needs an Android context; recoverCopy instead passes the job ID and a null
     * context.
     */
    public ICopyCancelRequest startCopy(ICopyStatusListener statusListener, Context context) {
        return execute(new RemoteCopyTask(RemoteCopyTask.CopyMode.Copy, statusListener, context));
    }
    public ICopyCancelRequest recoverCopy(String jobID, ICopyStatusListener statusListener) {
        return execute(new RemoteCopyTask(RemoteCopyTask.CopyMode.Recover, jobID, statusListener, null));
    }
}
