/*
 * Queries device-level state and supported functions on hostIP through
 * ERemoteRequestBuilder.requestDevice. Each request's JSON reply is wrapped in an inner result
 * class whose accessors read a single value, a list or a boolean by key.
 * executeGetFunctionsCommand is a shortcut that builds the parameter object from a plain client
 * id.
 */
package epson.print.copy.Component.eremoteoperation;

import java.util.ArrayList;

import org.json.JSONObject;

public class ERemoteDevice extends ERemoteOperation {
    /**
     * Reads the functions list from a get_functions reply.
     */
    public class ERemoteDeviceFunctionsResult extends ERemoteOperationResult {
        public ERemoteDeviceFunctionsResult(JSONObject result) {
            super(result);
        }

        public ArrayList<ERemoteParam> functions() {
            return getParamsValueOf(ERemoteParam.functions);
        }
    }

    /**
     * Reads printer and scanner state from a get_status reply. Each accessor looks up one key, so
     * only keys asked for in the request are expected to be present.
     */
    public class ERemoteDeviceStatusResult extends ERemoteOperationResult {
        public ERemoteDeviceStatusResult(JSONObject result) {
            super(result);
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
         * Read as a boolean, unlike the other fields, which map to ERemoteParam values or lists.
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

    /**
     * Sends the client id and the keys to report, which decide which status accessors have data.
     */
    public ERemoteDeviceStatusResult getStatus(IRemoteStatusParameter param) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestDevice(this.hostIP, RequestParam.get_status, getRequestConnectionTimeout());
        requestBuilder.add(ERemoteParam.client_id, param.client_id());
        requestBuilder.add(ERemoteParam.keys, param.keys());
        ERemoteDeviceStatusResult result = new ERemoteDeviceStatusResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);
        return result;
    }

    public ERemoteDeviceFunctionsResult getFunctions(IRemoteOperationParameter params) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestDevice(this.hostIP, RequestParam.get_functions, getRequestConnectionTimeout());
        requestBuilder.add(ERemoteParam.client_id, params.client_id());
        ERemoteDeviceFunctionsResult result = new ERemoteDeviceFunctionsResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);
        return result;
    }

    /**
     * Wraps clientId in an anonymous parameter that returns it. Because the anonymous class
     * compiles with only client_id, that is the only abstract method IRemoteOperationParameter
     * has. The parameter is final so the anonymous class can capture it.
     */
    public ERemoteDeviceFunctionsResult executeGetFunctionsCommand(final String clientId) {
        return getFunctions(new IRemoteOperationParameter() {
            public String client_id() {
                return clientId;
            }
        });
    }
}
