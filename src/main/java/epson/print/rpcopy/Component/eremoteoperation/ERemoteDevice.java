/*
 * Queries a device through the remote-operation request layer for two things: its list of
 * functions and its combined printer and scanner status. Each public call builds a device-scoped
 * request from the inherited host IP and connection timeout, adds the caller's parameters, and
 * runs it with execute(). It then wraps the returned JSON in a nested result type and attaches the
 * builder to that result. The nested result types only read named parameters out of that JSON.
 */
package epson.print.rpcopy.Component.eremoteoperation;

import java.util.ArrayList;

import org.json.JSONObject;

public class ERemoteDevice extends ERemoteOperation {
    public class ERemoteDeviceFunctionsResult extends ERemoteOperationResult {
        public ERemoteDeviceFunctionsResult(JSONObject resultJson) {
            super(resultJson);
        }

        /**
         * The functions entry holds several values, so it is read as a list rather than as a
         * single parameter.
         */
        public ArrayList<ERemoteParam> functions() {
            return getParamsValueOf(ERemoteParam.functions);
        }
    }

    public ERemoteDeviceFunctionsResult getFunctions(IRemoteOperationParameter remoteOperationParameter)
    {
        // The request is device-scoped, unlike the printer-only and scanner-only requests built by
        // the sibling classes.
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestDevice(hostIP, RequestParam.get_functions, getRequestConnectionTimeout());
        builder.add(ERemoteParam.client_id, remoteOperationParameter.client_id());

        // execute() returns the reply JSON directly, so this call does not return until the device
        // has answered or the request has ended.
        ERemoteDeviceFunctionsResult functionsResult = new ERemoteDeviceFunctionsResult(builder.getRemoteRequest().execute());
        // The builder is kept on the result so the caller can reach the request that produced this
        // reply.
        functionsResult.setRemoteRequestBuilder(builder);

        return functionsResult;
    }

    public class ERemoteDeviceStatusResult extends ERemoteOperationResult {
        public ERemoteDeviceStatusResult(JSONObject resultJson) {
            super(resultJson);
        }

        public ERemoteParam print_x_disc_tray_state() {
            return getParamValueOf(ERemoteParam.print_x_disc_tray_state);
        }
        public ERemoteParam printer_state() {
            return getParamValueOf(ERemoteParam.printer_state);
        }
        public ArrayList<ERemoteParam> printer_state_reasons() {
            return getParamsValueOf(ERemoteParam.printer_state_reasons);
        }

        /**
         * This flag is read as a boolean rather than as a parameter value.
         */
        public boolean document_on_adf() {
            return getBooleanValueOf(ERemoteParam.document_on_adf);
        }
        public ERemoteParam scanner_state() {
            return getParamValueOf(ERemoteParam.scanner_state);
        }
        public ArrayList<ERemoteParam> scanner_state_reasons() {
            return getParamsValueOf(ERemoteParam.scanner_state_reasons);
        }
    }

    public ERemoteDeviceStatusResult getStatus(IRemoteStatusParameter remoteStatusParameter)
    {
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestDevice(hostIP, RequestParam.get_status, getRequestConnectionTimeout());
        builder.add(ERemoteParam.client_id, remoteStatusParameter.client_id());
        // The keys come from the caller and select which status fields the device is asked to
        // report.
        builder.add(ERemoteParam.keys, remoteStatusParameter.keys());

        ERemoteDeviceStatusResult deviceStatusResult = new ERemoteDeviceStatusResult(builder.getRemoteRequest().execute());
        deviceStatusResult.setRemoteRequestBuilder(builder);

        return deviceStatusResult;
    }
}
