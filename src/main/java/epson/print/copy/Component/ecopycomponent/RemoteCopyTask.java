/*
 * Runs one remote copy job on a networked printer as a background task and reports its progress to
 * a status listener. In Copy mode it submits a new job built from the selected copy options. In
 * Recover mode it reattaches to a job already on the printer. It then polls the job and printer
 * status about once a second, turning each poll into progress updates. When the printer stops or
 * waits for the next page, it publishes a resume request and parks the background thread on the
 * shared Progress monitor until the UI answers through resumeNotify or the printer state changes.
 * The mapped job result reaches the listener's onFinished.
 */
package epson.print.copy.Component.ecopycomponent;

import android.content.Context;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.CommonLog;

import epson.common.RxAsynctask;
import epson.print.copy.Component.eremoteoperation.ERemoteCopy;
import epson.print.copy.Component.eremoteoperation.ERemoteOperation;
import epson.print.copy.Component.eremoteoperation.ERemotePrinter;

import java.util.ArrayList;

class RemoteCopyTask extends RxAsynctask<Void, RemoteCopyTask.Progress, RemoteCopyTask.Result> implements ECopyComponent.ITask {
    /**
     * Built in onPreExecute; its getters read clientID and jobToken at call time, so the token
     * stored later by startCopy is what a cancel sends.
     */
    ERemoteCopy.IRemoteCancelParameter cancelParameter;
    ERemoteCopy operation = new ERemoteCopy();
    /**
     * Job token to reattach to; startCopy reads it only in Recover mode, and the shorter
     * constructor sets it to an empty string.
     */
    String recoverJobToken;
    ECopyComponent.ICopySystemSettings systemSettings;
    String clientID;
    /**
     * Single Progress object shared by the polling loop, the resume callbacks and
     * onProgressUpdate; its monitor is also what resumeExecute waits on and resumeNotify signals.
     */
    Progress progress = new Progress();
    ECopyOptionContext optionContext;
    ECopyComponent.ICopyStatusListener statusListener;
    ERemoteCopy.IRemoteCopyStatusParameter statusParameter;
    /**
     * Stays null until startCopy gets a token from the printer, either from a successful copy call
     * or by finding recoverJobToken among the printer's job tokens.
     */
    String jobToken;
    CopyMode copyMode;
    private Context mContext;
    private CopyParams mCopyParams;
    /**
     * Set by the cancel handle or by a Cancel resume answer; doInBackground turns it into at most
     * one cancel request on its next poll.
     */
    boolean cancelRequested;

    /**
     * Starts a new copy job with no job token to recover.
     */
    public RemoteCopyTask(CopyMode copyMode, ECopyComponent.ICopyStatusListener statusListener, Context context) {
        this(copyMode, "", statusListener, context);
    }

    public RemoteCopyTask(CopyMode copyMode, String recoverJobToken, ECopyComponent.ICopyStatusListener statusListener, Context context) {
        this.statusListener = statusListener;
        this.copyMode = copyMode;
        this.recoverJobToken = recoverJobToken;
        this.mContext = context;
    }

    /**
     * Starts the task, then returns a handle whose cancel only raises cancelRequested; the cancel
     * request itself is sent later from the polling loop. setSystemSettings, setClientID and
     * setOptionContext must be called before this, because the background thread reads their
     * values.
     */
    @Override
    public ECopyComponent.ICopyCancelRequest start() {
        super.execute();
        return new ECopyComponent.ICopyCancelRequest() {
            @Override
            public void cancel() {
                synchronized (this) {
                    cancelRequested = true;
                }
            }
        };
    }

    @Override
    public void setSystemSettings(ECopyComponent.ICopySystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }

    @Override
    public void setRequestConnectionTimeout(int timeout) {
        operation.setRequestConnectionTimeout(timeout);
    }

    @Override
    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    @Override
    public void setOptionContext(ECopyOptionContext optionContext) {
        this.optionContext = optionContext;
    }

    /**
     * Runs on the UI thread before doInBackground and builds both request parameter objects, so
     * they exist before the first poll uses them. The status query asks for job, printer and
     * scanner state, their reasons, and the page counters read by the loop.
     */
    @Override
    protected void onPreExecute() {
        cancelParameter = new ERemoteCopy.IRemoteCancelParameter() {
            @Override
            public String client_id() {
                return clientID;
            }

            @Override
            public String job_token() {
                return jobToken;
            }
        };
        statusParameter = new ERemoteCopy.IRemoteCopyStatusParameter() {
            @Override
            public String client_id() {
                return clientID;
            }

            @Override
            public String job_token() {
                return jobToken;
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> keys() {
                ArrayList<ERemoteOperation.ERemoteParam> ret = new ArrayList<>();
                ret.add(ERemoteOperation.ERemoteParam.job_state);
                ret.add(ERemoteOperation.ERemoteParam.job_result);
                ret.add(ERemoteOperation.ERemoteParam.job_tokens);
                ret.add(ERemoteOperation.ERemoteParam.printer_state);
                ret.add(ERemoteOperation.ERemoteParam.printer_state_reasons);
                ret.add(ERemoteOperation.ERemoteParam.scanner_state);
                ret.add(ERemoteOperation.ERemoteParam.scanner_state_reasons);
                ret.add(ERemoteOperation.ERemoteParam.job_print_total_pages);
                ret.add(ERemoteOperation.ERemoteParam.job_print_current_pages);
                return ret;
            }
        };
        statusListener.onStarted(ECopyComponent.ICopyStatusListener.CopyTaskType.Copy);
    }

    /**
     * Only the first value is read; publishProgress always passes the same shared Progress, so the
     * listener sees its fields as they stand when this runs, which may be later than the call.
     */
    @Override
    protected void onProgressUpdate(RemoteCopyTask.Progress... values) {
        RemoteCopyTask.Progress p = values[0];
        statusListener.onProcessed(ECopyComponent.ICopyStatusListener.CopyTaskType.Copy, p.totalPages, p.currentPages, p.taskProgress, p.resumeRequest);
    }

    /**
     * Records the UI's answer to a resume request and wakes the thread waiting in resumeExecute;
     * it is also called from inside that wait loop, which already holds the monitor, to record an
     * answer the printer state implies.
     */
    void resumeNotify(ECopyComponent.ICopyResumeRequest.ResumeState state) {
        synchronized (progress) {
            progress.resumeState = state;
            progress.notify();
        }
    }

    /**
     * Called once per poll after progress is published, and does nothing unless the poll created a
     * resume request. Otherwise it blocks the background thread until an answer is known, then
     * acts on it and clears the request.
     */
    void resumeExecute() {
        if (progress.resumeRequest == null) {
            return;
        }
        synchronized (progress) {
            while (true) {
                try {
                    // An answer from resumeNotify may arrive during the wait or before it started,
                    // so it is checked before each wait.
                    if (progress.resumeState != null) {
                        break;
                    }
                    // Waits at most one second per round, so the printer is re-polled even if the
                    // UI never answers.
                    progress.wait(1000);
                    ERemoteCopy.ERemoteCopyStatusResult statusResult = operation.getStatus(statusParameter);
                    // The printer can leave the stopped state on its own. Idle is treated as a
                    // Cancel answer and processing as a ClearError answer, and either one ends the
                    // wait at the break below the switch.
                    switch (statusResult.printer_state()) {
                        case idle:
                            progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Processing;
                            publishProgress(progress);
                            resumeNotify(ECopyComponent.ICopyResumeRequest.ResumeState.Cancel);
                            break;
                        case processing:
                            progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Processing;
                            publishProgress(progress);
                            resumeNotify(ECopyComponent.ICopyResumeRequest.ResumeState.ClearError);
                            break;
                        case stopped:
                            // While the printer still reports the stop reason the request was made
                            // for, keep waiting; the request's getStopReason re-reads the reasons
                            // captured at the poll that created it.
                            if (progress.resumeRequest.getStopReason().equals(getPrinterStopReason(statusResult.printer_state_reasons()))) {
                                continue;
                            }
                            // state is changed
                            return;
                        default:
                            // Other printer states keep the loop waiting.
                            continue;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        switch (progress.resumeState) {
            case ClearError: {
                // The clear-error command goes through a separate printer operation aimed at the
                // same host and using the same timeout as the copy operation.
                ERemotePrinter p = new ERemotePrinter();
                p.setHostIP(operation.getHostIP());
                p.setRequestConnectionTimeout(operation.getRequestConnectionTimeout());
                p.clearError(new ERemoteOperation.IRemoteOperationParameter() {
                    @Override
                    public String client_id() {
                        return clientID;
                    }
                });

                // Polls up to six times, five seconds apart, for the printer to report processing;
                // if it never does, this gives up after about 30 seconds and the main loop carries
                // on.
                for (int i = 0; i < 6; ++i) {
                    if (operation.getStatus(statusParameter).printer_state().equals(ERemoteOperation.ERemoteParam.processing)) {
                        break;
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case Cancel:
                // The next pass of the main loop sends the cancel request.
                cancelRequested = true;
                break;
            case NextPageReady:
            case NextPageNotExist: {
                // Tells the printer whether another original follows: next_document is true only
                // for NextPageReady. The returned success flag is read but not used here.
                operation.documentChanged(new ERemoteCopy.IRemoteCopyDocumentChangedParameter() {
                    @Override
                    public String client_id() {
                        return clientID;
                    }

                    @Override
                    public String job_token() {
                        return jobToken;
                    }

                    @Override
                    public boolean next_document() {
                        return progress.resumeState == ECopyComponent.ICopyResumeRequest.ResumeState.NextPageReady;
                    }
                }).success();
            }
            break;
            default:
                break;
        }
        // Reached on every path except the early return for a changed stop reason; clearing the
        // request means the next poll decides afresh whether one is needed.
        progress.resumeRequest = null;
        progress.resumeState = null;
    }

    /**
     * Maps printer state reasons to a stop reason, and the last recognised entry in the list wins.
     * For example, [media_jam_error, cover_open_error] gives PrinterCoverOpenError with
     * cover_open_error's string. An empty list, or one with no recognised entry, gives None with
     * none's string. input_tray_missing_error is reported as PrinterOtherError. The string is
     * written into the enum constant itself, so it holds whatever the latest call set.
     */
    static ECopyComponent.ICopyResumeRequest.StopReason getPrinterStopReason(
            ArrayList<ERemoteOperation.ERemoteParam> stopReasons) {
        ECopyComponent.ICopyResumeRequest.StopReason reasonType
                = ECopyComponent.ICopyResumeRequest.StopReason.None;
        reasonType.string = ERemoteOperation.ERemoteParam.none.string;
        boolean newReason;
        for (ERemoteOperation.ERemoteParam r : stopReasons) {
            newReason = true;
            switch (r) {
                case marker_supply_empty_error:
                    reasonType = ECopyComponent.ICopyResumeRequest.StopReason.PrinterMarkerSupplyEmptyError;
                    break;
                case marker_waste_full_error:
                    reasonType = ECopyComponent.ICopyResumeRequest.StopReason.PrinterMarkerWasteFullError;
                    break;
                case media_jam_error:
                    reasonType = ECopyComponent.ICopyResumeRequest.StopReason.PrinterMediaJamError;
                    break;
                case media_empty_error:
                    reasonType = ECopyComponent.ICopyResumeRequest.StopReason.PrinterMediaEmptyError;
                    break;
                case input_tray_missing_error:
                    reasonType = ECopyComponent.ICopyResumeRequest.StopReason.PrinterOtherError;
                    break;
                case cover_open_error:
                    reasonType = ECopyComponent.ICopyResumeRequest.StopReason.PrinterCoverOpenError;
                    break;
                case output_area_full_error:
                    reasonType = ECopyComponent.ICopyResumeRequest.StopReason.PrinterOutputAreaFullError;
                    break;
                case other_error:
                    reasonType = ECopyComponent.ICopyResumeRequest.StopReason.PrinterOtherError;
                    break;
                default:
                    newReason = false;
                    break;
            }
            if (newReason) {
                reasonType.string = r.string;
            }
        }
        return reasonType;
    }

    /**
     * Maps scanner state reasons, and every recognised entry becomes ScannerOtherError. Unlike the
     * printer version, the string is overwritten for every entry, recognised or not, so it always
     * holds the last entry's text. For example, [media_jam_error, X] with an unlisted X gives
     * ScannerOtherError carrying X's string.
     */
    static ECopyComponent.ICopyResumeRequest.StopReason getScannerStopReason(
            ArrayList<ERemoteOperation.ERemoteParam> stopReasons) {
        ECopyComponent.ICopyResumeRequest.StopReason reasonType
                = ECopyComponent.ICopyResumeRequest.StopReason.None;
        reasonType.string = ERemoteOperation.ERemoteParam.none.string;
        for (ERemoteOperation.ERemoteParam r : stopReasons) {
            switch (r) {
                case media_jam_error:
                    reasonType=ECopyComponent.ICopyResumeRequest.StopReason.ScannerOtherError;
                    break;
                case media_empty_error:
                    reasonType=ECopyComponent.ICopyResumeRequest.StopReason.ScannerOtherError;
                    break;
                case other_error:
                    reasonType=ECopyComponent.ICopyResumeRequest.StopReason.ScannerOtherError;
                    break;
                case media_size_missmatch_error:
                    reasonType=ECopyComponent.ICopyResumeRequest.StopReason.ScannerOtherError;
                    break;
            }
            reasonType.string = r.string;
        }
        return reasonType;
    }

    /**
     * Returns the result of whichever request it sends, so doInBackground can stop early when the
     * job could not be started or found.
     */
    ERemoteOperation.ERemoteReasonResult startCopy() {
        if (copyMode == CopyMode.Copy) {
            // The getters read the option context each time they are called, so getCopyParams and
            // the copy request both see the current selections.
            ERemoteCopy.IRemoteCopyParameter copyParameter = new ERemoteCopy.IRemoteCopyParameter() {
                @Override
                public String client_id() {
                    return clientID;
                }

                @Override
                public ERemoteOperation.ERemoteParam layout() {
                    return ECopyOptionItem.layoutOf(optionContext.getCopyType());
                }

                @Override
                public ERemoteOperation.ERemoteParam scan_sides() {
                    return optionContext.getCopyOptionsResult().parameter_default(ERemoteOperation.ERemoteParam.scan_sides);
                }

                @Override
                public ERemoteOperation.ERemoteParam print_sides() {
                    return optionContext.getCopyOptionsResult().parameter_default(ERemoteOperation.ERemoteParam.print_sides);
                }

                @Override
                public ERemoteOperation.ERemoteParam scan_media_size() {
                    return optionContext.getCopyOptionsResult().parameter_default(ERemoteOperation.ERemoteParam.scan_media_size);
                }

                @Override
                public ERemoteOperation.ERemoteParam scan_content_type() {
                    return optionContext.getCopyOptionItemOf(
                            ECopyOptionItem.ECopyOptionItemKey.ScanContentType)
                            .getSelectedChoice().param;
                }

                @Override
                public ERemoteOperation.ERemoteParam print_media_type() {
                    return optionContext.getCopyOptionItemOf(
                            ECopyOptionItem.ECopyOptionItemKey.PrintMediaType)
                            .getSelectedChoice().param;
                }

                @Override
                public ERemoteOperation.ERemoteParam print_media_size() {
                    return optionContext.getCopyOptionItemOf(
                            ECopyOptionItem.ECopyOptionItemKey.PrintMediaSize)
                            .getSelectedChoice().param;
                }

                @Override
                public ERemoteOperation.ERemoteParam print_media_source() {
                    return optionContext.getCopyOptionItemOf(
                            ECopyOptionItem.ECopyOptionItemKey.PrintMediaSource)
                            .getSelectedChoice().param;
                }

                @Override
                public ERemoteOperation.ERemoteParam print_quality() {
                    return optionContext.getCopyOptionItemOf(
                            ECopyOptionItem.ECopyOptionItemKey.PrintQuality)
                            .getSelectedChoice().param;
                }

                @Override
                public ERemoteOperation.ERemoteParam print_sheet_collate() {
                    return optionContext.getCopyOptionsResult()
                            .parameter_default(ERemoteOperation.ERemoteParam.print_sheet_collate);
                }

                @Override
                public int copies() {
                    return optionContext.getCopyOptionItemOf(
                            ECopyOptionItem.ECopyOptionItemKey.Copies)
                            .getSelectedValue();
                }

                @Override
                public ERemoteOperation.ERemoteParam color_effects_type() {
                    return optionContext.getCopyOptionItemOf(
                            ECopyOptionItem.ECopyOptionItemKey.ColorEffectsType)
                            .getSelectedChoice().param;
                }

                @Override
                public int copy_magnification() {
                    int v = optionContext.getCopyOptionItemOf(
                            ECopyOptionItem.ECopyOptionItemKey.CopyMagnification)
                            .getSelectedValue();
                    // The autofit choice is sent as a magnification of 0; any other selected value
                    // is sent unchanged.
                    return v == ECopyOptionItem.CopyMagnificationAutofitValue ? 0 : v;
                }

                @Override
                public int x_density() {
                    return optionContext.getCopyOptionItemOf(
                            ECopyOptionItem.ECopyOptionItemKey.XDensity)
                            .getSelectedValue();
                }

                @Override
                public ERemoteOperation.ERemoteParam print_x_bleed() {
                    return optionContext.getCopyOptionItemOf(
                            ECopyOptionItem.ECopyOptionItemKey.PrintXBleed)
                            .getSelectedChoice().param;
                }

                @Override
                public ERemoteOperation.ERemoteParam orientation() {
                    return ERemoteOperation.ERemoteParam.portrait;
                }

                @Override
                public ERemoteOperation.ERemoteParam print_x_dry_time() {
                    return ERemoteOperation.ERemoteParam.normal;
                }

                @Override
                public ERemoteOperation.ERemoteParam print_x_auto_pg() {
                    // Auto paper-guide is on only when the thick-paper setting equals 1.
                    return systemSettings.getThickPaper() == 1
                            ? ERemoteOperation.ERemoteParam.on : ERemoteOperation.ERemoteParam.off;
                }
            };
            // Takes a snapshot of the settings for the usage log before the request is sent.
            mCopyParams = getCopyParams(copyParameter);
            ERemoteCopy.ERemoteCopyResult r = operation.copy(copyParameter);
            if (r.success()) {
                jobToken = r.job_token();
            }
            return r;
        }
        // In Recover mode it asks only for the printer's job token list, and adopts
        // recoverJobToken only if that list contains it. A successful reply without the token
        // still returns success, with jobToken left as it was.
        ERemoteCopy.ERemoteCopyStatusResult r = operation.getStatus(new ERemoteCopy.IRemoteCopyStatusParameter() {
            @Override
            public String client_id() {
                return clientID;
            }

            @Override
            public String job_token() {
                return recoverJobToken;
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> keys() {
                ArrayList<ERemoteOperation.ERemoteParam> keys = new ArrayList<>();
                keys.add(ERemoteOperation.ERemoteParam.job_tokens);
                return keys;
            }
        });
        if (r.success()) {
            for (String token : r.job_tokens()) {
                if (token.equals(recoverJobToken)) {
                    jobToken = token;
                }
            }
        }
        return r;
    }

    /**
     * Converts the copy settings into strings for the usage log, logging autofit magnification
     * (sent as 0) as "-999". Any exception while reading the options gives null, and sendLog then
     * logs nothing.
     */
    private CopyParams getCopyParams(ERemoteCopy.IRemoteCopyParameter copyParameter) {
        try {
            CopyParams copyParams = new CopyParams();
            copyParams.colorMode = copyParameter.color_effects_type().toString();
            copyParams.density = Integer.toString(copyParameter.x_density());
            int ca = copyParameter.copy_magnification();
            copyParams.magnification = ca == 0 ? "-999" : Integer.toString(ca);
            copyParams.paperSize = copyParameter.print_media_size().toString();
            copyParams.paperType = copyParameter.print_media_type().toString();
            copyParams.printDevice = copyParameter.print_media_source().toString();
            copyParams.copyType = copyParameter.scan_content_type().toString();
            copyParams.copyQuality = copyParameter.print_quality().toString();
            return copyParams;
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Main polling loop: start or recover the job, then once per second send any pending cancel,
     * read status, update progress, build a resume request when one is needed, and publish.
     * result[0] is always set before the loop can end, because the first pass either returns or
     * assigns it.
     */
    @Override
    protected RemoteCopyTask.Result doInBackground(Void... arg0) {
        // The host address comes from the system settings, so they must be set before start.
        operation.setHostIP(systemSettings.getPrinterIPAddress());
        // One-element arrays let the anonymous resume request, whose resume runs outside this
        // loop, mark the job finished and set its result.
        final RemoteCopyTask.Result result[] = {null};
        final boolean finished[] = {false};
        boolean cancelSent = false;
        ERemoteOperation.ERemoteReasonResult copyResult = startCopy();
        if (!copyResult.success()) {
            return new Result(copyResult);
        }
        while (!finished[0]) {
            // cancelSent limits cancellation to one request; if the printer rejects it, the task
            // ends as Canceled without waiting for the job.
            if (cancelRequested && !cancelSent) {
                ERemoteOperation.ERemoteReasonResult r = operation.cancel(cancelParameter);
                if (!r.success()) {
                    return new Result(ERemoteOperation.ERemoteParam.canceled);
                }
                cancelSent = true;
            }
            ERemoteCopy.ERemoteCopyStatusResult statusResult = operation.getStatus(statusParameter);

            if (!statusResult.success()) {
                sendLog(progress.currentPages);
                return new Result(statusResult);
            }

            // Overwritten on every successful poll, so the last status read before the loop ends
            // decides the reported outcome.
            result[0] = new Result(statusResult.job_result());

            // notify progress
            progress.totalPages = statusResult.job_print_total_pages();
            progress.currentPages = statusResult.job_print_current_pages();
            // The page counter is kept at 1 or more for display; a reported 0 is shown as page 1.
            if (progress.currentPages < 1) {
                progress.currentPages = 1;
            }

            final ERemoteOperation.ERemoteParam jobState = statusResult.job_state();

            switch (jobState) {
                case scanning:
                    progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Scanning;
                    break;
                case copying:
                    progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Copying;
                    break;
                case canceling:
                    progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Canceling;
                    break;
                // The printer is waiting for the next original; the UI answers NextPageReady or
                // NextPageNotExist, which resumeExecute forwards through documentChanged.
                case nextpaper:
                    progress.resumeState = null;
                    progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Waiting2ndPage;
                    progress.resumeRequest = new ECopyComponent.ICopyInvalidateResumeRequest() {
                        @Override
                        public ECopyComponent.ICopyResumeRequest.StopReason getStopReason() {
                            return ECopyComponent.ICopyResumeRequest.StopReason.ChangePage;
                        }

                        @Override
                        public void resume(ECopyComponent.ICopyResumeRequest.ResumeState state) {
                            resumeNotify(state);
                        }

                        @Override
                        public void invalidate() {
                        }

                        @Override
                        public boolean isPossibleClearError() {
                            return false;
                        }
                    };
                    break;
                case finished:
                    // A finished job on a stopped printer, with no cancel sent, is not treated as
                    // done. It is logged and falls through, and the stopped branch below builds a
                    // resume request. Any other finished state ends the loop at once without a
                    // final progress update.
                    if(statusResult.printer_state() == ERemoteOperation.ERemoteParam.stopped &&
                            !cancelSent){
                        sendLog(progress.currentPages);
                    }else{
                        finished[0] = true;
                        continue;
                    }
                default:
                    break;
            }

            // try to notify a resumeRequest to ui thread
            switch (statusResult.printer_state()) {
                case stopped:
                    switch (jobState) {
                        case copying:
                        case scanning:
                        case finished:
                            progress.resumeState = null;
                            progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Stopped;
                            progress.resumeRequest = new ECopyComponent.ICopyInvalidateResumeRequest() {
                                @Override
                                public ECopyComponent.ICopyResumeRequest.StopReason getStopReason() {
                                    // Printer reasons take priority; scanner reasons are consulted
                                    // only when no printer reason is recognised.
                                    ECopyComponent.ICopyResumeRequest.StopReason reason =
                                            getPrinterStopReason(statusResult.printer_state_reasons());
                                    if (reason == ECopyComponent.ICopyResumeRequest.StopReason.None) {
                                        reason = getScannerStopReason(statusResult.scanner_state_reasons());
                                    }
                                    return reason;
                                }

                                @Override
                                public boolean isPossibleClearError() {
                                    // Paper and tray problems count as clearable and cover, ink
                                    // and other printer faults do not. With no printer reason, any
                                    // recognised scanner reason (always ScannerOtherError) counts
                                    // as clearable.
                                    switch (getPrinterStopReason(statusResult.printer_state_reasons())) {
                                        case PrinterMediaJamError:
                                        case PrinterMediaEmptyError:
                                        case PrinterInputTrayMissingError:
                                        case PrinterOutputAreaFullError:
                                            return true;
                                        case PrinterOtherError:
                                        case PrinterCoverOpenError:
                                        case PrinterMarkerSupplyEmptyError:
                                        case PrinterMarkerWasteFullError:
                                            return false;
                                        default:
                                            break;
                                    }
                                    switch (getScannerStopReason(statusResult.scanner_state_reasons())) {
                                        case ScannerMediaJamError:
                                        case ScannerMediaEmptyError:
                                        case ScannerMediaSizeMissmatchError:
                                        case ScannerOtherError:
                                            return true;
                                        default:
                                            return false;
                                    }
                                }

                                @Override
                                public void resume(ECopyComponent.ICopyResumeRequest.ResumeState state) {
                                    progress.taskProgress = ECopyComponent.ICopyStatusListener.CopyTaskProgress.Processing;
                                    publishProgress(progress);
                                    // if the paper is jammed at the last paper.
                                    // no copy/no scan state can be detected.
                                    // place the last operation for this problem
                                    if (progress.currentPages == progress.totalPages &&
                                            getPrinterStopReason(statusResult.printer_state_reasons()) ==
                                                    ECopyComponent.ICopyResumeRequest.StopReason.PrinterMediaJamError) {
                                        result[0] = new Result(ERemoteOperation.ERemoteParam.success);
                                        finished[0] = true;
                                        resumeNotify(ECopyComponent.ICopyResumeRequest.ResumeState.Cancel);
                                        statusListener.onFinished(ECopyComponent.ICopyStatusListener.CopyTaskType.Copy, result[0].taskResult);
                                        return;
                                    }
                                    resumeNotify(state);
                                }

                                @Override
                                public void invalidate() {
                                }
                            };
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // Progress must be published before resumeExecute blocks, so the listener receives the
            // resume request it is expected to answer.
            publishProgress(progress);
            resumeExecute();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result[0];
    }

    /**
     * Sends the copy settings and sheet count to the analytics service; it does nothing without a
     * context or without the settings snapshot taken in Copy mode.
     */
    private void sendLog(int numberOfSheet) {
        CopyParams params = mCopyParams;
        Context c = mContext;
        if (c == null || params == null) {
            return;
        }
        CommonLog commonLog = new CommonLog();
        commonLog.setConnectionType(c);
        commonLog.setPrinterName(c);
        commonLog.action = 8196;
        commonLog.numberOfSheet = numberOfSheet;
        ManualInjector.getAnalyticsInstance().sendCopySetting(ManualInjector.getCopySettingModel(params, commonLog));
    }

    /**
     * Receives the result returned by doInBackground, which is never null because of how the loop
     * assigns it.
     */
    @Override
    protected void onPostExecute(RemoteCopyTask.Result r) {
        statusListener.onFinished(ECopyComponent.ICopyStatusListener.CopyTaskType.Copy, r.taskResult);
    }

    /**
     * Copy submits a new job; Recover reattaches to the job named by recoverJobToken.
     */
    public enum CopyMode {
        Copy,
        Recover,
    }

    /**
     * Fields are written on the background thread and read by the listener and resume callbacks;
     * its monitor carries the resume handshake.
     */
    class Progress {
        int totalPages;
        int currentPages;
        ECopyComponent.ICopyResumeRequest.ResumeState resumeState;
        ECopyComponent.ICopyStatusListener.CopyTaskProgress taskProgress;
        ECopyComponent.ICopyInvalidateResumeRequest resumeRequest;
    }

    /**
     * Maps a printer reason to a listener result; none and success count as success and any reason
     * not listed becomes ErrorOther.
     */
    class Result {
        ECopyComponent.ICopyStatusListener.CopyTaskResult taskResult;

        void setResult(ERemoteOperation.ERemoteParam param) {
            switch (param) {
                case none:
                case success:
                    taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Succeed;
                    break;
                case canceled:
                    taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Canceled;
                    break;
                case busy:
                    taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Busy;
                    break;
                case illegal_combination:
                case memory_full:
                    taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther;
                    break;
                case remove_adf_paper:
                    taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.RemoveAdfPaper;
                    break;
                case set_adf_paper:
                case document_error:
                    taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther;
                    break;
                case x_failed_communication:
                    taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorCommunication;
                    break;
                case unknown_token:
                    taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther;
                    break;
                default:
                    taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther;
                    break;
            }
        }

        public Result(ERemoteOperation.ERemoteParam param) {
            setResult(param);
        }

        /**
         * A reply whose success entry is reported null is treated as a communication failure
         * rather than read for its reason.
         */
        public Result(ERemoteOperation.ERemoteReasonResult r) {
            if (r.isNull(ERemoteOperation.ERemoteParam.success)) {
                setResult(ERemoteOperation.ERemoteParam.x_failed_communication);
                return;
            }
            setResult(r.reason());
        }
    }
}
