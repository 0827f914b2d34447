/*
 * Sends printer requests through the shared remote-operation base and wraps each JSON reply in a
 * typed result. Each method builds a printer request for hostIP with the inherited connection
 * timeout, adds the caller's parameters, runs it synchronously with execute(), and passes the
 * returned JSONObject to a result class whose accessors read named params from it. getStatus and
 * clearError also attach the builder to their result, so the result keeps the request that
 * produced it.
 */
package epson.print.copy.Component.eremoteoperation;

import java.util.ArrayList;

import org.json.JSONObject;

public class ERemotePrinter extends ERemoteOperation {

	/*
     	Parameters
     	client_id *
     */
    public ERemotePrinterComponentsResult getComponents(IRemoteOperationParameter operationConditions) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestPrinter(hostIP, RequestParam.get_components, getRequestConnectionTimeout());

        // client_id is the only parameter sent here, and unlike getStatus and clearError, the
        // builder is not attached to the returned result.
        requestBuilder.add(ERemoteParam.client_id, operationConditions.client_id());

        return new ERemotePrinterComponentsResult(requestBuilder.getRemoteRequest().execute());
    }




    public ERemotePrinterStatusResult getStatus(IRemoteStatusParameter operationConditions) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestPrinter(hostIP, RequestParam.get_status, getRequestConnectionTimeout());

        requestBuilder.add(ERemoteParam.client_id, operationConditions.client_id());
        // keys comes from the status parameter and is sent beside client_id to choose which status
        // fields come back.
        requestBuilder.add(ERemoteParam.keys, operationConditions.keys());

        ERemotePrinterStatusResult result = new ERemotePrinterStatusResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);

        return result;
    }




    public ERemoteOperationResult clearError(IRemoteOperationParameter operationConditions) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestPrinter(hostIP, RequestParam.clear_error, getRequestConnectionTimeout());
        requestBuilder.add(ERemoteParam.client_id, operationConditions.client_id());

        // The reply is wrapped in the status result type but returned as the general result type,
        // so callers must cast to reach printer_state and the other status accessors.
        ERemoteOperationResult result = new ERemotePrinterStatusResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);

        return result;
    }




    public class ERemotePrinterComponentsResult extends ERemoteOperationResult {
        public ERemotePrinterComponentsResult(JSONObject jsonObject) {
            super(jsonObject);
        }

        public ArrayList<ERemoteParam> components() {
            return getParamsValueOf(ERemoteParam.components);
        }
    }




    public class ERemotePrinterStatusResult extends ERemoteOperationResult {
        public ERemotePrinterStatusResult(JSONObject jsonObject) {
            super(jsonObject);
        }

        public ERemoteParam print_x_disc_try_state() {
            return getParamValueOf(ERemoteParam.print_x_disc_tray_state);
        }

        public ERemoteParam printer_state() {
            return getParamValueOf(ERemoteParam.printer_state);
        }

        /**
         * List-valued params are read with getParamsValueOf and single values with
         * getParamValueOf.
         */
        public ArrayList<ERemoteParam> printer_state_reasons() {
            return getParamsValueOf(ERemoteParam.printer_state_reasons);
        }
    }
}
