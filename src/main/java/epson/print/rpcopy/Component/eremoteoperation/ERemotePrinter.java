/*
 * Sends printer-scoped remote requests that fetch the component list, read status and clear an
 * error. Each method builds a printer request from the inherited host IP and connection timeout,
 * adds the client id, and for status also the requested keys. It then executes the request and
 * wraps the JSON reply in a result type whose accessors read named parameters. The status and
 * clear-error results keep the builder that produced them.
 */
package epson.print.rpcopy.Component.eremoteoperation;

import java.util.ArrayList;

import org.json.JSONObject;

public class ERemotePrinter extends ERemoteOperation {
    public class ERemotePrinterComponentsResult extends ERemoteOperationResult {
        public ERemotePrinterComponentsResult(JSONObject resultJson) {
            super(resultJson);
        }

        public ArrayList<ERemoteParam> components() {
            // The components entry holds several values, so it is returned as a list.
            return getParamsValueOf(ERemoteParam.components);
        }
    }

    public ERemotePrinterComponentsResult getComponents(IRemoteOperationParameter remoteOperationParameter)
    {
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestPrinter(hostIP, RequestParam.get_components, getRequestConnectionTimeout());
        builder.add(ERemoteParam.client_id, remoteOperationParameter.client_id());

        // The components result is built straight from the reply, and no builder is attached to
        // it.
        return new ERemotePrinterComponentsResult(builder.getRemoteRequest().execute());
    }

    public class ERemotePrinterStatusResult extends ERemoteOperationResult {
        public ERemotePrinterStatusResult(JSONObject resultJson) {
            super(resultJson);
        }

        public ERemoteParam print_x_disc_try_state() {
            return getParamValueOf(ERemoteParam.print_x_disc_tray_state);
        }
        public ERemoteParam printer_state() {
            return getParamValueOf(ERemoteParam.printer_state);
        }
        public ArrayList<ERemoteParam> printer_state_reasons() {
            // The printer state reasons can have several entries, so they come back as a list;
            // printer_state is a single value.
            return getParamsValueOf(ERemoteParam.printer_state_reasons);
        }
    }

    public ERemotePrinterStatusResult getStatus(IRemoteStatusParameter remoteStatusParameter)
    {
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestPrinter(hostIP, RequestParam.get_status, getRequestConnectionTimeout());
        builder.add(ERemoteParam.client_id, remoteStatusParameter.client_id());
        // The caller's keys limit the status reply to the fields it asks for.
        builder.add(ERemoteParam.keys, remoteStatusParameter.keys());

        ERemotePrinterStatusResult printerStatusResult = new ERemotePrinterStatusResult(builder.getRemoteRequest().execute());
        printerStatusResult.setRemoteRequestBuilder(builder);

        return printerStatusResult;
    }

    public ERemoteOperationResult clearError(IRemoteOperationParameter remoteOperationParameter)
    {
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestPrinter(hostIP, RequestParam.clear_error, getRequestConnectionTimeout());
        builder.add(ERemoteParam.client_id, remoteOperationParameter.client_id());

        // The clear-error reply is wrapped in the status result type but returned as the base
        // type, so callers see only the common accessors unless they cast.
        ERemoteOperationResult clearErrorResult = new ERemotePrinterStatusResult(builder.getRemoteRequest().execute());
        clearErrorResult.setRemoteRequestBuilder(builder);

        return clearErrorResult;
    }
}
