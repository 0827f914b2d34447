/*
 * Builds the option context for a photo copy from the device's own option negotiation and reports
 * it to a listener. doInBackground makes two calls in order: getSelectableOptions to learn each
 * parameter's default, then getOptions, which submits those defaults as the current choices. An
 * ECopyOptionContext is filled with items built from the second answer only when both calls
 * succeed; a failure at either step fills in error instead. System settings must be supplied
 * before start() because doInBackground reads the printer address from them, and onPostExecute
 * passes the single Result to the listener.
 */
package epson.print.copy.Component.ecopycomponent;

import epson.common.RxAsynctask;
import epson.print.copy.Component.eremoteoperation.ERemoteCopy;
import epson.print.copy.Component.eremoteoperation.ERemoteCopyPhoto;
import epson.print.copy.Component.eremoteoperation.ERemoteOperation;

import java.util.ArrayList;

class RemoteCopyPhotoGetOptionTask extends RxAsynctask<Void, Void, RemoteCopyPhotoGetOptionTask.Result> implements ECopyComponent.ITask {

    /**
     * optionContext is set only on full success and error only on failure, while copyType is set
     * on every path.
     */
    class Result {
        ECopyOptionContext optionContext;
        ECopyComponent.ICopyOptionContextListener.ContextCreationError error;
        ECopyComponent.ECopyType copyType;
    }

    ERemoteCopyPhoto operation = new ERemoteCopyPhoto();
    ECopyOptionContext optionContext;
    ECopyComponent.ICopySystemSettings systemSettings;
    ECopyComponent.ECopyType copyType;
    ECopyComponent.ICopyOptionContextListener contextListener;
    /**
     * Sent as client_id in the getOptions request only; getSelectableOptions is called without it.
     */
    String clientID;

    public RemoteCopyPhotoGetOptionTask(ECopyComponent.ECopyType copyType, ECopyComponent.ICopyOptionContextListener contextListener) {
        this.copyType = copyType;
        this.contextListener = contextListener;
    }

    @Override
    public ECopyComponent.ICopyCancelRequest start() {

        super.execute();

        return null;
    }

    @Override
    public void setOptionContext(ECopyOptionContext optionContext) {
        this.optionContext = optionContext;
    }

    @Override
    public void setSystemSettings(ECopyComponent.ICopySystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }

    @Override
    public void setRequestConnectionTimeout(int requestConnectionTimeout) {
        this.operation.setRequestConnectionTimeout(requestConnectionTimeout);
    }

    @Override
    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    @Override
    protected Result doInBackground(Void... params) {
        operation.setHostIP(systemSettings.getPrinterIPAddress());

        Result result = new Result();

        result.copyType = copyType;

        // First step: the device's selectable options, whose parameter defaults seed the second
        // request.
        ERemoteCopy.ERemoteCopyOptionsResult copyOptionsResult = operation.getSelectableOptions();
        if (copyOptionsResult.success()) {

            // A final copy is needed because the anonymous parameter object below captures it,
            // while copyOptionsResult itself is reassigned to the getOptions answer.
            final ERemoteCopy.ERemoteCopyOptionsResult selectableOptions = copyOptionsResult;
            // RemoteCopyPhotoSetOptionTask sends the same parameter set, priority order and
            // default_as_fixed value, but it takes the current choices from the context instead of
            // from these defaults.
            copyOptionsResult = operation.getOptions(new ERemoteCopyPhoto.IRemoteCopyPhotoOptionsParameter() {
                @Override
                public String client_id() {
                    return clientID;
                }

                @Override
                public ERemoteOperation.ERemoteParam layout() {
                    return selectableOptions.parameter_default(ERemoteOperation.ERemoteParam.layout);
                }

                @Override
                public ERemoteOperation.ERemoteParam print_media_type() {
                    return selectableOptions.parameter_default(ERemoteOperation.ERemoteParam.print_media_type);
                }

                @Override
                public ERemoteOperation.ERemoteParam print_media_size() {
                    return selectableOptions.parameter_default(ERemoteOperation.ERemoteParam.print_media_size);
                }

                @Override
                public ERemoteOperation.ERemoteParam print_quality() {
                    return selectableOptions.parameter_default(ERemoteOperation.ERemoteParam.print_quality);
                }

                @Override
                public ERemoteOperation.ERemoteParam print_media_source() {
                    return selectableOptions.parameter_default(ERemoteOperation.ERemoteParam.print_media_source);
                }

                @Override
                public ERemoteOperation.ERemoteParam x_apf() {
                    return selectableOptions.parameter_default(ERemoteOperation.ERemoteParam.x_apf);
                }

                @Override
                public ArrayList<ERemoteOperation.ERemoteParam> fixed_parameters() {
                    return new ArrayList<ERemoteOperation.ERemoteParam>();
                }

                @Override
                public ArrayList<ERemoteOperation.ERemoteParam> preferred_parameters() {
                    return new ArrayList<ERemoteOperation.ERemoteParam>();
                }

                @Override
                public ArrayList<ERemoteOperation.ERemoteParam> priority_order() {
                    ArrayList<ERemoteOperation.ERemoteParam> paramList = new ArrayList<ERemoteOperation.ERemoteParam>();

                    paramList.add(ERemoteOperation.ERemoteParam.layout);
                    paramList.add(ERemoteOperation.ERemoteParam.print_media_size);
                    paramList.add(ERemoteOperation.ERemoteParam.print_media_type);
                    paramList.add(ERemoteOperation.ERemoteParam.x_apf);
                    paramList.add(ERemoteOperation.ERemoteParam.print_quality);
                    paramList.add(ERemoteOperation.ERemoteParam.print_media_source);

                    return paramList;
                }

                @Override
                public boolean default_as_fixed() {
                    return true;
                }

            });

            // From here on copyOptionsResult holds the getOptions answer, so the context and every
            // item are built from it and not from the selectable list.
            if (copyOptionsResult.success()) {
                result.optionContext = new ECopyOptionContext(copyType);
                result.optionContext.setCopyOptionsResult(copyOptionsResult);

                // Create option list
                {
                    // Unlike RemoteCopyGetOptionTask, this list carries APF and borderless items
                    // and has no copies, magnification or density items, and the bleed item's
                    // enabled flag is not set here.
                    result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_media_size, copyOptionsResult));
                    result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_media_type, copyOptionsResult));
                    result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_media_source, copyOptionsResult));
                    result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_quality, copyOptionsResult));
                    result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.x_apf, copyOptionsResult));
                    result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.x_borderless, copyOptionsResult));
                    result.optionContext.add(ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.x_color_restoration, copyOptionsResult));
                    result.optionContext.add(ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.print_x_bleed, copyOptionsResult));
                    result.optionContext.add(ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.color_effects_type, copyOptionsResult));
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
        }
        else {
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
    protected void onPostExecute(Result result) {
        // Delivered with copyType always set and exactly one of optionContext or error present.
        contextListener.onCopyOptionContextCreated(result.copyType, result.optionContext, result.error);
    }

}
