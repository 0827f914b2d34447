/*
 * Runs one copy job for an activity and reports its progress through a wheel dialog. startCopy
 * first asks the shared copy component for device status. If the printer is stopped with a full
 * waste-ink error, it shows a dialog and starts nothing. Otherwise it starts a new copy, or
 * recovers the job named by the token. The component then calls back here: onStarted shows a
 * cancellable wheel, onProcessed shows page counts and the stop or next-page dialogs that resume
 * the job, and onFinished reports errors, resets the copy count and can disconnect Wi-Fi Direct.
 */
package epson.print.copy;

import android.content.Context;

import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.DialogProgress;
import epson.print.R;
import epson.print.copy.ActivityBase.CancelRequestCallback;
import epson.print.copy.ActivityBase.ClickButton;
import epson.print.copy.ActivityBase.DialogButtons;
import epson.print.copy.ActivityBase.IClose;
import epson.print.copy.ActivityBase.WheelDialog;
import epson.print.copy.Component.ecopycomponent.ECopyComponent;
import epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyCancelRequest;
import epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyDeviceStatusListener;
import epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyResumeRequest;
import epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyResumeRequest.ResumeState;
import epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyResumeRequest.StopReason;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem.ECopyOptionItemChoice;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem.ECopyOptionItemKey;

import java.util.ArrayList;

/**
 * Callbacks share the wheel, cancelRequest and printererror fields, so a second start on the same
 * instance replaces the references kept from the first.
 */
public class CopyProcess implements ECopyComponent.ICopyStatusListener {
    public static final String WASTE_INK_FULL_ERROR_DIALOG_TAG = "waste-ink-cancel";
    /**
     * Passed to MediaInfo.ErrorTable.getStringId, whose result is read at index 0 as the title
     * resource and at index 1 as the message resource.
     */
    public static final int WASTE_INK_FULL_ERROR_CODE = 9;

    /**
     * Wheel dialog.
     */
    WheelDialog wheel;

    ActivityBase activityBase;
    /**
     * Null makes startCopy request a fresh copy; any other value makes it call recoverCopy with
     * this token instead.
     */
    String jobToken;
    /**
     * The shared component is read once at construction; option changes made in onFinished go to
     * this shared instance.
     */
    ECopyComponent copyComponent = ECopyComponent.sharedComponent();
    /**
     * False by default; only setDisconnectWifi changes it, and it is read at the end of
     * onFinished.
     */
    boolean disconnectWifi = false;

    /**
     * A new dialog is created on each stop or error result, and each progress update cancels the
     * previous one so a stale error dialog closes once the job moves on.
     */
    ActivityBase.errorDialog printererror;
    /**
     * Null until startCopy's status callback or startCopyPhoto assigns it; the cancel callback set
     * in onStarted dereferences it.
     */
    ICopyCancelRequest cancelRequest;

    public CopyProcess(ActivityBase activity) {
        this(activity, null);
    }

    public CopyProcess(ActivityBase activity, String jobToken) {
        this.activityBase = activity;
        this.jobToken = jobToken;
        // WheelDialog is an inner class of ActivityBase, so it needs the activity instance as its
        // outer object.
        wheel = this.activityBase.new WheelDialog(activityBase);
    }

    /**
     * Start copy in the background process.
     * <p/>
     * However, if the job token is valid, restart this process.
     */
    public void startCopy(final Context context) {
        // Shown before the asynchronous status query so the user sees activity while waiting; the
        // waste-ink path dismisses it again.
        wheel.show();

        copyComponent.getDeviceStatus(new ICopyDeviceStatusListener() {

            @Override
            public void onDeviceStatus(
                    Connection connect,
                    DeviceState printerState,
                    DeviceState scannerState,
                    ArrayList<PrinterStateReason> printerStateReasons,
                    ArrayList<ScannerStateReason> scannerStateReason,
                    ArrayList<String> hintMessage
            ) {
                if (printerState == DeviceState.Stopped) {
                    // 廃インクエラーのチェック
                    for (PrinterStateReason state : printerStateReasons) {
                        // The waste-ink check runs only when the printer state is Stopped; other
                        // stopped reasons fall through and the copy still starts.
                        if (state == PrinterStateReason.MarkerWasteFullError) {
                            Integer[] stringIDs = MediaInfo.ErrorTable.getStringId(WASTE_INK_FULL_ERROR_CODE);
                            wheel.dismiss();
                            final DialogProgress dP = DialogProgress.newInstance(WASTE_INK_FULL_ERROR_DIALOG_TAG, 2, context.getString(stringIDs[0]), context.getString(stringIDs[1]), context.getString(R.string.cancel_button), null, null);
                            dP.show(activityBase.getSupportFragmentManager(), WASTE_INK_FULL_ERROR_DIALOG_TAG);

                            // Returning here leaves cancelRequest untouched, and no copy is
                            // requested.
                            return;
                        }
                    }
                }

                // ここまで来たらエラー以外 → コピー開始
                if (jobToken == null) {
                    // The tokenless path needs the context, while recovery needs only the token
                    // and this listener.
                    cancelRequest = copyComponent.startCopy(CopyProcess.this, context);
                } else {
                    cancelRequest = copyComponent.recoverCopy(jobToken, CopyProcess.this);
                }
            }
        });

    }

    public void startCopyPhoto(String finalBmpPath) {
        // The device status check and the initial wheel.show in startCopy are both skipped on this
        // path.
        cancelRequest = copyComponent.startCopyPhoto(finalBmpPath, this);
    }


    @Override
    public void onStarted(CopyTaskType type) {
        wheel.show(activityBase.getString(R.string.CopyTaskProgressCopying), new CancelRequestCallback() {
            @Override
            public void onCancelRequest() {
                // Relies on cancelRequest having been assigned by the start call that produced
                // this job.
                cancelRequest.cancel();
            }
        });
    }

    @Override
    public void onProcessed(CopyTaskType type, int totalPageCount, int page, CopyTaskProgress state, ICopyResumeRequest request) {

        final ICopyResumeRequest resumeReq = request;

        if (printererror != null) {
            // Called on every progress update, not just on stops.
            printererror.Cancel();
        }

        // プログレスバーが無いので現在枚数のテキストで進捗を伝える。
        if (state.equals(CopyTaskProgress.Copying) || (state.equals(CopyTaskProgress.Processing))) {
            // For page 2 of 3 this shows the copying text followed by " 2/3".
            wheel.setText(activityBase.getString(R.string.CopyTaskProgressCopying) + " " + page + "/" + totalPageCount);
        } else {
            wheel.setText("");
        }

        switch (state) {
            case Canceling:
                // Once cancelling has begun, the cancel button is hidden so it cannot be pressed
                // again.
                wheel.hideCancelButton();
                break;
            case Stopped:
                // 途中停止処理
                printererror = activityBase.new errorDialog(activityBase);
                StopReason stopReason = request.getStopReason();
                //手差し印刷は手差しガイド(手差しトレイセット)エラーを適応
                if (stopReason.equals(StopReason.PrinterMediaEmptyError)) {
                    for (ECopyOptionItem item : copyComponent.getCopyOptionItems()) {
                        if (item.getKey().equals(ECopyOptionItemKey.PrintMediaSource) && item.getSelectedChoice().equals(ECopyOptionItemChoice.PrintMediaSource_Manual)) {
                            // The loop checks every item, so a media-empty stop with the manual
                            // source selected shows the manual-feed guide text instead of the
                            // media-empty text.
                            stopReason = StopReason.ManualfeedGuide;
                        }
                    }
                }
                String[] msg = printererror.getReasonText(stopReason);
                String title = msg[0];
                String message = msg[1];
                DialogButtons dialogButtons = DialogButtons.Cancel;
                boolean possibleClearError = request.isPossibleClearError();
                // A clear-error button is offered only when the request reports that the error can
                // be cleared; otherwise the user can only cancel.
                if (possibleClearError) {
                    dialogButtons = DialogButtons.ClearErrorCancel;
                }
                printererror.showErrorDialog(title, message, dialogButtons
                        , new IClose() {

                            @Override
                            public void onClose(ClickButton button) {
                                ResumeState resumeState = ResumeState.Cancel;
                                if (button == ClickButton.ClearError) {
                                    resumeState = ResumeState.ClearError;
                                }
                                // Any button other than ClearError resumes with Cancel, so
                                // dismissing the dialog ends the job.
                                resumeReq.resume(resumeState);
                            }
                        });
                break;
            case Waiting2ndPage:
                // 次のページを読み取るユーザーの操作を待つ。
                activityBase.showNextPageDialog(new ActivityBase.INextPageClose() {

                    @Override
                    public void onClose(ResumeState resultState) {
                        // The dialog's chosen state is passed through unchanged, which either
                        // continues with the next page or stops.
                        resumeReq.resume(resultState);

                    }
                });
                break;

        }
    }

    @Override
    public void onFinished(CopyTaskType type, CopyTaskResult result) {
        // Dismissed for every result, so isProccessing returns false from here on.
        wheel.dismiss();

        switch (result) {
            case ErrorCommunication:
            case Busy:
            case ErrorOther:
            case RemoveAdfPaper:
                printererror = activityBase.new errorDialog(activityBase);
                String[] msg = printererror.getReasonText(result);
                String title = msg[0];
                String message = msg[1];
                DialogButtons dialogButtons = DialogButtons.Ok;
                printererror.showErrorDialog(title, message, dialogButtons
                        , new IClose() {
                            @Override
                            public void onClose(ClickButton button) {
                                // After OK, only a communication error closes the activity; the
                                // other listed errors leave it open.
                                if (result == CopyTaskResult.ErrorCommunication) {
                                    activityBase.finish();
                                }
                            }
                        });
                break;
            case Succeed:
                // 印刷が終わった時にコピー部数をデフォルト値に戻す
                for (ECopyOptionItem item : copyComponent.getCopyOptionItems()) {
                    if (item.getKey().equals(ECopyOptionItemKey.Copies)) {
                        // After a successful copy, the copies count goes back to its default so
                        // the next job does not repeat the last count.
                        item.selectValue(item.getDefaultValue());
                        // The changed item is handed back to the component, which applies the new
                        // selection.
                        copyComponent.setCopyOptionItem(item);
                    }
                }
                break;
            default:
                break;
        }

        //印刷終わり、あるいはキャンセル時に実行
        if (disconnectWifi) {
            // Runs after every result, whether success, error or cancel, whenever the flag is set.
            WiFiDirectManager.disconnect(activityBase,
                    "printer",
                    ActivityBase.printerIp);
        }
    }

    public boolean isProccessing() {
        // True while the wheel is visible, from startCopy or onStarted until onFinished or the
        // waste-ink path dismisses it.
        return wheel.isShowing();
    }

    /**
     * 印刷をキャンセルする時に接続を解除する為、WiFiのステータスを指定する
     *
     * @param disconnect true -> 解除する
     */
    public void setDisconnectWifi(boolean disconnect) {
        disconnectWifi = disconnect;
    }
}
