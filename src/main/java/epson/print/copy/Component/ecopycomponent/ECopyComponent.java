/*
 * Acts as one shared entry point for remote copy work: it keeps a connection timeout, device
 * settings, a client ID and the currently bound option context, and turns each public request into
 * a task. Every request goes through execute, which injects those shared values into the task
 * before starting it, so settings or a timeout set later reach only tasks started afterwards. An
 * option context is usually obtained through createCopyOptionContext, bound with
 * bindCopyOptionContext, edited through setCopyOptionItem or the preview commit, and then used by
 * the preview and copy tasks. Photo copies use their own get-option and set-option task classes.
 */
package epson.print.copy.Component.ecopycomponent;

import android.content.Context;

import epson.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public final class ECopyComponent {
    /**
     * Only RequestConnectionTimeout is stored, always as an Integer boxed from int, which execute
     * casts back.
     */
    HashMap<Property, Object> properties;
    /**
     * Null until getRemoteOperationUUID is called; execute passes whatever it holds to every task.
     */
    String clientID;
    ICopySystemSettings systemSettings;
    /**
     * Set only by bindCopyOptionContext; setCopyOptionItem hands it to the option tasks, so it is
     * null if nothing was bound.
     */
    ICopyOptionListener optionChangedListener;
    /**
     * Starts with a null copy type, which getBindedCopyOptionContext reports as no context;
     * replaced by bindCopyOptionContext and by the preview commit.
     */
    ECopyOptionContext optionContext = new ECopyOptionContext();

    /**
     * Holder class, so the single instance is built on the first call to sharedComponent, relying
     * on class initialization being thread-safe.
     */
    static class ECopyComponentHolder {
        static final ECopyComponent instance = new ECopyComponent();
    }

    ECopyComponent() {
        this.properties = new HashMap<>();
        // Default timeout of 10000, passed to each task by execute until setProperty changes it.
        this.properties.put(Property.RequestConnectionTimeout, 10000);
        // Fallback settings that report a fixed printer address and thick paper 0 until
        // setSystemSettings replaces them.
        this.systemSettings = new ICopySystemSettings() {
            @Override
            public String getPrinterIPAddress() {
                return "192.168.10.1";
            }

            @Override
            public int getThickPaper() {
                return 0;
            }
        };
    }

    public static ECopyComponent sharedComponent() {
        return ECopyComponentHolder.instance;
    }

    /**
     * 設定できる項目
     */
    public enum Property {
        RequestConnectionTimeout,
    }

    /**
     * 渡された情報を ECopyComponent.properties に保持する
     *
     * @param key: ECopyComponent.Property
     * @param value: APIコール時のタイムアウト時間
     */
    public void setProperty(Property key, int value) {
        // Only keys listed in this switch are stored; a new Property constant would be ignored
        // until it gets a case.
        switch (key) {
            case RequestConnectionTimeout:
                this.properties.put(key, value);
                break;
        }
    }

    /**
     * システム設定を保持
     */

    public void setSystemSettings(final ICopySystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }

    public interface ICopySystemSettings {

        String getPrinterIPAddress();

        int getThickPaper();

    }

    /**
     * リモート操作用のクライアントIDを取得
     * @see   epson.common.Utils#getRemoteOperationUUID
     */
    public void getRemoteOperationUUID(Context context) {
        this.clientID = Utils.getRemoteOperationUUID(context);
    }

    /**
     * オプション情報設定 (プリンタデバイスとのやり取りに伴う)
     */
    public interface ICopyOptionListener {
        enum CopyOptionChangedError {
            ErrorCommunication,
            ErrorInvalidOption,
            Error
        }

        void onCopyOptionChanged(ECopyOptionItem optionItem, ArrayList<ECopyOptionItem> resetOptionItems, CopyOptionChangedError error);
    }

    /**
     * 複写タイプ
     */
    public enum ECopyType {

        Standard, // １対１
        Borderless,  // 縁無し
        A4_2up,      // A4 ２アップ
        B5_2up,      // B5 ２アップ
        A4_2up_Book, // A4 ２アップブック
        B5_2up_Book, // B5 ２アップブック
        Mirror,     // 鏡像複写
        Photo,      // フォト複写

    }

    /**
     * オプション情報設定(プリンタデバイスとのやり取りに伴う)
     *
     * enum: ContextCreationError
     */
    public interface ICopyOptionContextListener {
        enum ContextCreationError {
            ErrorCommunication,
            ErrorNotCopySupported,
            Error
        }

        void onCopyOptionContextCreated(ECopyType copyType, ECopyOptionContext context, ContextCreationError error);
    }

    /**
     * 複写タイプ取得を受け、情報を設定
     *
     * copyType 複写タイプ
     * @param listener   ICopyOptionContextListener として処理
     */

    public void createCopyOptionContext(final ECopyType copyType, ICopyOptionContextListener listener) {
        ITask task;
        // Photo copies need their own option task and every other copy type shares the standard
        // one; either way the result arrives through the listener, not a return value.
        if (copyType == ECopyType.Photo) {
            task = new RemoteCopyPhotoGetOptionTask(copyType, listener);
        } else {
            task = new RemoteCopyGetOptionTask(copyType, listener);
        }
        this.execute(task);
    }


    /**
     * 　オプション選択に応じてプリンタデバイスへの処理を実行
     *
     * @param optionItem  実行アイテム
     *
     *    RemoteCopySetOptionTask
     *    RemoteCopyPhotoSetOptionTask
     *
     */
    public void setCopyOptionItem(ECopyOptionItem optionItem) {
        ITask task;
        // The task is chosen from the bound context's type, not from the item, so a context should
        // be bound first; with the default context the type is null and the standard task is used.
        if (this.optionContext.getCopyType() == ECopyType.Photo) {
            task = new RemoteCopyPhotoSetOptionTask(optionItem, this.optionChangedListener);
        } else {
            task = new RemoteCopySetOptionTask(optionItem, this.optionChangedListener);
        }
        this.execute(task);
    }


    /* Options */
    public void bindCopyOptionContext(ECopyOptionContext context, ICopyOptionListener listener) {
        // Binds a copy whose items are copied one by one, so later edits to the caller's context
        // or its items don't reach the bound one; a null context gives an empty context with a
        // null type.
        optionContext = new ECopyOptionContext(context);
        optionChangedListener = listener;
    }

    public ECopyOptionContext getBindedCopyOptionContext() {
        // Returns the live bound object, not a copy, or null while its copy type is null.
        return optionContext.isNull() ? null : optionContext;
    }

    public ArrayList<ECopyOptionItem> getCopyOptionItems() {
        ArrayList<ECopyOptionItem> items = new ArrayList<>();
        // Each item is copied, so callers can change the returned items without touching the bound
        // context.
        for (ECopyOptionItem item: this.optionContext.getCopyOptionItems()) {
            items.add(new ECopyOptionItem(item));
        }
        return items;
    }

    public ECopyPreview getComposedCopyPreview(Context context, int previewWidth, int previewHeight, ECopyPreview.ECopyPreviewInvalidateListener invalidateListener) {
        ECopyPreview copyPreview = ECopyPreview.createPreview(context, previewWidth, previewHeight, invalidateListener);
        // The preview edits a copy, and the bound context changes only when the preview calls
        // commit.
        ECopyOptionContext optionContext = new ECopyOptionContext(this.optionContext);
        copyPreview.compose(optionContext, new ECopyPreview.ICopyPreviewCommitEditedOptionContext() {
            @Override
            public void commit(ECopyOptionContext optionContext) {
            // On commit the XScale item is set to the choice mapped from the selected
            // magnification for the committed copy type, and the committed context then replaces
            // the bound one; both CopyMagnification and XScale items must exist in it.
            ECopyOptionItem copyOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.CopyMagnification);
            ECopyOptionItem scaleOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XScale);
            ECopyOptionItem.ECopyOptionItemChoice scaleChoice = RemoteCopySetOptionTask.getScaleChoice(optionContext.copyType,copyOptionItem.getSelectedValue());
                scaleOptionItem.selectChoice(scaleChoice);

               ECopyComponent.this.optionContext = optionContext;
            }
        });

        return copyPreview;
    }


    /* CopyData */

    public ICopyCancelRequest startPreview(ECopyPreview copyPreview, ICopyStatusListener statusListener) {
        PreviewScanTask task = new PreviewScanTask(copyPreview, statusListener);
        // Each start method returns the task's cancel handle from execute, and the task runs with
        // the context bound at this moment.
        return this.execute(task);
    }

    public ICopyCancelRequest startCopy(ICopyStatusListener statusListener, Context context) {
        RemoteCopyTask task = new RemoteCopyTask(RemoteCopyTask.CopyMode.Copy, statusListener, context);
        return this.execute(task);
    }

    public ICopyCancelRequest startCopyPhoto(String photoSetting, ICopyStatusListener statusListener) {
        RemoteCopyPhotoTask task = new RemoteCopyPhotoTask(photoSetting, statusListener);
        return this.execute(task);
    }

    public ICopyCancelRequest recoverCopy(String jobToken, ICopyStatusListener statusListener) {
        // Recovery resumes by job token and passes no Android context, unlike startCopy.
        RemoteCopyTask task = new RemoteCopyTask(RemoteCopyTask.CopyMode.Recover, jobToken, statusListener, null);
        return this.execute(task);
    }

    public void getDeviceStatus(ICopyDeviceStatusListener deviceStatusListener) {
        RemoteDeviceTask task = new RemoteDeviceTask(deviceStatusListener);
        // Device status arrives only through the listener; the cancel handle from execute is
        // dropped.
        this.execute(task);
    }

    public int getCopyValue(ECopyType type, ECopyOptionItem.ECopyOptionItemChoice choice) {
        // Delegates to the standard set-option task's static magnification mapping for the given
        // copy type.
        return RemoteCopySetOptionTask.getcopyMagnification(type, choice);
    }


    /* CopyStatus */

    /**
     * コピー実行インタフェース
     */
    public interface ICopyStatusListener {
        /**
         * コピー処理の種類.
         */
        enum CopyTaskType {
            Preview,
            Copy,

        }

        enum CopyTaskProgress {
            Copying,
            Waiting2ndPage,
            Canceling,
            Scanning,
            Stopped,
            Processing,
        }

        enum CopyTaskResult {
            Succeed,
            Canceled,
            Busy,
            ErrorInvalidOption,
            ErrorCommunication,
            RemoveAdfPaper,
            ErrorOther,
        }

        void onStarted(CopyTaskType type);
        void onProcessed(CopyTaskType  type, int current, int total, CopyTaskProgress progress, final ICopyResumeRequest resumeRequest);
        void onFinished(CopyTaskType type, CopyTaskResult result);
    }

    /**
     * 再開要求
     * @see ICopyStatusListener#onProcessed
     */
    public interface ICopyResumeRequest {

        /**
         * enum: StopReason
         */
        public enum StopReason {
            None,
            ChangePage,
            PrinterMarkerSupplyEmptyError,
            PrinterMarkerWasteFullError,
            PrinterMediaJamError,
            PrinterMediaEmptyError,
            ManualfeedGuide,
            PrinterInputTrayMissingError,
            PrinterCoverOpenError,
            PrinterOutputAreaFullError,
            PrinterOtherError,
            ScannerMediaEmptyError,
            ScannerMediaJamError,
            ScannerMediaSizeMissmatchError,
            ScannerOtherError,

            ;

            String string;

            public String getDebugString() {
                return this.string;
            }
        }

        public enum ResumeState {
            NextPageReady,
            NextPageNotExist,
            ClearError,
            Cancel,
        }


        public void resume(ResumeState state);

        public StopReason getStopReason();

        public boolean isPossibleClearError();

    }

    /**
     * Adds invalidate to the resume request; being package-private, it is visible only inside this
     * package.
     */
    interface ICopyInvalidateResumeRequest extends ICopyResumeRequest {
        public void invalidate();
    }

    public interface ICopyCancelRequest {
        public void cancel();
    }

    public interface ICopyDeviceStatusListener {

        enum Connection {
            Succeed,
            Failed,
        }

        enum DeviceState {
            Idle,
            Processing,
            Stopped,
        }

        enum PrinterStateReason {
            None,
            MarkerSupplyEmptyError,
            MarkerWasteFullError,
            MediaJamError,
            MediaEmptyError,

            InputTrayMissingError,
            CoverOpenError,
            OutputAreaFullError,
            OtherError,

            MarkerSupplyLowWarning,
            CoverOpen,

            ;

            String string;

            public String getDebugString() {
                return this.string;
            }

        }

        enum ScannerStateReason {
            None,
            MediaEmptyError,
            MediaJamError,
            MediaSizeMissmatchError,
            OtherError,

            ;

            public String string;

            public String getDebugString() {
                return this.string;
            }
        }

        void onDeviceStatus(Connection connectionState, DeviceState printerState, DeviceState scannerState,
                            ArrayList<PrinterStateReason> printerErrors, ArrayList<ScannerStateReason> scannerErrors, ArrayList<String> chassisOpened);
    }

    /**
     * Contract between execute and the task classes: execute calls the four setters and only then
     * start, so a task may rely on them having run.
     */
    protected interface ITask {

        public void setRequestConnectionTimeout(int timeout);

        public void setSystemSettings(final ICopySystemSettings systemSettings);

        public void setClientID(String clientID);

        public void setOptionContext(ECopyOptionContext optionContext);

        public ICopyCancelRequest start();

    }

    protected ICopyCancelRequest execute(ITask task) {

        // The cast and the unboxing into int rely on the constructor or setProperty having stored
        // an Integer under this key.
        Integer timeout = (Integer)this.properties.get(Property.RequestConnectionTimeout);
        task.setSystemSettings(this.systemSettings);
        task.setRequestConnectionTimeout(timeout);
        task.setClientID(this.clientID);
        // Passes the bound context itself, not a copy, so the task sees the same object this
        // component holds.
        task.setOptionContext(optionContext);
        return task.start();

    }
}
