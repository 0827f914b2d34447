/*
 * Runs one remote copy job on a network printer as a background task and reports its course to an
 * ICopyStatusListener. doInBackground either starts a new job or reattaches to an existing one. It
 * then polls the printer's status about once a second until the job reports finished, a status
 * request fails, or a cancel request cannot be sent. Each poll writes job and printer state into
 * the shared Progress object, which is published to the listener; when the job waits for the next
 * page or the printer stops, a resume request is attached to it. The listener answers through
 * resume(), which passes a ResumeState to resumeExecute through the progress monitor, and the
 * polling thread blocks there until an answer arrives or the printer's own state settles the
 * question. The system settings, client ID and option context are read by the background work, so
 * their setters run before start().
 */
package epson.print.rpcopy.Component.ecopycomponent;

import android.content.Context;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.CommonLog;

import epson.common.RxAsynctask;
import epson.print.Util.EPLog;
import epson.print.rpcopy.Component.ecopycomponent.ECopyComponent.ICopyStatusListener;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteCopy;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteOperation;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteOperation.ERemoteParam;
import epson.print.rpcopy.Component.eremoteoperation.ERemotePrinter;

import java.util.ArrayList;

import static epson.print.rpcopy.Component.eremoteoperation.ERemoteOperation.ERemoteParam.*;

class RemoteCopyTask extends RxAsynctask<Void, RemoteCopyTask.Progress, RemoteCopyTask.Result> implements ECopyComponent.ITask {
    /**
     * Filled only by startCopy in Copy mode, or left null when getCopyParams fails; sendLog does
     * nothing while it is null, so Recover mode never logs.
     */
    private RepeatCopyAnalyticsParams mCopyParams;
    /**
     * Used only by sendLog to fill connection type and printer name.
     */
    private Context mContext;

    /**
     * プログレス情報
     */
    class Progress {
        /**
         * Stays null until a job state maps to a progress value, and localPublishProgress drops
         * every update while it is null.
         */
        ECopyComponent.ICopyStatusListener.CopyTaskProgress
                taskProgress;
        /**
         * Set by the polling loop when the job needs a user decision; resumeExecute only waits
         * while it is non-null and clears it after acting.
         */
        ECopyComponent.ICopyInvalidateResumeRequest
                resumeRequest;
        /**
         * Written by resumeNotify under the progress monitor; null means no answer has been given
         * yet.
         */
        ECopyComponent.ICopyResumeRequest.ResumeState
                resumeState;
        int totalPages;     // コピー対象の総ページ数
        int currentPages;   // コピー済みページ数
    }

    /**
     * プリンターエラー情報を ICopyResumeRequest.StopReasons に変換する
     *
     * @param printer_state_reasons エラー状態リスト
     * @return ICopyResumeRequest.StopReasons
     */
    static
    ECopyComponent.ICopyResumeRequest.StopReason
    getPrinterStopReason(ArrayList<ERemoteParam> printer_state_reasons) {
        // The string field is written on the returned enum constant itself: none.string when no
        // reason matches, otherwise the matched param's string.
        ECopyComponent.ICopyResumeRequest.StopReason stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.None;
        stop_reason.string = none.string;
        // Each matching entry overwrites the previous one, so the last match wins; for
        // [media_jam_error, cover_open_error] the result is PrinterCoverOpenError carrying
        // cover_open_error's string.
        for(ERemoteParam param: printer_state_reasons) {
            boolean found = true;
            switch (param) {
                case output_area_full_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.PrinterOutputAreaFullError; break;
                // A missing input tray is reported as PrinterOtherError, not as a tray-specific
                // reason.
                case input_tray_missing_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.PrinterOtherError; break;
                case cover_open_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.PrinterCoverOpenError; break;
                case media_jam_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.PrinterMediaJamError; break; // 紙詰まり
                case media_empty_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.PrinterMediaEmptyError; break;
                case marker_supply_empty_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.PrinterMarkerSupplyEmptyError; break;
                case marker_waste_full_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.PrinterMarkerWasteFullError; break;
                case other_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.PrinterOtherError; break;

                // Unmatched reasons leave both the chosen reason and its string as they were.
                default: found = false; break;
            }
            if(found) {
                stop_reason.string = param.string;
            }
        }
        return stop_reason;
    }

    /**
     * スキャナ エラー情報を ICopyResumeRequest.StopReason に変換する
     *
     * @param scanner_state_reasons スキャナーエラー状態リスト
     * @return ICopyResumeRequest.StopReasons
     */
    static
    ECopyComponent.ICopyResumeRequest.StopReason
    getScannerStopReason(ArrayList<ERemoteParam> scanner_state_reasons) {
        // Unlike the printer mapping, every entry writes its string, even one that matches no
        // case.
        ECopyComponent.ICopyResumeRequest.StopReason stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.None;
        stop_reason.string = none.string;
        // For [other_error, X] with X unmatched, the result is ScannerOtherError carrying X's
        // string; for [X] alone it is None carrying X's string.
        for(ERemoteParam param: scanner_state_reasons) {
            switch (param) {
                // どれも ScannerOtherError にする
                case media_empty_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.ScannerOtherError; break;
                case media_jam_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.ScannerOtherError; break;
                case media_size_missmatch_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.ScannerOtherError; break;
                case other_error: stop_reason = ECopyComponent.ICopyResumeRequest.StopReason.ScannerOtherError; break;

                default: break;
            }
            stop_reason.string = param.string;
        }
        return stop_reason;
    }

    /**
     * プログレス情報
     */
    Progress progress = new Progress();

    /**
     * コンストラクタで指定されるステータスリスナ
     */
    ECopyComponent.ICopyStatusListener statusListener;

    /**
     * プリンタ操作のオペレーション
     */
    ERemoteCopy operation = new ERemoteCopy();

    /**
     * コピーを開始するか、既存ジョブに復帰するかを指定するオプション
     */
    public enum CopyMode {
        /**
         * Starts a new job with the current option context.
         */
        Copy,
        /**
         * Reattaches to the job whose token was passed to the constructor, if the printer still
         * lists it.
         */
        Recover,
    }

    /**
     * タスク実行時にコピーを開始するか既存ジョブに復帰するかを指定する
     */
    CopyMode copyMode;

    /**
     * タスク実行時に構成するリカバー要求ジョブ・トークン
     */
    String recoverJobToken;

    /**
     * 実行中ジョブのジョブ・トークン
     */
    String jobToken;

    /**
     * キャンセル要求処理が要求されていれば true
     */
    boolean cancelRequested;

    /**
     * Passes an empty recover token, which only Recover mode reads.
     */
    public
    RemoteCopyTask(CopyMode mode, ECopyComponent.ICopyStatusListener iProcessListener, Context context) {
        this(mode, "", iProcessListener, context);
    }

    public
    RemoteCopyTask(CopyMode mode, String jobToken, ECopyComponent.ICopyStatusListener iProcessListener, Context context) {
        this.statusListener = iProcessListener;
        this.copyMode = mode;
        // Kept apart from jobToken, which startCopy sets only once the printer confirms the job.
        this.recoverJobToken = jobToken;
        this.mContext = context;
    }

    @Override
    public ECopyComponent.ICopyCancelRequest start() {
        // Runs onPreExecute and then doInBackground on the task's threads; this call returns at
        // once.
        super.execute();
        return new ECopyComponent.ICopyCancelRequest() {
            // Only raises the flag; the cancel request itself is sent at the top of the next
            // polling pass, and only once.
            @Override public void cancel() {
                synchronized (this) {
                    cancelRequested = true;
                }
            }
        };
    }

    /**
     * 内部ユーティリティ
     */
    ECopyComponent.ICopySystemSettings systemSettings;
    /**
     * Needed before start: doInBackground reads the printer IP from it and print_x_auto_pg reads
     * the thick-paper setting.
     */
    @Override public void setSystemSettings(ECopyComponent.ICopySystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }
    @Override public void setRequestConnectionTimeout(int msec) {
        // Applies to the copy operation; ClearError copies the same timeout onto its separate
        // printer object.
        operation.setRequestConnectionTimeout(msec);
    }

    /**
     * リモートオペレーション用識別子
     */
    String clientID;
    /**
     * Sent as client_id in every request this task builds.
     */
    @Override public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    /**
     * リモートオペレーション用属性
     */
    ECopyOptionContext optionContext;
    /**
     * Read only in Copy mode, both for the job parameters and for the log fields.
     */
    @Override public void setOptionContext(ECopyOptionContext context) {
        this.optionContext = context;
    }

    /**
     * Asynctaskコールバック
     */
    ERemoteCopy.IRemoteCancelParameter cancelParameter;
    /**
     * Both parameter objects are built once in onPreExecute and reused by every status and cancel
     * request.
     */
    ERemoteCopy.IRemoteCopyStatusParameter statusParameter;

    @Override
    protected void onPreExecute() {
        // オペレーションリクエストで繰り返し使う構造体を準備する
        cancelParameter = new ERemoteCopy.IRemoteCancelParameter() {
            // The getters read the fields on each call, so the jobToken that startCopy sets later
            // is what gets sent.
            @Override public String client_id() { return clientID; }
            @Override public String job_token() { return jobToken; }
        };
        statusParameter = new ERemoteCopy.IRemoteCopyStatusParameter() {
            @Override public String client_id() { return clientID; }
            @Override public String job_token() { return jobToken; }
            // A new list is built on every call; these nine keys supply everything the polling
            // loop and the stop-reason mapping read.
            @Override public ArrayList<ERemoteParam> keys() {
                ArrayList<ERemoteParam> keys = new ArrayList<>();
                keys.add(job_state);
                keys.add(job_result);
                keys.add(job_tokens);
                keys.add(printer_state);
                keys.add(printer_state_reasons);
                keys.add(scanner_state);
                keys.add(scanner_state_reasons);
                keys.add(job_print_total_pages);
                keys.add(job_print_current_pages);
                return keys;
            }
        };

        // Runs before the background work, so the listener always gets onStarted before any
        // progress or finish call.
        statusListener.onStarted(ICopyStatusListener.CopyTaskType.Copy);
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        // Only the first value is used; localPublishProgress always passes the single shared
        // Progress object.
        RemoteCopyTask.Progress progress = values[0];
        statusListener.onProcessed(ICopyStatusListener.CopyTaskType.Copy,
                progress.totalPages,
                progress.currentPages,
                progress.taskProgress,
                progress.resumeRequest);
    }

    /**
     * ResumeRequest から通知される resume() メソッドを実装する、
     * ResumeState を設定して notify() で resumeExecute() を通知する
     */
    void
    resumeNotify(ECopyComponent.ICopyResumeRequest.ResumeState state) {
        // The notify wakes resumeExecute's timed wait early; the lock is reentrant, so
        // resumeExecute can also call this from inside its own synchronized block.
        synchronized (progress) {
            progress.resumeState = state;
            progress.notify();
        }
    }

    /**
     * resumeNotify() で設定された resumeState に応じた処理を実行する
     */
    void
    resumeExecute() {
        // Returns at once when no request is pending, so the polling loop is not delayed.
        if(progress.resumeRequest == null) return;

        // stop reasonが変わるまで待機
        synchronized (progress) {
            // Ends as soon as any path sets resumeState, whether through the listener's resume()
            // or through the status checks below.
            while(progress.resumeState == null) {
                try {
                    // The timed wait releases the monitor, so a resumeNotify from another thread
                    // can get in; otherwise it wakes after one second to poll the printer.
                    progress.wait(1000);
                    // 一旦プリンタに状況を取得しにいってstop reasonが変わっているかを確認
                    ERemoteCopy.ERemoteCopyStatusResult statusResult = operation.getStatus(statusParameter);
                    switch(statusResult.printer_state()) {
                        case none: break;
                        case print_data_accepted: break;
                        case clearing_error: break;
                        // Idle here means the stop has resolved on the printer side, so the
                        // pending request is answered with Cancel; resumeState is now set and the
                        // loop exits.
                        case idle: // 変わったらresumeNotifyを呼ぶ(RemoteなのでCancelにすればいい)
                            progress.taskProgress = ICopyStatusListener.CopyTaskProgress.Processing;
                            localPublishProgress(progress);
                            resumeNotify(ECopyComponent.ICopyResumeRequest.ResumeState.Cancel);
                            continue; // continueしているので↑にwait()で移動
                        case stopped: // 状況が変わっていれば続きはresumeNotifyの処理に任せる
                            // A different reason leaves resumeState null and the old request in
                            // place; the next polling pass builds a new request from the fresh
                            // reasons if the printer is still stopped.
                            if(!progress.resumeRequest.getStopReason().equals(getPrinterStopReason(statusResult.printer_state_reasons()))) {
                                return;
                            }
                            // 同じStopReasonだったら待ち続けて続きを実行する
                            continue; // 同じStopReasonなので↑にwait()で移動
                        // Answers ClearError on the user's behalf, so the switch below runs the
                        // clear-error request and waits for processing.
                        case processing: // 処理を続けていいのでClearErrorにする
                            progress.taskProgress = ICopyStatusListener.CopyTaskProgress.Processing;
                            localPublishProgress(progress);
                            resumeNotify(ECopyComponent.ICopyResumeRequest.ResumeState.ClearError);
                            continue; // continueしているので↑にwait()で移動
                    }

                }
                catch (InterruptedException e) {
                    // An interrupt ends the wait without an answer.
                    e.printStackTrace();
                    break;
                }
            }
        }
        // ResumeState に応じた処理を実行する
        switch(progress.resumeState) {
            // Only sets the flag; the polling loop sends the actual cancel on its next pass.
            case Cancel: // キャンセル要求が指定された
                cancelRequested = true;
                break;

            case NextPageReady: // 次の読み取り対象ドキュメントが クライアントに準備されている、プリンタへの送信を続行する
            case NextPageNotExist: // 次の読み取り対象ドキュメントがない、結果統計へ移行する
                // Tells the printer whether another original follows, and ignores the success
                // result.
                operation.documentChanged(new ERemoteCopy.IRemoteCopyDocumentChangedParameter() {
                    @Override public String client_id() {return clientID;}
                    @Override public String job_token() {return jobToken;}
                    // Evaluated while resumeState still holds the answer: NextPageReady sends
                    // true, NextPageNotExist sends false.
                    @Override public boolean next_document() {return progress.resumeState == ECopyComponent.ICopyResumeRequest.ResumeState.NextPageReady;}
                }).success();
                break;

            case ClearError: // ユーザによるエラー除去が通知された
                // A separate printer object aimed at the same host and using the same timeout
                // issues the clear-error request.
                ERemotePrinter printer = new ERemotePrinter();
                printer.setHostIP(operation.getHostIP());
                printer.setRequestConnectionTimeout(operation.getRequestConnectionTimeout());
                printer.clearError(new ERemoteOperation.IRemoteOperationParameter() {
                    @Override
                    public String client_id() {return clientID;}
                });
                // printer_state が idle → processing に状態遷移するまで5秒程度ずつ６回ほどステータス取得を繰り返す
                for(int i = 0; i < 6; i++) {
                    // At most six polls with a five-second sleep after each miss, so the wait is
                    // bounded at about 30 seconds plus request time.
                    if(operation.getStatus(statusParameter).printer_state().equals(processing)) {
                        break;
                    }
                    try {
                        // An interrupt here only skips the rest of that sleep; polling goes on.
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        // 処理を実行したのでクリアする
        progress.resumeState = null;
        // Clearing both lets a later poll build a fresh request, and until then resumeExecute
        // returns at once.
        progress.resumeRequest = null;
    }

    /**
     * リモートコピーを開始する
     */
    ERemoteOperation.ERemoteReasonResult startCopy() {
        // Returns a result whose success() tells doInBackground whether to start polling.
        if(copyMode == CopyMode.Copy) {
            ERemoteCopy.IRemoteCopyParameter
                    optionParameter = new ERemoteCopy.IRemoteCopyParameter() {

                        @Override public String client_id() { return clientID; }
                        // The parameter getters read the option context when the copy request
                        // calls them, not when this object is built.
                        @Override public ERemoteParam layout() { return ECopyOptionItem.layoutOf(optionContext.getCopyType()); }
                        @Override public ERemoteParam scan_sides() { return optionContext.getCopyOptionsResult().parameter_default(scan_sides); }
                        @Override public ERemoteParam print_sides() { return optionContext.getCopyOptionsResult().parameter_default(print_sides); }
                        @Override public ERemoteParam scan_media_size() { return optionContext.getCopyOptionsResult().parameter_default(scan_media_size); }
                        @Override public ERemoteParam print_media_type() { return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaType).getSelectedChoice().param; }
                        @Override public ERemoteParam print_media_size() { return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaSize).getSelectedChoice().param; }
                        @Override public ERemoteParam print_media_source() { return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaSource).getSelectedChoice().param; }
                        @Override public ERemoteParam print_quality() { return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintQuality).getSelectedChoice().param; }
                        @Override public ERemoteParam print_sheet_collate() { return optionContext.getCopyOptionsResult().parameter_default(print_sheet_collate); }
                        // Copies and density are numeric selections; the other items send the
                        // param of the selected choice.
                        @Override public int copies() { return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.Copies).getSelectedValue(); }
                        @Override public ERemoteParam color_effects_type() { return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.ColorEffectsType).getSelectedChoice().param; }
                        @Override public int x_density() { return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XDensity).getSelectedValue(); }
                        // Orientation, dry time, bleed, content type and magnification are fixed
                        // here regardless of the options.
                        @Override public ERemoteParam orientation() { return portrait; }
                        @Override public ERemoteParam print_x_bleed() { return null; }
                        @Override public ERemoteParam print_x_dry_time() { return normal; }
                        @Override public ERemoteParam scan_content_type() { return null; }
                        @Override public int copy_magnification() { return 0; }
                        @Override
                        public ERemoteParam print_x_auto_pg() {
                            // A thick-paper setting of 1 sends on; any other value sends off.
                            if (systemSettings.getThickPaper() == 1)
                                return on;
                            else
                                return off;
                        }
                    };
            // コピー設定状態を変数に保持する
            ERemoteOperation.ERemoteParam COPY_LAYOUT = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.RepeatLayout).getSelectedChoice().param;
            // The five repeat-layout values are read once and passed to both the analytics log and
            // the copy request, so both see the same settings.
            ERemoteOperation.ERemoteParam COPY_BACKGROUND_FILTER = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.RemoveBackground).getSelectedChoice().param;
            ERemoteOperation.ERemoteParam COPY_X_CUT_LINE = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XCutLine).getSelectedChoice().param;
            ERemoteOperation.ERemoteParam COPY_X_CUT_LINE_STYLE = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XCutLineStyle).getSelectedChoice().param;
            ERemoteOperation.ERemoteParam COPY_X_CUT_LINE_WEIGHT = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XCutLineWeight).getSelectedChoice().param;

            // 連続コピー時のログ用
            mCopyParams = getCopyParams(optionParameter, COPY_LAYOUT, COPY_BACKGROUND_FILTER, COPY_X_CUT_LINE,
                    COPY_X_CUT_LINE_STYLE, COPY_X_CUT_LINE_WEIGHT);
            // The analytics params are built before this call, so the log fields reflect the
            // requested settings even when the copy fails.
            ERemoteCopy.ERemoteCopyResult result = operation.copy(optionParameter, COPY_LAYOUT, COPY_BACKGROUND_FILTER, COPY_X_CUT_LINE, COPY_X_CUT_LINE_STYLE, COPY_X_CUT_LINE_WEIGHT);
            // Without success jobToken stays null, and doInBackground returns the error before any
            // status request uses it.
            if (result.success()) jobToken = result.job_token();
            return result;
        }
        else {
            // This request uses its own parameter with the recover token and asks only for the job
            // token list.
            ERemoteCopy.ERemoteCopyStatusResult result = operation.getStatus(new ERemoteCopy.IRemoteCopyStatusParameter() {
                @Override public String client_id() {return clientID;}
                @Override public String job_token() {return recoverJobToken;}
                @Override public ArrayList<ERemoteParam> keys() {
                    ArrayList<ERemoteParam> keys = new ArrayList<>();
                    keys.add(job_tokens);
                    return keys;
                }
            });
            if(result.success()) {
                // jobToken is set only if the printer still lists the token; otherwise it stays
                // null although the returned result may report success.
                for(String job_token: result.job_tokens()) {
                    if(job_token.equals(recoverJobToken)) {
                        jobToken = job_token;
                    }
                }
            }
            return result;
        }
    }

    /**
     * 連続コピー実行時のログを送信する
     * @param numberOfSheet 印刷枚数
     */
    private
    void sendLog(int numberOfSheet) {
        // Copies the fields to locals so the null check and the later use see the same values.
        RepeatCopyAnalyticsParams params = mCopyParams;
        Context context = mContext;
        if (context == null || params == null) {
            return;
        }
        CommonLog commonLog = new CommonLog();
        commonLog.setConnectionType(context);
        commonLog.setPrinterName(context);
        // The action code and the sheet count are the only values set directly on the log entry.
        commonLog.action = 8198;
        commonLog.numberOfSheet = numberOfSheet;

        // The repeat-copy settings and the common log entry are combined into one model and sent
        // together.
        ManualInjector.getAnalyticsInstance()
                .sendRepeatCopySetting(ManualInjector.getRepeatCopySettingModel(params, commonLog));
    }

    private
    RepeatCopyAnalyticsParams getCopyParams(ERemoteCopy.IRemoteCopyParameter optionParameter,
                                            ERemoteOperation.ERemoteParam COPY_LAYOUT,
                                            ERemoteOperation.ERemoteParam COPY_BACKGROUND_FILTER,
                                            ERemoteOperation.ERemoteParam COPY_X_CUT_LINE,
                                            ERemoteOperation.ERemoteParam COPY_X_CUT_LINE_STYLE,
                                            ERemoteOperation.ERemoteParam COPY_X_CUT_LINE_WEIGHT) {
        // Any failure in reading the values, such as a null selection, returns null, which turns
        // sendLog into a no-op.
        try {
            RepeatCopyAnalyticsParams params = new RepeatCopyAnalyticsParams();
            params.colorMode = optionParameter.color_effects_type().toString();
            params.density = Integer.toString(optionParameter.x_density());
            params.repeatLayout = COPY_LAYOUT.toString();
            params.paperSize = optionParameter.print_media_size().toString();
            params.paperType = optionParameter.print_media_type().toString();
            params.printDevice = optionParameter.print_media_source().toString();
            params.copyQuality = optionParameter.print_quality().toString();
            params.removeBackground = COPY_BACKGROUND_FILTER.toString();

            // With cut line absent or dash, only the eight base fields are filled; with off,
            // XCutLine is recorded but style and weight stay unset.
            if (COPY_X_CUT_LINE == null || COPY_X_CUT_LINE == dash) {
                return params;
            }

            params.XCutLine = COPY_X_CUT_LINE.toString();
            // Style and weight are recorded only when the cut line is on.
            if (COPY_X_CUT_LINE == on) {
                params.XCutLineStyle = COPY_X_CUT_LINE_STYLE.toString();
                params.XCutLineWeight = COPY_X_CUT_LINE_WEIGHT.toString();
            }

            return params;
        } catch (Throwable th) {
            return null;
        }
    }

    @Override
    protected Result doInBackground(Void... voids) {
        // Needs setSystemSettings to have been called; every later request goes to this address.
        operation.setHostIP(systemSettings.getPrinterIPAddress());

        // 再開要求のコールバックからも書き換えるため配列で保持する
        Result[] result = {null};
        // Single-element arrays let the resume callback built below change the result and end the
        // loop, since locals captured by an inner class cannot be reassigned.
        boolean[] finished = {false};
        // リモートオペレーションを開始する
        ERemoteOperation.ERemoteReasonResult operationResult = startCopy();
        // A start or reattach failure returns before any polling, with the Result mapped from its
        // reason.
        if(!operationResult.success()) {
            result[0] = new Result(operationResult);
            return result[0]; // エラー
        }

        // キャンセルしたかどうかを示すフラグ
        boolean cancelOperated = false;
        // Each pass polls status, publishes progress, handles any pending resume request and
        // sleeps one second.
        while(!finished[0]) {
            if(cancelRequested && !cancelOperated) {
                // キャンセルリクエストが来ているがキャンセルオペレーションが実行されていなければキャンセルする
                if(!operation.cancel(cancelParameter).success()) {
                    // A cancel request that fails ends the task with a canceled result instead of
                    // polling on.
                    result[0] = new Result(ERemoteOperation.ERemoteParam.canceled); // 終了
                    break;
                }
                // Marks the cancel as sent, so later passes only poll until the job reports
                // finished.
                cancelOperated = true;
            }

            // ステータスを取得
            ERemoteCopy.ERemoteCopyStatusResult statusResult = operation.getStatus(statusParameter);
            // A failed status request ends the task after logging the pages counted so far.
            if(!statusResult.success()) {
                //（未印刷の分を加味して）コピー後のジョブログに反映
                sendLog(progress.currentPages);

                result[0] = new Result(statusResult);
                break; // エラー
            }

            // Replaced on every pass, so a normal finish returns the job_result of the last poll.
            result[0] = new Result(statusResult.job_result());
            progress.totalPages = statusResult.job_print_total_pages();
            progress.currentPages = statusResult.job_print_current_pages();
            // A printer reporting 0 of 3 pages shows as 1 of 3.
            if (progress.currentPages < 1) progress.currentPages = 1;

            ERemoteOperation.ERemoteParam job_state = statusResult.job_state();
            // States not handled here keep the previous taskProgress.
            switch(job_state) {
                case none: break; // 未知の状態
                case idle: break; // アイドル状態

                case nextpaper: // 次フェーズの読み取り待機
                    // Resetting resumeState keeps an older answer from being reused for this page
                    // change.
                    progress.resumeState = null;
                    progress.taskProgress = ICopyStatusListener.CopyTaskProgress.Waiting2ndPage;
                    progress.resumeRequest = new ECopyComponent.ICopyInvalidateResumeRequest() {
                        // ChangePage is fixed here, so the stop-reason comparison in resumeExecute
                        // never matches printer reasons for this request.
                        @Override public ECopyComponent.ICopyResumeRequest.StopReason getStopReason() { return ECopyComponent.ICopyResumeRequest.StopReason.ChangePage; }
                        @Override public boolean isPossibleClearError() { return false; }
                        // Passes the answer straight through; NextPageReady or NextPageNotExist
                        // leads to the document-changed request in resumeExecute.
                        @Override public void resume(ECopyComponent.ICopyResumeRequest.ResumeState state) { resumeNotify(state); }
                        @Override public void invalidate() { }

                    };
                    break;
                case finished: // リモートオペレーションの終了
                    // キャンセル前にプリンターが停止していればログを送信して停止処理を続ける
                    if(statusResult.printer_state() == stopped && !cancelOperated) {
                        //（未印刷の分を加味して）コピー後のジョブログに反映
                        sendLog(progress.currentPages);
                    } else {
                        // Ends the loop when the printer is not stopped, or when a cancel has
                        // already been sent.
                        finished[0] = true;
                        continue; // whileを抜ける
                    }
                    // A stopped printer without a cancel keeps the loop running, and the stopped
                    // case below attaches a resume request.
                    break;

                case copying: // コピー印刷中
                    progress.taskProgress = ICopyStatusListener.CopyTaskProgress.Copying;
                    break;
                case scanning: // コピーのためにスキャン中
                    progress.taskProgress = ICopyStatusListener.CopyTaskProgress.Scanning;
                    break;
                case canceling: // キャンセル実行中
                    progress.taskProgress = ICopyStatusListener.CopyTaskProgress.Canceling;
                    break;
            }
            // Only a stopped printer changes progress here; the other printer states leave it as
            // the job-state switch set it.
            switch(statusResult.printer_state()) {
                case none: break; // 未知の状態
                case processing: break;
                case idle: break; // アイドル状態
                case clearing_error: break;
                case print_data_accepted: break;
                case stopped:
                    // A stop during other job states keeps whatever request is already pending.
                    switch(job_state) {
                        case copying:
                        case scanning:
                        case finished:
                            progress.resumeState = null;
                            progress.taskProgress = ICopyStatusListener.CopyTaskProgress.Stopped;
                            // Captures this pass's status result, so the reason and clear-error
                            // answer reflect the moment of the stop, not later polls.
                            progress.resumeRequest = new ECopyComponent.ICopyInvalidateResumeRequest() {
                                @Override public ECopyComponent.ICopyResumeRequest.StopReason getStopReason() {
                                    // The printer reason takes priority; scanner reasons are read
                                    // only when no printer reason matched.
                                    ECopyComponent.ICopyResumeRequest.StopReason reason = getPrinterStopReason(statusResult.printer_state_reasons());
                                    if(reason == ECopyComponent.ICopyResumeRequest.StopReason.None) {
                                        reason = getScannerStopReason(statusResult.scanner_state_reasons());
                                    }
                                    return reason; }
                                // Printer reasons are checked first, for example a media jam gives
                                // true and an open cover gives false.
                                @Override public boolean isPossibleClearError() {// 即応答にはエラーを含んでいるのでその内容で正規化
                                    switch(getPrinterStopReason(statusResult.printer_state_reasons())) {
                                        case None: break;

                                        case PrinterOutputAreaFullError: return true;
                                        case PrinterCoverOpenError: return false;
                                        case PrinterOtherError: return false;
                                        case PrinterMediaJamError: return true;
                                        case PrinterMediaEmptyError: return true;
                                        case PrinterInputTrayMissingError: return true;
                                        case PrinterMarkerSupplyEmptyError: return false; // インク
                                        case PrinterMarkerWasteFullError: return false;
                                    }
                                    // スキャナーの状態
                                    switch(getScannerStopReason(statusResult.scanner_state_reasons())) {
                                        // When the printer gives None, any scanner reason other
                                        // than None gives true, because getScannerStopReason
                                        // returns only None or ScannerOtherError.
                                        case None: break;

                                        case ScannerMediaJamError: return true;
                                        case ScannerMediaEmptyError: return true;
                                        case ScannerMediaSizeMissmatchError: return true;
                                        case ScannerOtherError: return true;
                                    }
                                    // No reason at all means there is no error to clear.
                                    return false;
                                }
                                // Publishes Processing on the caller's thread before answering, so
                                // the listener sees the task move on at once.
                                @Override public void resume(ECopyComponent.ICopyResumeRequest.ResumeState state) {
                                    progress.taskProgress = ICopyStatusListener.CopyTaskProgress.Processing; localPublishProgress(progress);
                                    // 最後の一枚を排紙途中で止まった場合、完了扱いとする
                                    if (progress.currentPages == progress.totalPages && getPrinterStopReason(statusResult.printer_state_reasons()) == ECopyComponent.ICopyResumeRequest.StopReason.PrinterMediaJamError) {
                                        // With 3 of 3 pages counted and a media jam reported, the
                                        // job is taken as complete with a success result.
                                        result[0] = new Result(ERemoteOperation.ERemoteParam.success);
                                        finished[0] = true;
                                        // Fills resumeState so the blocked resumeExecute exits;
                                        // because finished is already true, the loop ends before
                                        // the flag this sets can send a cancel.
                                        resumeNotify(ECopyComponent.ICopyResumeRequest.ResumeState.Cancel);
                                        // Reports the finish directly from the thread that called
                                        // resume.
                                        statusListener.onFinished(ICopyStatusListener.CopyTaskType.Copy, result[0].taskResult);
                                        return;
                                    }
                                    // All other cases hand the user's answer to resumeExecute
                                    // unchanged.
                                    resumeNotify(state);
                                }
                                @Override public void invalidate() { }
                            };
                            break;
                        default: break;
                    }
                    break;
            }

            // プログレス情報を発報する
            localPublishProgress(progress);

            // 再開要求があればそれに応じた処理を実行する
            resumeExecute();

            // wait
            try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
        }

        // Every path that reaches here has set the result, either on a break or at least once from
        // job_result.
        return result[0];
    }

    /**
     * taskProgress が設定されている場合のみプログレス情報を発報する
     */
    private void localPublishProgress(Progress... values) {
        // Early polls in the none or idle job state reach here with no progress value and are only
        // logged.
        if (values[0].taskProgress == null) {
            EPLog.e("RemoteCOpyTask", "Error: Progress.taskProgress == null");
            return;
        }
        // Runs onProgressUpdate, which forwards the shared Progress fields to the listener.
        publishProgress(values);
    }

    @Override
    protected void onPostExecute(Result result) {
        // The result is never null here, since doInBackground sets it on every path.
        statusListener.onFinished(ICopyStatusListener.CopyTaskType.Copy, result.taskResult);
    }

    /**
     * タスクの結果状態
     */
    class Result {
        /**
         * Set only through setResult, from a job_result or reason param.
         */
        ECopyComponent.ICopyStatusListener.CopyTaskResult
                taskResult;
        /**
         * 結果状態を設定する
         */
        void setResult(ERemoteOperation.ERemoteParam param) {
            switch (param) {
                // A job that reports no result counts as success, like an explicit success.
                case none: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Succeed; break;
                case success: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Succeed; break;
                case canceled: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Canceled; break;
                case busy: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.Busy; break;
                case illegal_combination: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther; break;
                case memory_full: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther; break;
                case remove_adf_paper: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.RemoveAdfPaper; break;
                case set_adf_paper: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther; break;
                case document_error: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther; break;
                case x_failed_communication: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorCommunication; break;
                case unknown_token: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther; break;
                // Any param not listed, including a null-free unknown value, maps to ErrorOther.
                default: taskResult = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther; break;
            }
        }

        /**
         * 結果リザルトから結果を設定するコンストラクタ
         */
        public Result(ERemoteOperation.ERemoteParam param) {
            setResult(param);
        }

        public Result(ERemoteOperation.ERemoteReasonResult reasonResult) {
            // A reply with no success entry is treated as a communication failure; otherwise the
            // reply's own reason is mapped.
            if(reasonResult.isNull(ERemoteOperation.ERemoteParam.success)) {
                // 通信エラー
                setResult(ERemoteOperation.ERemoteParam.x_failed_communication);
            }
            else {
                setResult(reasonResult.reason());
            }
        }
    }
}
