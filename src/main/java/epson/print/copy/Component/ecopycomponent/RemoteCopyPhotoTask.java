/*
 * Runs a remote photo copy job on a networked printer as a background task and reports its
 * progress to a status listener. The caller sets the system settings, client ID and option
 * context, then calls start. The background work parses the photo settings, submits the copy
 * request, keeps the returned job token, and polls job status until the job reports finished. When
 * the printer stops during scanning or copying, a resume request is published and the worker waits
 * on the shared Progress object until resume supplies an answer. The last Result maps the
 * printer's reason code to a CopyTaskResult that is passed to onFinished.
 */
package epson.print.copy.Component.ecopycomponent;

import epson.common.RxAsynctask;
import epson.print.copy.Component.eremoteoperation.ERemoteCopy;
import epson.print.copy.Component.eremoteoperation.ERemoteCopyPhoto;
import epson.print.copy.Component.eremoteoperation.ERemoteOperation;
import epson.print.copy.Component.eremoteoperation.ERemotePrinter;

import java.util.ArrayList;

/**
 * Takes no input, publishes the shared Progress object as its progress value, and produces a
 * Result that onPostExecute hands to the listener.
 */
class RemoteCopyPhotoTask extends RxAsynctask<Void, RemoteCopyPhotoTask.Progress, RemoteCopyPhotoTask.Result> implements ECopyComponent.ITask
{
    /**
     * Read only in doInBackground to get the printer address, so it must be set before start.
     */
    ECopyComponent.ICopySystemSettings systemSettings;
    CopyPhotoSettingHandler photoSetting;
    /**
     * Set by the cancel handle from start or by a Cancel answer to a resume request; the polling
     * loop reads it and sends at most one cancel to the printer.
     */
    boolean cancelRequested;
    ECopyComponent.ICopyStatusListener statusListener;
    String clientID;
	/**
	 * Stays null until startCopy succeeds; the cancel and status parameters read it when they are
	 * called, so they see the token even though they are built before it exists.
	 */
	String jobToken;
    /**
     * Supplies the selected choice for each copy option when operation.copy reads the copy
     * parameter; must be set before start.
     */
    ECopyOptionContext optionContext;
    ERemoteCopyPhoto operation = new ERemoteCopyPhoto();
    ERemoteCopy.IRemoteCancelParameter cancelParameter;
    ERemoteCopy.IRemoteCopyStatusParameter statusParameter;
    /**
     * One instance is reused for every publishProgress call and also serves as the monitor shared
     * by the worker loop and resumeNotify.
     */
    Progress progress = new Progress();

    public RemoteCopyPhotoTask(
            String photoSettingData,
            ECopyComponent.ICopyStatusListener statusListener) {
        // Parsing is deferred to doInBackground, where a parse failure ends the task with
        // ErrorInvalidOption.
        this.photoSetting = new CopyPhotoSettingHandler(photoSettingData);
        this.statusListener = statusListener;
    }

    /**
     * The returned handle only raises cancelRequested; the polling loop acts on it at the start of
     * its next pass.
     */
    public ECopyComponent.ICopyCancelRequest start() {
        super.execute();

        ECopyComponent.ICopyCancelRequest request = new ECopyComponent.ICopyCancelRequest() {
            @Override
            public void cancel() {
                synchronized (this) {
                    cancelRequested = true;
                }
            }
        };
        return request;
    }

    public void setSystemSettings(ECopyComponent.ICopySystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }
    
    @Override
    public void setRequestConnectionTimeout(int timeout) {
        // resumeExecute copies this timeout onto the separate printer object it uses to clear
        // errors.
        this.operation.setRequestConnectionTimeout(timeout);
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setOptionContext(ECopyOptionContext optionContext) {
        this.optionContext = optionContext;
    }

    @Override
    protected void onPreExecute() {
        // Both parameter objects return the current jobToken and clientID each time they are
        // called, not the values present when they are built here.
        this.cancelParameter = new ERemoteCopy.IRemoteCancelParameter() {
            @Override
            public String job_token() {
                return jobToken;
            }

            @Override
            public String client_id() {
                return clientID;
            }
        };

        this.statusParameter = new ERemoteCopy.IRemoteCopyStatusParameter() {
            @Override
            public String job_token() {
                return jobToken;
            }

            @Override
            public String client_id() {
                return clientID;
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> keys() {
                // These are the status keys doInBackground reads back: job state, result and page
                // counts, plus the printer and scanner states and their reasons.
                ArrayList<ERemoteOperation.ERemoteParam>params = new ArrayList<ERemoteOperation.ERemoteParam>();
				params.add(ERemoteOperation.ERemoteParam.print_x_disc_tray_state);
                params.add(ERemoteOperation.ERemoteParam.printer_state);
                params.add(ERemoteOperation.ERemoteParam.printer_state_reasons);
                params.add(ERemoteOperation.ERemoteParam.scanner_state);
                params.add(ERemoteOperation.ERemoteParam.scanner_state_reasons);
                params.add(ERemoteOperation.ERemoteParam.job_state);
                params.add(ERemoteOperation.ERemoteParam.job_result);
                params.add(ERemoteOperation.ERemoteParam.job_tokens);
                params.add(ERemoteOperation.ERemoteParam.job_print_total_pages);
                params.add(ERemoteOperation.ERemoteParam.job_print_current_pages);
                return params;
            }
        };

        this.statusListener.onStarted(ECopyComponent.ICopyStatusListener.CopyTaskType.Copy);
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        // Only the first value is used; doInBackground always passes the single shared progress
        // object.
        Progress progress = values[0];
        this.statusListener.onProcessed(
                ECopyComponent.ICopyStatusListener.CopyTaskType.Copy,
                progress.totalPages,
                progress.currentPages,
                progress.taskProgress,
                progress.resumeRequest);
    }

    /**
     * Stores the user's answer and wakes the worker blocked in resumeExecute; notify must be
     * called while holding the progress monitor, which the synchronized block provides.
     */
    void resumeNotify(ECopyComponent.ICopyResumeRequest.ResumeState resumeState) {
        synchronized (progress) {
            progress.resumeState = resumeState;
            progress.notify();
        }
    }

    /**
     * Snapshot of the job sent to the listener; resumeRequest is non-null only while the printer
     * is stopped and waiting for an answer, and resumeState holds that answer.
     */
    class Progress {
        int totalPages;
        int currentPages;
        ECopyComponent.ICopyStatusListener.CopyTaskProgress taskProgress;
        ECopyComponent.ICopyInvalidateResumeRequest resumeRequest;
        ECopyComponent.ICopyResumeRequest.ResumeState resumeState;
    }

    /**
     * Returns the delay in milliseconds before the next status poll: 1000 normally. For example, a
     * ClearError answer sends a clear-error request to the same host with the same timeout and
     * returns 15000, so the next poll comes 15 seconds later. A Cancel answer sets
     * cancelRequested, returns 1000, and the next pass sends the cancel.
     */
    int resumeExecute() {
        ECopyComponent.ICopyInvalidateResumeRequest resumeRequest = progress.resumeRequest;
        if (resumeRequest == null) {
            return 1000;
        }

        // Block until the user answers the pending resume request.
        synchronized (this.progress) {
            try {
                while (progress.resumeState == null) {
                    // The timed wait re-checks the state every second, so an answer stored before
                    // this thread began waiting is still seen within one second; the loop also
                    // covers spurious wakeups.
                    progress.wait(1000);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        int ret = 1000;
        switch (progress.resumeState) {
            case ClearError:
                ERemotePrinter printer = new ERemotePrinter();
                printer.setHostIP(this.operation.getHostIP());
                printer.setRequestConnectionTimeout(this.operation.getRequestConnectionTimeout());
                printer.clearError(new ERemoteOperation.IRemoteOperationParameter() {
                    @Override
                    public String client_id() {
                        return clientID;
                    }
                });
                ret = 15000;
                break;
            case Cancel:
                cancelRequested = true;
                break;
            default:
                break;
        }
        // Both fields are cleared so a later stop creates a fresh request, and an old answer
        // cannot satisfy the next wait.
        progress.resumeState = null;
        progress.resumeRequest = null;
        return ret;
    }

    /**
     * The anonymous parameter's getters are read by operation.copy to build the request; the
     * option getters take each option's selected choice from optionContext.
     */
    ERemoteOperation.ERemoteReasonResult startCopy() {
        ERemoteCopy.ERemoteCopyResult result = this.operation.copy(new ERemoteCopyPhoto.IRemoteCopyPhotoParameter() {
            @Override
            public ArrayList<String> copies() {
                return photoSetting.scanCopies;
            }

            @Override
            public int scan_count() {
                return photoSetting.getScanCount();
            }

            @Override
            public ERemoteOperation.ERemoteParam layout() {
                // The layout value comes from the XBorderless option.
                ECopyOptionItem copyOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XBorderless);
                return copyOptionItem.getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_media_type() {
                ECopyOptionItem copyOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaType);
                return copyOptionItem.getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_media_size() {
                ECopyOptionItem copyOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaSize);
                return copyOptionItem.getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_quality() {
                ECopyOptionItem copyOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintQuality);
                return copyOptionItem.getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_media_source() {
                ECopyOptionItem copyOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaSource);
                return copyOptionItem.getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam x_apf() {
                ECopyOptionItem copyOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XApf);
                return copyOptionItem.getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam x_color_restoration() {
                ECopyOptionItem copyOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XColorRestoration);
                return copyOptionItem.getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam color_effects_type() {
                ECopyOptionItem copyOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.ColorEffectsType);
                return copyOptionItem.getSelectedChoice().param;
            }

            @Override
            public ArrayList<String> scan_area_x() {
                return photoSetting.scanAreaX;
            }

            @Override
            public ArrayList<String> scan_area_y() {
                return photoSetting.scanAreaY;
            }

            @Override
            public ArrayList<String> scan_area_width() {
                return photoSetting.scanAreaWidth;
            }

            @Override
            public ArrayList<String> scan_area_height() {
                return photoSetting.scanAreaHeight;
            }

            @Override
            public ArrayList<String> scan_area_resolution() {
                return photoSetting.scanAreaResolution;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_x_bleed() {
                // With standard layout the bleed setting does not apply, so x_null is sent;
                // otherwise the PrintXBleed selection is used.
                ECopyOptionItem layoutOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XBorderless);

                if (layoutOptionItem.getSelectedChoice().param == ERemoteOperation.ERemoteParam.standard) {
                    return ERemoteOperation.ERemoteParam.x_null;
                }

                ECopyOptionItem copyOptionItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintXBleed);
                return copyOptionItem.getSelectedChoice().param;
            }

            @Override
            public String client_id() {
                return clientID;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_x_auto_pg() {
                return ERemoteOperation.ERemoteParam.off;
            }

			public ArrayList<String> x_fit_gamma() {
				return photoSetting.xFitGamma;
			}
			
			public ArrayList<String> x_fit_matrix() {
				return photoSetting.xFitMatrix;		
			}
        });
        // The token is kept only on success; a failed result goes back to doInBackground, which
        // turns it into the final Result.
        if (result.success()) {
            this.jobToken = result.job_token();
        }
        return result;
    }

    @Override
    protected RemoteCopyPhotoTask.Result doInBackground(Void... params) {
		// The host must be set before any request, because startCopy and every status and cancel
		// call use this operation.
		this.operation.setHostIP(this.systemSettings.getPrinterIPAddress());
		if (!this.photoSetting.parse()) {
            return new RemoteCopyPhotoTask.Result(ERemoteOperation.ERemoteParam.x_invalid_photo_setting);
		}
        // A failed start ends the task before any polling, and jobToken stays null.
        ERemoteOperation.ERemoteReasonResult startResult = startCopy();
        if (!startResult.success()) {
            return new RemoteCopyPhotoTask.Result(startResult);
        }

        RemoteCopyPhotoTask.Result result = null;
        boolean completed = false;
        boolean cancelSent = false;
        // Each pass may send a cancel, then polls status, updates progress, may create a resume
        // request, publishes, and then waits the delay from resumeExecute.
        while (!completed) {
            if (cancelRequested && !cancelSent) {
                // If the cancel request itself fails, the task ends at once as Canceled instead of
                // waiting for the printer to confirm.
                if (!this.operation.cancel(this.cancelParameter).success()) {
                    return new RemoteCopyPhotoTask.Result(ERemoteOperation.ERemoteParam.canceled);
                }
                cancelSent = true;
            }

            // A failed status poll ends the task; Result maps a missing success key to a
            // communication error and otherwise uses the reported reason.
            ERemoteCopy.ERemoteCopyStatusResult statusResult = this.operation.getStatus(this.statusParameter);
            if (!statusResult.success()) {
                return new RemoteCopyPhotoTask.Result(statusResult);
            }

            // Rebuilt on every pass from job_result, so the value returned is the one read on the
            // pass that saw the finished state.
            result = new RemoteCopyPhotoTask.Result(statusResult.job_result());
            this.progress.totalPages = statusResult.job_print_total_pages();
            this.progress.currentPages = statusResult.job_print_current_pages();
            // Clamped to at least 1. For example, a printer reporting 0 current pages while
            // scanning is shown to the listener as page 1.
            this.progress.currentPages = this.progress.currentPages < 1 ? 1 : this.progress.currentPages;

            ERemoteOperation.ERemoteParam jobState = statusResult.job_state();
            switch (jobState) {
                case scanning:
                    this.progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Scanning;
                    break;
                case copying:
                    this.progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Copying;
                    break;
                case canceling:
                    this.progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Canceling;
                    break;
                case finished:
                    completed = true;
                    // continue skips publishing and waiting; the loop condition is now false, so
                    // the finished state is never published as progress.
                    continue;
                default:
                    break;
            }

            switch (statusResult.printer_state()) {
                case stopped:
                    // A stop outside copying or scanning creates no resume request and falls
                    // through to a normal publish.
                    if (!(jobState == ERemoteOperation.ERemoteParam.copying || jobState == ERemoteOperation.ERemoteParam.scanning)) {
                        break;
                    }
                    // Cleared so that resumeExecute blocks until an answer to this new request
                    // arrives.
                    this.progress.resumeState = null;
                    this.progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Stopped;
                    this.progress.resumeRequest = new ECopyComponent.ICopyInvalidateResumeRequest() {
                        @Override
                        public ECopyComponent.ICopyResumeRequest.StopReason getStopReason() {
                            // Reports the printer's stop reason, and falls back to the scanner's
                            // reason only when the printer gives None.
                            ECopyComponent.ICopyResumeRequest.StopReason reason = RemoteCopyTask.getPrinterStopReason(statusResult.printer_state_reasons());
                            if (reason == ECopyComponent.ICopyResumeRequest.StopReason.None) {
                                return RemoteCopyTask.getScannerStopReason(statusResult.scanner_state_reasons());
                            }
                            return reason;
                        }

                        @Override
                        public boolean isPossibleClearError() {
                            // Returns true only for cover open, input tray missing, media empty
                            // and output area full; every other printer reason gives false.
                            ECopyComponent.ICopyResumeRequest.StopReason printerReason = RemoteCopyTask.getPrinterStopReason(statusResult.printer_state_reasons());
                            switch (printerReason) {
                                case PrinterCoverOpenError:
                                case PrinterInputTrayMissingError:
                                case PrinterMediaEmptyError:
                                case PrinterOutputAreaFullError:
                                    return true;
                                case PrinterOtherError:
                                case PrinterMediaJamError:
                                case PrinterMarkerWasteFullError:
                                case PrinterMarkerSupplyEmptyError:
                                    return false;
                                default:
                                    break;
                            }
                            RemoteCopyTask.getScannerStopReason(statusResult.scanner_state_reasons());
                            return false;
                        }

                        @Override
                        public void resume(ECopyComponent.ICopyResumeRequest.ResumeState resumeState) {
                            // Publishes Processing to the listener before waking the worker, so
                            // the stopped state is replaced right away.
                            progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Processing;
                            publishProgress(progress);
                            resumeNotify(resumeState);
                        }

                        @Override
                        public void invalidate() {
                        }
                    };
                    break;
                default:
                    break;
            }

            // Publishing before resumeExecute means the listener gets the resume request before
            // the worker blocks waiting for its answer.
            publishProgress(this.progress);

            long waitTime = resumeExecute();
            try {
                // Sleeps for the delay from resumeExecute: 1000 ms, or 15000 ms after a
                // clear-error request.
                Thread.sleep(waitTime);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(RemoteCopyPhotoTask.Result result) {
        // Reports the mapped CopyTaskResult of whichever Result doInBackground returned.
        this.statusListener.onFinished(ECopyComponent.ICopyStatusListener.CopyTaskType.Copy, result.taskResult);
    }

    class Result
    {
        ECopyComponent.ICopyStatusListener.CopyTaskResult taskResult;

        public Result(ERemoteOperation.ERemoteParam param) {
            setResult(param);
        }

        public Result(ERemoteOperation.ERemoteReasonResult reasonResult) {
            // When the response has no success key, the failure is treated as a communication
            // error rather than a printer-reported reason.
            if (reasonResult.isNull(ERemoteOperation.ERemoteParam.success)) {
                setResult(ERemoteOperation.ERemoteParam.x_failed_communication);
            }
            else {
                setResult(reasonResult.reason());
            }
        }

        /**
         * none and success both map to Succeed, x_invalid_photo_setting maps to
         * ErrorInvalidOption, and any reason not listed falls back to ErrorOther.
         */
        void setResult(ERemoteOperation.ERemoteParam result) {
            switch (result) {
                case none:
                    this.taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Succeed;
                    break;
                case success:
                    this.taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Succeed;
                    break;
                case canceled:
                    this.taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Canceled;
                    break;
                case busy:
                    this.taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Busy;
                    break;
                case document_error:
                    this.taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther;
                    break;
                case x_failed_communication:
                    this.taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorCommunication;
                    break;
                case unknown_token:
                    this.taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther;
                    break;
                case x_invalid_photo_setting:
                    this.taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorInvalidOption;
                    break;
                default:
                    this.taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther;
                    break;
            }
        }
    }
}
