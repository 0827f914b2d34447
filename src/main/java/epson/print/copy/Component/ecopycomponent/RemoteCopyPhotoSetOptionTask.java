/*
 * Applies one changed copy option for a photo copy and reports which other options the device
 * changed in response. setOptionContext must be called before start(): it puts a copy of the
 * chosen item into the shared context at once and keeps the item it displaced for rollback.
 * doInBackground returns straight away for a local option. Otherwise it sends the context's
 * current choices to getOptions, replaces each listed item whose value came back different, and
 * adds a bleed item when the borderless choice changed. On failure it restores the displaced item,
 * and onPostExecute hands the selected item, changed items and error to the listener.
 */
package epson.print.copy.Component.ecopycomponent;

import epson.common.RxAsynctask;
import epson.print.copy.Component.eremoteoperation.ERemoteCopy;
import epson.print.copy.Component.eremoteoperation.ERemoteCopyPhoto;
import epson.print.copy.Component.eremoteoperation.ERemoteOperation;

import java.util.ArrayList;

class RemoteCopyPhotoSetOptionTask extends RxAsynctask<Void, Void, RemoteCopyPhotoSetOptionTask.Result> implements ECopyComponent.ITask {

    /**
     * changedItems is an empty list for a local option, null when a remote request changed
     * nothing, and null on failure.
     */
    class Result {
        ECopyOptionItem selectedItem;
        ArrayList<ECopyOptionItem> changedItems;
        ECopyComponent.ICopyOptionListener.CopyOptionChangedError error;
    }

    ERemoteCopyPhoto operation = new ERemoteCopyPhoto();
    ECopyOptionItem selectedItem;
    /**
     * Shared with the caller and changed in place: setOptionContext, the success loop and the
     * rollback all replace items in it.
     */
    ECopyOptionContext optionContext;
    ECopyComponent.ICopyOptionListener optionChangedListener;
    ECopyComponent.ICopySystemSettings systemSettings;
    /**
     * The item that setOptionContext displaced; it is restored into the context and returned as
     * selectedItem when the request fails.
     */
    ECopyOptionItem replacedItem;
    /**
     * Only these parameters are compared against the device answer, so items outside the list are
     * never reported as changed.
     */
    ArrayList<ERemoteOperation.ERemoteParam> changableParams;
    String clientID;

    public RemoteCopyPhotoSetOptionTask(ECopyOptionItem item, ECopyComponent.ICopyOptionListener optionChangedListener) {
        this.selectedItem = item;
        this.optionChangedListener = optionChangedListener;
    }

    @Override
    public ECopyComponent.ICopyCancelRequest start() {

        super.execute();

        return null;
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
    public void setOptionContext(ECopyOptionContext optionContext){

        this.optionContext = optionContext;

        // The context holds the new choice before any request is made, which is why the getOptions
        // parameters below can read it from there.
        this.replacedItem = optionContext.replace(new ECopyOptionItem(this.selectedItem));

        changableParams = new ArrayList<ERemoteOperation.ERemoteParam>();

        changableParams.add(ERemoteOperation.ERemoteParam.x_borderless);
        changableParams.add(ERemoteOperation.ERemoteParam.print_media_size);
        changableParams.add(ERemoteOperation.ERemoteParam.print_media_type);
        changableParams.add(ERemoteOperation.ERemoteParam.x_apf);
        changableParams.add(ERemoteOperation.ERemoteParam.print_quality);
        changableParams.add(ERemoteOperation.ERemoteParam.print_media_source);
    }

    /**
     * Local options need no device round trip, so the result carries the selected item, an empty
     * changed list and no error.
     */
    public Result getResultLocalOptions() {

        Result result = new Result();

        result.selectedItem = this.selectedItem;
        result.changedItems = new ArrayList<ECopyOptionItem>();

        return result;
    }

    @Override
    protected Result doInBackground(Void... params) {
        // Set even on the local path, where no request is sent.
        operation.setHostIP(systemSettings.getPrinterIPAddress());

        //Local options
        if(selectedItem.isLocalOption){
            return getResultLocalOptions();
        }


        // Unlike the initial load in RemoteCopyPhotoGetOptionTask, the current choices come from
        // the context, which already includes the new value, while the priority order and
        // default_as_fixed match that request.
        ERemoteCopy.ERemoteCopyOptionsResult copyOptionsResult = operation.getOptions(new ERemoteCopyPhoto.IRemoteCopyPhotoOptionsParameter() {

            @Override
            public String client_id() {
                return clientID;
            }

            @Override
            public ERemoteOperation.ERemoteParam layout() {
                // layout is taken from the XBorderless item's selected choice, so the borderless
                // setting reaches the device as the layout parameter.
                return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XBorderless).getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_media_type() {
                return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaType).getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_media_size() {
                return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaSize).getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_quality() {
                return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintQuality).getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_media_source() {
                return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaSource).getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam x_apf() {
                return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XApf).getSelectedChoice().param;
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

        Result result = new Result();
        result.selectedItem = selectedItem;

        if (copyOptionsResult.success()) {

            // Stored on the context before the comparison, replacing the answer kept from the
            // previous load or change.
            this.optionContext.setCopyOptionsResult(copyOptionsResult);

            // Create option list
            {
                result.changedItems = new ArrayList<ECopyOptionItem>();

                // For example, if choosing a new media size makes the answer carry a different
                // media type, only the media type item differs from the context, so only it is
                // added and replaced; the size item already matches the context holding the new
                // choice.
                for (ERemoteOperation.ERemoteParam param : changableParams) {
                    ECopyOptionItem item = ECopyOptionItem.createOptionItem(param, copyOptionsResult);
                    if (this.optionContext.isChanged(item)) {
                        result.changedItems.add(item);
                        this.optionContext.replace(item);
                    }
                }

                // The break is required: adding to changedItems while iterating over it would make
                // the next iteration step throw. Since x_borderless appears once in
                // changableParams, at most one such item can be present.
                for(ECopyOptionItem item : result.changedItems) { // check for additional updates

                    if(item.getKey() == ECopyOptionItem.ECopyOptionItemKey.XBorderless) {
                        ECopyOptionItem bleedOptionItem = ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.print_x_bleed,
                                copyOptionsResult);

                        // The standard choice disables the bleed item; any other choice leaves it
                        // as createLocalOptionItem made it. Unlike the items above, the bleed item
                        // is only reported to the listener and is not replaced into the context.
                        if(item.getSelectedChoice() == ECopyOptionItem.ECopyOptionItemChoice.XBorderless_Standard) {
                            bleedOptionItem.enabled = false;
                        }

                        result.changedItems.add(bleedOptionItem);
                        break;
                    }
                }

                // An empty list becomes null, so the listener sees null both when nothing changed
                // and on failure.
                if (result.changedItems.size() == 0) {
                    result.changedItems = null;
                }
            }

            return result;

        } else {
            // Check error
            if (copyOptionsResult.isNull(ERemoteOperation.ERemoteParam.success)) {
                result.error = ECopyComponent.ICopyOptionListener.CopyOptionChangedError.ErrorCommunication;
            } else {
                result.error = ECopyComponent.ICopyOptionListener.CopyOptionChangedError.Error;
            }

            // Set original value
            result.selectedItem = new ECopyOptionItem(this.replacedItem);
            this.optionContext.replace(this.replacedItem);

            return result;
        }

    }

    @Override
    protected void onPostExecute(Result result) {
        // selectedItem is the new choice on success or a local change, and a copy of the previous
        // one on failure.
        optionChangedListener.onCopyOptionChanged(result.selectedItem, result.changedItems, result.error);
    }
}
