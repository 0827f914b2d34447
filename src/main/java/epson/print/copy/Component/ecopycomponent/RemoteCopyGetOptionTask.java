/*
 * Builds the copy option context for a remote device copy and reports it to a listener. Callers
 * pass the copy type and listener, then the system settings, connection timeout and client ID, and
 * then call start(). The system settings must be set first because doInBackground reads the
 * printer address from them. doInBackground points the ERemoteCopy operation at that address and
 * runs checkDeviceError to confirm copy, printer and scanner support. It then fetches the
 * selectable options and turns them into option items, and onPostExecute passes the copy type,
 * context and error from the single Result to the listener.
 */
package epson.print.copy.Component.ecopycomponent;

import epson.common.RxAsynctask;
import epson.print.copy.Component.eremoteoperation.ERemoteCopy;
import epson.print.copy.Component.eremoteoperation.ERemoteDevice;
import epson.print.copy.Component.eremoteoperation.ERemoteOperation;
import epson.print.copy.Component.eremoteoperation.ERemotePrinter;
import epson.print.copy.Component.eremoteoperation.ERemoteScanner;

class RemoteCopyGetOptionTask extends RxAsynctask<Void, Void, RemoteCopyGetOptionTask.Result> implements ECopyComponent.ITask {

    /**
     * Carries the outcome from doInBackground to onPostExecute: on success optionContext is filled
     * and error is null, and on failure error is set and optionContext stays null.
     */
    class Result {
        ECopyOptionContext optionContext;
        ECopyComponent.ICopyOptionContextListener.ContextCreationError error;
        ECopyComponent.ECopyType copyType;
    }

    ERemoteCopy operation = new ERemoteCopy();
    ECopyComponent.ICopySystemSettings systemSettings;
    ECopyComponent.ECopyType copyType;
    ECopyComponent.ICopyOptionContextListener contextListener;
    /**
     * Sent as client_id with the device, printer and scanner queries only, since
     * getSelectableOptions takes no parameter object; it stays null if setClientID was never
     * called.
     */
    String clientID;

    public RemoteCopyGetOptionTask(ECopyComponent.ECopyType copyType, ECopyComponent.ICopyOptionContextListener contextListener) {
        this.copyType = copyType;
        this.contextListener = contextListener;
    }

    @Override
    public ECopyComponent.ICopyCancelRequest start() {

        // Returns null in place of an ICopyCancelRequest, so callers must cope with a null cancel
        // handle.
        super.execute();

        return null;
    }

    @Override
    public void setOptionContext(ECopyOptionContext optionContext) {

    }

    @Override
    public void setSystemSettings(ECopyComponent.ICopySystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }

    @Override
    public void setRequestConnectionTimeout(int requestConnectionTimeout) {
        // The timeout is stored on the copy operation, and checkDeviceError later reads it back
        // for the device, printer and scanner queries too.
        this.operation.setRequestConnectionTimeout(requestConnectionTimeout);
    }

    @Override
    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    /**
     * Maps a failed remote result to a creation error: a missing success value counts as a
     * communication failure and any other failure as a general error. Only error is filled in, so
     * copyType and optionContext reach the listener as null on these paths.
     */
    Result getErrorResult(ERemoteOperation.ERemoteOperationResult result) {

        Result errorResult = new Result();

        if (result.isNull(ERemoteOperation.ERemoteParam.success)) {
            errorResult.error = ECopyComponent.ICopyOptionContextListener.ContextCreationError.ErrorCommunication;
            return errorResult;
        }

        errorResult.error = ECopyComponent.ICopyOptionContextListener.ContextCreationError.Error;
        return errorResult;
    }

    /**
     * Returns null when the device lists copy among its functions and both the printer and scanner
     * component queries succeed. Otherwise it returns the first failure, checking in that order,
     * so later queries are skipped once one fails.
     */
    Result checkDeviceError() {

        // Make sure copy supported
        {
            Result errorResult = new Result();

            // Only the not-supported branch below returns this object, so only that error carries
            // the copy type.
            errorResult.copyType = copyType;

            ERemoteDevice device = new ERemoteDevice();
            device.setHostIP(operation.getHostIP());
            device.setRequestConnectionTimeout(operation.getRequestConnectionTimeout());
            ERemoteDevice.ERemoteDeviceFunctionsResult deviceFunctionsResult = device.getFunctions(new ERemoteOperation.IRemoteOperationParameter() {
                @Override
                public String client_id() {
                    return clientID;
                }
            });

            if (deviceFunctionsResult.success()) {
                boolean copySupported = false;
                // A linear search of the function list; an empty list leaves copySupported false
                // and yields ErrorNotCopySupported.
                for (ERemoteOperation.ERemoteParam param : deviceFunctionsResult.functions()) {
                    if (param == ERemoteOperation.ERemoteParam.copy) {
                        copySupported = true;
                        break;
                    }
                }

                if (copySupported) {

                    // Make sure printer supported
                    {

                        ERemotePrinter printer = new ERemotePrinter();
                        printer.setHostIP(operation.getHostIP());
                        printer.setRequestConnectionTimeout(operation.getRequestConnectionTimeout());
                        ERemotePrinter.ERemotePrinterComponentsResult printerComponentsResult = printer.getComponents(new ERemoteOperation.IRemoteOperationParameter() {
                            @Override
                            public String client_id() {
                                return clientID;
                            }
                        });

                        // Only the success of the component query matters here; the returned
                        // components are not inspected.
                        if (!printerComponentsResult.success()) {
                            return getErrorResult(printerComponentsResult);
                        }
                    }

                    // Make sure scanner supported
                    {
                        ERemoteScanner scanner = new ERemoteScanner();
                        scanner.setHostIP(operation.getHostIP());
                        scanner.setRequestConnectionTimeout(operation.getRequestConnectionTimeout());

                        ERemoteScanner.ERemoteScannerComponentsResult scannerComponentsResult = scanner.getComponents(new ERemoteOperation.IRemoteOperationParameter() {
                            @Override
                            public String client_id() {
                                return clientID;
                            }
                        });

                        if (!scannerComponentsResult.success()) {
                            return getErrorResult(scannerComponentsResult);
                        }
                    }
                }
                else {
                    errorResult.error = ECopyComponent.ICopyOptionContextListener.ContextCreationError.ErrorNotCopySupported;
                    return errorResult;
                }
            }
            else {
                // Error
                return getErrorResult(deviceFunctionsResult);
            }
        }

        // Null tells doInBackground that every check passed and it may go on to fetch options.
        return null;
    }

    @Override
    protected Result doInBackground(Void... params) {

        // Must come before checkDeviceError, which copies this host IP into its own device,
        // printer and scanner requests.
        operation.setHostIP(systemSettings.getPrinterIPAddress());

        {
            Result errorResult = checkDeviceError();
            if (errorResult != null) {
                return errorResult;
            }
        }

        Result result = new Result();

        result.copyType = copyType;

        // Requested only after the device checks pass; every remote item below is built from this
        // one answer.
        ERemoteCopy.ERemoteCopyOptionsResult copyOptionsResult = operation.getSelectableOptions();

        if (copyOptionsResult.success()) {
            result.optionContext = new ECopyOptionContext(result.copyType);
            result.optionContext.setCopyOptionsResult(copyOptionsResult);

            // Create option list
            {
                result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_media_size, copyOptionsResult));
                result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_media_type, copyOptionsResult));
                result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_media_source, copyOptionsResult));
                result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_quality, copyOptionsResult));
                result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.scan_content_type, copyOptionsResult));
                result.optionContext.add(ECopyOptionItem.createScaleOptionItem(ERemoteOperation.ERemoteParam.x_scale, copyOptionsResult));
                // Magnification is a local item with the range 25 to 400 and the autofit value as
                // its default, which is also recorded as the range's exception value.
                ECopyOptionItem magnificationItem = ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.copy_magnification, 25, 400, ECopyOptionItem.CopyMagnificationAutofitValue);
                magnificationItem.numberRange.exceptionValue = ECopyOptionItem.CopyMagnificationAutofitValue;
                result.optionContext.add(magnificationItem);
                // Copies run from 1 to 99 starting at 1, and density runs from -4 to 4 starting at
                // 0, so the default density sits at the middle of nine steps.
                result.optionContext.add(ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.copies, 1, 99, 1));
                result.optionContext.add(ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.x_density, -4, 4, 0));
                result.optionContext.add(ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.color_effects_type, copyOptionsResult));

                ECopyOptionItem bleedOptionItem = ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.print_x_bleed, copyOptionsResult);
                // The bleed item is always added, but it is enabled only for a Borderless copy
                // type; for any other type it stays in the list disabled.
                bleedOptionItem.enabled = (result.copyType == ECopyComponent.ECopyType.Borderless);
                result.optionContext.add(bleedOptionItem);
            }

            return result;

        } else {
            // Check error
            if (copyOptionsResult.isNull(ERemoteOperation.ERemoteParam.success)) {
                result.error = ECopyComponent.ICopyOptionContextListener.ContextCreationError.ErrorCommunication;
            } else {
                result.error = ECopyComponent.ICopyOptionContextListener.ContextCreationError.Error;
            }
        }

        return result;

    }

    @Override
    protected void onPostExecute(RemoteCopyGetOptionTask.Result result) {
        // Runs once with whichever Result doInBackground returned; a null copyType or
        // optionContext is passed through as is.
        contextListener.onCopyOptionContextCreated(result.copyType, result.optionContext, result.error);
    }
}
