/*
 * Polls one device for its printer and scanner state and reports the outcome once to a status
 * listener. The caller sets the system settings, the client ID and optionally a connection
 * timeout, then calls start. doInBackground reads the printer IP from the settings, so
 * setSystemSettings must come before start. A device status request asks for printer and scanner
 * states and reasons; only if it succeeds does a second copy status request fetch job tokens,
 * using the same host and timeout. The remote values are mapped onto the listener's state and
 * reason types, and onPostExecute passes the six collected values to the listener.
 */
package epson.print.copy.Component.ecopycomponent;

import epson.common.RxAsynctask;
import epson.print.copy.Component.eremoteoperation.ERemoteCopy;
import epson.print.copy.Component.eremoteoperation.ERemoteDevice;
import epson.print.copy.Component.eremoteoperation.ERemoteOperation;

import java.util.ArrayList;

/**
 * Serves as both the asynchronous job and the component's task handle. start returns null, so
 * callers get no cancel request from it.
 */
class RemoteDeviceTask extends RxAsynctask<Void, Void, RemoteDeviceTask.Result> implements ECopyComponent.ITask {
    /**
     * Carries the values gathered in doInBackground to onPostExecute. Both the success path and
     * the failure path assign every field.
     */
    class Result {
        ECopyComponent.ICopyDeviceStatusListener.Connection connetion;
        ECopyComponent.ICopyDeviceStatusListener.DeviceState printer;
        ECopyComponent.ICopyDeviceStatusListener.DeviceState scanner;
        ArrayList<ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason> printerReasons;
        ArrayList<ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason> scannerReasons;
        ArrayList<String> jobTokens;
    }

    /**
     * Holds the host IP and request timeout for this task. getJobTokens copies both from here, so
     * they must be set before it runs.
     */
    ERemoteDevice operation = new ERemoteDevice();

    ECopyComponent.ICopySystemSettings systemSettings;
    ECopyComponent.ICopyDeviceStatusListener statusListener;
    String clientID;
    ECopyOptionContext optionContext;

    /**
     * The listener is required, because onPostExecute calls it without a null check.
     */
    public RemoteDeviceTask(ECopyComponent.ICopyDeviceStatusListener listener) {
        statusListener = listener;
    }

    @Override
    public ECopyComponent.ICopyCancelRequest start() {
        execute();
        return null;
    }

    @Override
    public void setSystemSettings(ECopyComponent.ICopySystemSettings settings) {
        systemSettings = settings;
    }

    @Override
    public void setRequestConnectionTimeout(int timeout){
        // The timeout is stored on the shared operation, so it also reaches the copy status
        // request in getJobTokens, as long as this is called before start.
        operation.setRequestConnectionTimeout(timeout);
    }

    @Override
    public void setClientID(String id) {
        clientID = id;
    }

    @Override
    public void setOptionContext(ECopyOptionContext context) { optionContext = context; }

    /**
     * Maps a remote state value to the listener's state. Any value other than idle, processing or
     * stopped falls back to Stopped, and a null value throws NullPointerException at the switch.
     */
    ECopyComponent.ICopyDeviceStatusListener.DeviceState getDeviceState(ERemoteOperation.ERemoteParam val) {
        ECopyComponent.ICopyDeviceStatusListener.DeviceState result = ECopyComponent.ICopyDeviceStatusListener.DeviceState.Stopped;
        switch (val) {
            case idle:
                result = ECopyComponent.ICopyDeviceStatusListener.DeviceState.Idle;
                break;
            case processing:
                result = ECopyComponent.ICopyDeviceStatusListener.DeviceState.Processing;
                break;
            case stopped:
                result = ECopyComponent.ICopyDeviceStatusListener.DeviceState.Stopped;
                break;
        }
        return result;
    }

    /**
     * Builds the one-entry reason list used when the device status request fails: a single
     * OtherError carrying other_error's string.
     */
    ArrayList<ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason> getPrinterErrorReasons() {
        ArrayList<ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason> result = new ArrayList<ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason>();
        ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.OtherError;
        reason.string = ERemoteOperation.ERemoteParam.other_error.string;
        result.add(reason);
        return result;
    }

    /**
     * Converts each remote reason to the printer reason type, keeping input order and copying each
     * raw value's string. For example, [media_jam_error, cover_open] yields [MediaJamError,
     * CoverOpen]. A scanner-only value such as media_size_missmatch_error has no printer case and
     * becomes OtherError. An empty input gives an empty list.
     */
    ArrayList<ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason> getPrinterReasons(ArrayList<ERemoteOperation.ERemoteParam> values) {
        ArrayList<ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason> result = new ArrayList<ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason>();
        for (ERemoteOperation.ERemoteParam val : values) {
            ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.None;
            switch (val) {
                case none:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.None;
                    break;
                case marker_supply_empty_error:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.MarkerSupplyEmptyError;
                    break;
                case marker_waste_full_error:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.MarkerWasteFullError;
                    break;
                case media_jam_error:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.MediaJamError;
                    break;
                case media_empty_error:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.MediaEmptyError;
                    break;
                case input_tray_missing_error:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.InputTrayMissingError;
                    break;
                case cover_open_error:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.CoverOpenError;
                    break;
                case output_area_full_error:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.OutputAreaFullError;
                    break;
                case marker_supply_low_warning:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.MarkerSupplyLowWarning;
                    break;
                case cover_open:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.CoverOpen;
                    break;
                case other_error:
                default:
                    reason = ECopyComponent.ICopyDeviceStatusListener.PrinterStateReason.OtherError;
                    break;
            }
            // This runs after every branch, including default, so an unmapped value still carries
            // the device's own reason text.
            reason.string = val.string;
            result.add(reason);
        }

        return result;
    }

    /**
     * Scanner counterpart of getPrinterErrorReasons, used when the device status request fails.
     */
    ArrayList<ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason> getScannerErrorReasons() {
        ArrayList<ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason> result = new ArrayList<ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason>();
        ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason reason = ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason.OtherError;
        reason.string = ERemoteOperation.ERemoteParam.other_error.string;
        result.add(reason);
        return result;
    }

    /**
     * Same scheme as getPrinterReasons with the scanner's smaller set. Printer-only values such as
     * cover_open_error or marker_supply_empty_error map to OtherError here.
     */
    ArrayList<ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason> getScannerReasons(ArrayList<ERemoteOperation.ERemoteParam> values) {
        ArrayList<ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason> result = new ArrayList<ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason>();
        for (ERemoteOperation.ERemoteParam val : values) {
            ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason reason = ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason.None;
            switch (val) {
                case none:
                    reason = ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason.None;
                    break;
                case media_jam_error:
                    reason = ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason.MediaJamError;
                    break;
                case media_empty_error:
                    reason = ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason.MediaEmptyError;
                    break;
                case media_size_missmatch_error:
                    reason = ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason.MediaSizeMissmatchError;
                    break;
                case other_error:
                default:
                    reason = ECopyComponent.ICopyDeviceStatusListener.ScannerStateReason.OtherError;
                    break;
            }
            reason.string = val.string;
            result.add(reason);
        }

        return result;
    }

    /**
     * Issues a separate copy status request with the host and timeout copied from operation, so it
     * only works after doInBackground has set the host IP. A failed request yields an empty list
     * rather than an error.
     */
    ArrayList<String> getJobTokens() {
        ERemoteCopy copy = new ERemoteCopy();
        copy.setHostIP(operation.getHostIP());
        copy.setRequestConnectionTimeout(operation.getRequestConnectionTimeout());
        ERemoteCopy.ERemoteCopyStatusResult result = copy.getStatus(new ERemoteCopy.IRemoteCopyStatusParameter() {
            @Override
            public String client_id() {
                return clientID;
            }

            @Override
            public String job_token() {
                // Sent empty, so no specific job is named in the request.
                return "";
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> keys() {
                ArrayList<ERemoteOperation.ERemoteParam> result = new ArrayList<ERemoteOperation.ERemoteParam>();
                result.add(ERemoteOperation.ERemoteParam.job_tokens);
                return result;
            }
        });
        if (result.success()) return result.job_tokens();
        else return new ArrayList<String>();
    }

    @Override
    protected Result doInBackground(Void... voids) {
        // Must come before getStatus and getJobTokens, since both read the host IP from operation.
        operation.setHostIP(systemSettings.getPrinterIPAddress());
        // Asks only for the four keys that the success branch below reads.
        ERemoteDevice.ERemoteDeviceStatusResult status = operation.getStatus(new ERemoteOperation.IRemoteStatusParameter() {
            @Override
            public String client_id() {
                return clientID;
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> keys() {
                ArrayList<ERemoteOperation.ERemoteParam> result = new ArrayList<ERemoteOperation.ERemoteParam>();
                result.add(ERemoteOperation.ERemoteParam.printer_state);
                result.add(ERemoteOperation.ERemoteParam.printer_state_reasons);
                result.add(ERemoteOperation.ERemoteParam.scanner_state);
                result.add(ERemoteOperation.ERemoteParam.scanner_state_reasons);
                return result;
            }
        });

        Result result = new Result();
        if (status.success()) {
            result.connetion = ECopyComponent.ICopyDeviceStatusListener.Connection.Succeed;
            result.printer = getDeviceState(status.printer_state());
            result.scanner = getDeviceState(status.scanner_state());
            result.printerReasons = getPrinterReasons(status.printer_state_reasons());
            result.scannerReasons = getScannerReasons(status.scanner_state_reasons());
            // The second network round trip happens only after the device has answered the first.
            result.jobTokens = getJobTokens();
        }
        else {
            // On failure, both devices are reported as Stopped, each with a single OtherError
            // reason, and no job tokens.
            result.connetion = ECopyComponent.ICopyDeviceStatusListener.Connection.Failed;
            result.printer = ECopyComponent.ICopyDeviceStatusListener.DeviceState.Stopped;
            result.scanner = ECopyComponent.ICopyDeviceStatusListener.DeviceState.Stopped;
            result.printerReasons = getPrinterErrorReasons();
            result.scannerReasons = getScannerErrorReasons();
            result.jobTokens = new ArrayList<String>();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        // Passes the values in the listener's parameter order: connection, printer state, scanner
        // state, printer reasons, scanner reasons, job tokens.
        statusListener.onDeviceStatus(
                result.connetion,
                result.printer,
                result.scanner,
                result.printerReasons,
                result.scannerReasons,
                result.jobTokens
        );
    }
}
