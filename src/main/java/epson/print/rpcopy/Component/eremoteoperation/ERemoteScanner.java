/*
 * Sends scanner-scoped remote requests that fetch the component list, read status and clear an
 * error. Each method builds a scanner request from the inherited host IP and connection timeout,
 * adds its parameters, and executes the request. The JSON reply is wrapped in a result type, and
 * the builder that produced it is attached. The status result exposes the ADF document flag and
 * the scanner state together with its reasons.
 */
package epson.print.rpcopy.Component.eremoteoperation;

import java.util.ArrayList;

import org.json.JSONObject;

public class ERemoteScanner extends ERemoteOperation {
    public class ERemoteScannerComponentsResult extends ERemoteOperationResult {
        public ERemoteScannerComponentsResult(JSONObject resultJson) {
            super(resultJson);
        }

        public ArrayList<ERemoteParam> components() {
            // The components entry holds several values, so it is returned as a list.
            return getParamsValueOf(ERemoteParam.components);
        }
    }

    public ERemoteScannerComponentsResult getComponents(IRemoteOperationParameter remoteOperationParameter)
    {
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestScanner(hostIP, RequestParam.get_components, getRequestConnectionTimeout());
        builder.add(ERemoteParam.client_id, remoteOperationParameter.client_id());

        ERemoteScannerComponentsResult scannerComponentsResult = new ERemoteScannerComponentsResult(builder.getRemoteRequest().execute());
        scannerComponentsResult.setRemoteRequestBuilder(builder);

        return scannerComponentsResult;
    }

    public class ERemoteScannerStatusResult extends ERemoteOperationResult {
        public ERemoteScannerStatusResult(JSONObject resultJson) {
            super(resultJson);
        }

        public boolean document_on_adf() {
            // The ADF flag is read as a boolean rather than as a parameter value.
            return getBooleanValueOf(ERemoteParam.document_on_adf);
        }
        public ERemoteParam scanner_state() {
            return getParamValueOf(ERemoteParam.scanner_state);
        }
        public ArrayList<ERemoteParam> scanner_state_reasons() {
            return getParamsValueOf(ERemoteParam.scanner_state_reasons);
        }
    }

    public ERemoteScannerStatusResult getStatus(IRemoteStatusParameter remoteStatusParameter)
    {
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestScanner(hostIP, RequestParam.get_status, getRequestConnectionTimeout());
        // A status request adds only the requested keys; no client id is put on this request,
        // while getComponents and clearError do add one.
        builder.add(ERemoteParam.keys, remoteStatusParameter.keys());

        ERemoteScannerStatusResult scannerStatusResult = new ERemoteScannerStatusResult(builder.getRemoteRequest().execute());
        scannerStatusResult.setRemoteRequestBuilder(builder);

        return scannerStatusResult;
    }

    public ERemoteOperationResult clearError(IRemoteOperationParameter remoteOperationParameter)
    {
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestScanner(hostIP, RequestParam.clear_error, getRequestConnectionTimeout());
        builder.add(ERemoteParam.client_id, remoteOperationParameter.client_id());

        // The clear-error reply has no scanner-specific fields to read, so it is wrapped in the
        // base result type.
        ERemoteOperationResult clearErrorResult = new ERemoteOperationResult(builder.getRemoteRequest().execute());
        clearErrorResult.setRemoteRequestBuilder(builder);

        return clearErrorResult;
    }
}
