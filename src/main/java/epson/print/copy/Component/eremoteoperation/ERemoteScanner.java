/*
 * Sends scanner requests the same way the printer client does. Each method builds a scanner
 * request for hostIP with the inherited timeout, adds parameters, executes it synchronously and
 * wraps the JSON reply in a typed result. All three methods attach the builder to the result they
 * return. Status results expose the scanner state, its list of reasons and a boolean read from
 * document_on_adf.
 */
package epson.print.copy.Component.eremoteoperation;

import java.util.ArrayList;

import org.json.JSONObject;

public class ERemoteScanner extends ERemoteOperation {

	/*
     	Parameters
     	client_id *
     */
    public ERemoteScannerComponentsResult getComponents(IRemoteOperationParameter operationConditions) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestScanner(hostIP, RequestParam.get_components, getRequestConnectionTimeout());

        // getComponents and clearError send client_id, while getStatus sends only keys.
        requestBuilder.add(ERemoteParam.client_id, operationConditions.client_id());

        ERemoteScannerComponentsResult result = new ERemoteScannerComponentsResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);

        return result;
    }

    public ERemoteScannerStatusResult getStatus(IRemoteStatusParameter operationConditions) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestScanner(hostIP, RequestParam.get_status, getRequestConnectionTimeout());

        // No client_id is added here, so the status request carries only the requested keys.
        requestBuilder.add(ERemoteParam.keys, operationConditions.keys());

        ERemoteScannerStatusResult result = new ERemoteScannerStatusResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);

        return result;
    }

    public ERemoteOperationResult clearError(IRemoteOperationParameter operationConditions) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestScanner(hostIP, RequestParam.clear_error, getRequestConnectionTimeout());

        requestBuilder.add(ERemoteParam.client_id, operationConditions.client_id());

        // clearError returns the plain result type, which has no scanner-specific accessors,
        // unlike the printer client, which wraps the same call in its status type.
        ERemoteOperationResult result = new ERemoteOperationResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);

        return result;
    }




    public class ERemoteScannerComponentsResult extends ERemoteOperationResult {
        public ERemoteScannerComponentsResult(JSONObject jsonObject) {
            super(jsonObject);
        }

        public ArrayList<ERemoteParam> components() {
            return getParamsValueOf(ERemoteParam.components);
        }
    }

    public class ERemoteScannerStatusResult extends ERemoteOperationResult {
        public ERemoteScannerStatusResult(JSONObject jsonObject) {
            super(jsonObject);
        }

        public ERemoteParam scanner_state() {
            return getParamValueOf(ERemoteParam.scanner_state);
        }

        public ArrayList<ERemoteParam> scanner_state_reasons() {
            return getParamsValueOf(ERemoteParam.scanner_state_reasons);
        }

        public boolean document_on_adf() {
            // The boolean is read through the base class helper, so what a missing key yields is
            // decided there.
            return getBooleanValueOf(ERemoteParam.document_on_adf);
        }

    }

}
