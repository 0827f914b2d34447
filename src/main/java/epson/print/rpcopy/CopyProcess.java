/*
 * Runs one copy job for an ActivityBase screen. startCopy shows the progress wheel and first asks
 * the status component from the epson.print.copy package for the device state. Only after that
 * answer does it start a new job, or recover the job named by the token, on this package's
 * component, with itself as the listener. The component then calls onStarted, onProcessed and
 * onFinished, which update the wheel and show stop, next-page and result dialogs, and pass the
 * user's choice back through the saved cancel or resume request.
 */
package epson.print.rpcopy;

import android.app.Activity;
import android.content.Context;

import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.DialogProgress;
import epson.print.R;
import epson.print.rpcopy.Component.ecopycomponent.ECopyComponent;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionItem;

import java.util.ArrayList;

public class CopyProcess implements ECopyComponent.ICopyStatusListener {
    ActivityBase activityBase;
    /**
     * Shared copy component, so the option items read and reset here are those held by that shared
     * instance.
     */
    ECopyComponent copyComponent = ECopyComponent.sharedComponent();
    ActivityBase.WheelDialog wheel;
    ActivityBase.errorDialog printererror;
    /**
     * Set in startCopy once a job is started or recovered; the wheel's cancel button in onStarted
     * calls through it, and it stays null if the waste-ink branch stops the start.
     */
    ECopyComponent.ICopyCancelRequest cancelRequest;
    /**
     * When non-null, startCopy recovers the job with this token instead of starting a new one; the
     * one-argument constructor passes null.
     */
    String jobToken;
    /**
     * Set only through setDisconnectWifi; when true, onFinished drops the "printer" Wi-Fi Direct
     * link after any result.
     */
    boolean disconnectWifi = false;

    public CopyProcess(ActivityBase base, String jobToken) {
        activityBase = base;
        this.jobToken = jobToken;
        // WheelDialog is an inner class of ActivityBase, so it is created through the activity
        // instance.
        wheel = activityBase.new WheelDialog(activityBase);
    }

    public CopyProcess(ActivityBase base) {
        this(base, null);
    }

    public void startCopy(final Context con) {

        wheel.show();

        // The copy starts only inside this callback, so the wheel stays up while the status query
        // runs and nothing is started if the query never answers.
        epson.print.copy.Component.ecopycomponent.ECopyComponent.sharedComponent().getDeviceStatus(new epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyDeviceStatusListener() {
            @Override
            public void onDeviceStatus(epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyDeviceStatusListener.Connection connection, epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyDeviceStatusListener.DeviceState printerState, epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyDeviceStatusListener.DeviceState scannerState, ArrayList<epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason> printerStateReasonArrayList, ArrayList<epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason> scannerStateReasonArrayList, ArrayList<String> extraInfoArrayList) {
                // Only a Stopped printer that lists MarkerWasteFullError blocks the start; any
                // other state or reason falls through to start or recover the job.
                if (printerState == epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyDeviceStatusListener.DeviceState.Stopped) {
                    for (epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason r : printerStateReasonArrayList) {
                        if (r == epson.print.copy.Component.ecopycomponent.ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.MarkerWasteFullError) {
                            // waste ink full: show the dialog instead of starting the copy
                            Integer[] ids = MediaInfo.ErrorTable.getStringId(9);
                            // The table entry gives the title id first and the message id second.
                            String title = con.getString(ids[0]);
                            String content = con.getString(ids[1]);

                            // The wheel is dismissed because no job starts; otherwise
                            // isProccessing would keep reporting true.
                            wheel.dismiss();
                            DialogProgress dlg = DialogProgress.newInstance("waste-ink-cancel", 2, title, content, con.getString(R.string.cancel_button), null, null);
                            dlg.show(activityBase.getSupportFragmentManager(), "waste-ink-cancel");

                            return;
                        }
                    }
                }
                if (jobToken == null) {
                    cancelRequest = copyComponent.startCopy(CopyProcess.this, con);
                } else {
                    cancelRequest = copyComponent.recoverCopy(jobToken, CopyProcess.this);
                }
            }
        });

    }

    public void onStarted(CopyTaskType type) {
        // The same wheel is reused, now with a cancel callback that forwards to the request saved
        // in startCopy.
        wheel.show(activityBase.getString(R.string.CopyTaskProgressCopying), new ActivityBase.CancelRequestCallback() {
            @Override
            public void onCancelRequest() {
                cancelRequest.cancel();
            }
        });
    }

    public void onProcessed(CopyTaskType type, int totalPageNumber, int currentPageNumber, CopyTaskProgress progress, final ECopyComponent.ICopyResumeRequest resumeRequest) {
        // Any earlier error dialog is closed on each progress update, so a stop dialog does not
        // remain after the job moves on.
        if (printererror != null) {
            printererror.Cancel();
        }
        if (progress.equals(CopyTaskProgress.Copying) || progress.equals(CopyTaskProgress.Processing)) {
            // For example, page 2 of 3 shows the copying text followed by " 2/3"; other progress
            // states clear the text.
            wheel.setText(activityBase.getString(R.string.CopyTaskProgressCopying) + " " + currentPageNumber + "/" + totalPageNumber);
        } else {
            wheel.setText("");
        }

        switch (progress) {
            case Stopped:
                printererror = activityBase.new errorDialog(activityBase);
                ECopyComponent.ICopyResumeRequest.StopReason stopReason = resumeRequest.getStopReason();
                // Out of paper while the print media source option is set to Manual is shown as
                // the manual feed guide instead of a plain media error.
                if (stopReason.equals(ECopyComponent.ICopyResumeRequest.StopReason.PrinterMediaEmptyError)) {
                    for (ECopyOptionItem item : copyComponent.getCopyOptionItems()) {
                        if (item.getKey().equals(ECopyOptionItem.ECopyOptionItemKey.PrintMediaSource) && item.getSelectedChoice().equals(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaSource_Manual)) {
                            stopReason = ECopyComponent.ICopyResumeRequest.StopReason.ManualfeedGuide;
                        }
                    }
                }

                String[] info = printererror.getReasonText(stopReason);
                // For a stop reason the first entry is used as the message and the second as the
                // title.
                String msg = info[0];
                String title = info[1];

                ActivityBase.DialogButtons btn;
                // The clear-error button is offered only when the resume request says the error
                // can be cleared.
                if (resumeRequest.isPossibleClearError()) {
                    btn = ActivityBase.DialogButtons.ClearErrorCancel;
                } else {
                    btn = ActivityBase.DialogButtons.Cancel;
                }

                printererror.showErrorDialog(msg, title, btn, new ActivityBase.IClose() {
                    @Override
                    public void onClose(ActivityBase.ClickButton clickButton) {
                        // Any button other than ClearError, Cancel included, resumes with Cancel.
                        resumeRequest.resume(clickButton == ActivityBase.ClickButton.ClearError ? ECopyComponent.ICopyResumeRequest.ResumeState.ClearError : ECopyComponent.ICopyResumeRequest.ResumeState.Cancel);
                    }
                });

                break;
            case Waiting2ndPage:
                activityBase.showNextPageDialog(new ActivityBase.INextPageClose() {
                    @Override
                    public void onClose(ECopyComponent.ICopyResumeRequest.ResumeState state) {
                        resumeRequest.resume(state);
                    }
                });
                break;
            case Canceling:
                // Once cancelling has begun, the cancel button is hidden so it cannot be pressed
                // again.
                wheel.hideCancelButton();
                break;
        }
    }

    public void onFinished(CopyTaskType type, final CopyTaskResult result) {
        wheel.dismiss();
        switch (result) {
            case Succeed:
                // On success the Copies option is reset to its default and written back, so a
                // count of 5 does not carry over to the next job.
                for (ECopyOptionItem item : copyComponent.getCopyOptionItems()) {
                    if (item.getKey().equals(ECopyOptionItem.ECopyOptionItemKey.Copies)) {
                        item.selectValue(item.getDefaultValue());
                        copyComponent.setCopyOptionItem(item);
                    }
                }
                break;
            case Busy:
            case ErrorCommunication:
            case ErrorOther:
            // These four results share one OK-only dialog built from the result's reason text.
            case RemoveAdfPaper: {
                printererror = activityBase.new errorDialog(activityBase);
                String[] text = printererror.getReasonText(result);
                String title = text[0];
                String msg = text[1];
                printererror.showErrorDialog(title, msg, ActivityBase.DialogButtons.Ok, new ActivityBase.IClose() {
                    @Override
                    public void onClose(ActivityBase.ClickButton clickButton) {
                        // Only ErrorCommunication closes the screen, with RESULT_OK, after OK is
                        // pressed; the other errors leave it open.
                        if (result == ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorCommunication) {
                            activityBase.setResult(Activity.RESULT_OK);
                            activityBase.finish();
                        }
                    }
                });
            }
            break;
        }

        // Runs for every result right after the dialog is shown, not after it is closed.
        if(disconnectWifi){
            WiFiDirectManager.disconnect(activityBase, "printer", ActivityBase.printerIp);
        }
    }

    /**
     * 印刷処理中か判定
     *
     * @return true 印刷処理中
     */
    public boolean isProccessing() {
        // Processing is judged from the wheel: it is shown from startCopy until onFinished or the
        // waste-ink branch dismisses it.
        return wheel.isShowing();
    }

    public void setDisconnectWifi(boolean val){
        disconnectWifi = val;
    }
}
