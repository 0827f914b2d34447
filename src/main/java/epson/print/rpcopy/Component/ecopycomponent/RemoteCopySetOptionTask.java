/*
 * Applies one changed copy option by asking the printer, in the background, which option values
 * fit together, then reports the outcome to a listener. A caller sets the task up through the
 * setters (system settings, client ID, timeout, option context) and then calls start.
 * setOptionContext writes the new choice into the shared option context at once, so the background
 * step reads it back from there. doInBackground either returns at once for a local option, or
 * sends the current selections to the remote copy operation. On success it merges changed items
 * into the context, on failure it rolls the choice back, and onPostExecute hands the Result to the
 * listener.
 */
package epson.print.rpcopy.Component.ecopycomponent;

import epson.common.RxAsynctask;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteCopy;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteOperation;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteCopySetOptionTask extends RxAsynctask<Void, Void, RemoteCopySetOptionTask.Result> implements ECopyComponent.ITask  {

    /**
     * The ten parameters whose items are rebuilt from a successful reply and compared with the
     * context. setOptionContext fills this list, so that call must come before the task runs, and
     * the list's order sets the order of Result.changedItems.
     */
    private ArrayList<ERemoteOperation.ERemoteParam> changableParams;

    /**
     * Outcome handed to the listener: on success error stays null and changedItems holds only the
     * items that differ, or null when none do; on failure error is set and selectedItem is the
     * restored item.
     */
    class Result {
        ECopyOptionItem selectedItem;
        ArrayList<ECopyOptionItem> changedItems;
        ECopyComponent.ICopyOptionListener.CopyOptionChangedError error;
    }

    String clientID;
    ECopyOptionItem selectedItem;
    /**
     * Item returned by the context when the new choice was put in; a failed request puts it back
     * into the context and reports a copy of it as the selected item.
     */
    ECopyOptionItem replacedItem;
    ECopyOptionContext optionContext;

    ERemoteCopy operation;
    ECopyComponent.ICopyOptionListener optionChangedListener;
    ECopyComponent.ICopySystemSettings systemSettings;

    /**
     * Only the operation, item and listener are set here; client ID, system settings and option
     * context come through the setters and must all be set before start, because doInBackground
     * and its parameter object read each of them.
     */
    public RemoteCopySetOptionTask(ECopyOptionItem item, ECopyComponent.ICopyOptionListener listener) {
        operation = new ERemoteCopy();
        selectedItem = item;
        optionChangedListener = listener;
    }

    @Override
    public ECopyComponent.ICopyCancelRequest start() {
        // Runs the work through execute, so doInBackground and then onPostExecute follow; no
        // cancel handle is given back to the caller.
        execute();
        return null;
    }

    @Override
    public void setSystemSettings(ECopyComponent.ICopySystemSettings settings) {
        systemSettings = settings;
    }

    @Override
    public void setRequestConnectionTimeout(int timeoutInSeconds) {
        operation.setRequestConnectionTimeout(timeoutInSeconds);
    }

    @Override
    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    @Override
    public void setOptionContext(ECopyOptionContext optionContext) {
        this.optionContext = optionContext;
        // Puts a new item built from the chosen one into the shared context now, so every lookup
        // in doInBackground already sees the new choice.
        replacedItem = optionContext.replace(new ECopyOptionItem(selectedItem));

        changableParams = new ArrayList<>();
        changableParams.add(ERemoteOperation.ERemoteParam.color_effects_type);
        changableParams.add(ERemoteOperation.ERemoteParam.layout);
        changableParams.add(ERemoteOperation.ERemoteParam.print_media_size);
        changableParams.add(ERemoteOperation.ERemoteParam.print_media_type);
        changableParams.add(ERemoteOperation.ERemoteParam.print_media_source);
        changableParams.add(ERemoteOperation.ERemoteParam.print_quality);
        changableParams.add(ERemoteOperation.ERemoteParam.x_remove_background);
        changableParams.add(ERemoteOperation.ERemoteParam.x_cut_line);
        changableParams.add(ERemoteOperation.ERemoteParam.x_cut_line_style);
        changableParams.add(ERemoteOperation.ERemoteParam.x_cut_line_weight);
    }

    /**
     * Result for a local option: no request is made, changedItems ends as null and error stays
     * null, so the listener gets only the selected item back.
     */
    public RemoteCopySetOptionTask.Result getResultLocalOptions() {
        RemoteCopySetOptionTask.Result result = new RemoteCopySetOptionTask.Result();
        result.selectedItem = selectedItem;
        result.changedItems = new ArrayList<>();
        result.changedItems = null;
        return result;
    }
    @Override
    protected RemoteCopySetOptionTask.Result doInBackground(Void... params) {
        // The host IP is read from systemSettings on every run, so setSystemSettings must be
        // called first; it is set before the local-option check even though that path sends
        // nothing.
        operation.setHostIP (systemSettings.getPrinterIPAddress ());
        if( selectedItem.isLocalOption){
            return getResultLocalOptions();
        }
        // These selections come from the context, which already holds the new choice, and are
        // passed as separate arguments beside the parameter object.
        ERemoteOperation.ERemoteParam removeBacground = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.RemoveBackground).getSelectedChoice().param;

        ERemoteOperation.ERemoteParam colorMode = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.ColorEffectsType).getSelectedChoice().param;

        ERemoteOperation.ERemoteParam xCutLine = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XCutLine).getSelectedChoice().param;
        ERemoteOperation.ERemoteParam xCutLineStyle = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XCutLineStyle).getSelectedChoice().param;
        ERemoteOperation.ERemoteParam xCutLineWeight = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XCutLineWeight).getSelectedChoice().param;

        // Its layout, media and quality methods look up the context on each call rather than using
        // values captured here.
        ERemoteCopy.ERemoteCopyOptionsResult result = operation.getOptions(new ERemoteCopy.IRemoteCopyOptionsParameter() {

            @Override
            public String client_id() {
                return clientID;
            }

            @Override
            public ERemoteOperation.ERemoteParam layout() {
                return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.RepeatLayout).getSelectedChoice().param;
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
            public ERemoteOperation.ERemoteParam print_media_source() {
                return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaSource).getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_quality() {
                return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintQuality).getSelectedChoice().param;
            }

            @Override
            public ERemoteOperation.ERemoteParam print_sheet_collate() {
                // Collate is not among the editable options here, so the default from the
                // context's last stored reply is sent instead.
                return optionContext.getCopyOptionsResult().parameter_default(ERemoteOperation.ERemoteParam.print_sheet_collate);
            }

            @Override
            public ERemoteOperation.ERemoteParam print_sides() {
                // No value is supplied for sides or for any of the scan settings.
                return null;
            }

            @Override
            public ERemoteOperation.ERemoteParam scan_media_size() {
                return null;
            }

            @Override
            public ERemoteOperation.ERemoteParam scan_content_type() {
                return null;
            }

            @Override
            public ERemoteOperation.ERemoteParam scan_sides() {
                return null;
            }

            @Override
            public boolean default_as_fixed() {
                return true;
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> fixed_parameters() {
                return new ArrayList<>();
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> preferred_parameters() {
                // Seven parameters are always included; the three cut line parameters are added
                // only when the selected cut line choice is not XCutLine_Dash, so a dash selection
                // gives a seven-entry list and any other choice gives ten.
                ArrayList<ERemoteOperation.ERemoteParam> params = new ArrayList<>();
                params.add(ERemoteOperation.ERemoteParam.color_effects_type);
                params.add(ERemoteOperation.ERemoteParam.layout);
                params.add(ERemoteOperation.ERemoteParam.print_media_size);
                params.add(ERemoteOperation.ERemoteParam.print_media_type);
                params.add(ERemoteOperation.ERemoteParam.print_media_source);
                params.add(ERemoteOperation.ERemoteParam.print_quality);
                params.add(ERemoteOperation.ERemoteParam.x_remove_background);

                ECopyOptionItem xCutLineOption = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XCutLine);

                ECopyOptionItem.ECopyOptionItemChoice selected = xCutLineOption.getSelectedChoice();

                // Cut line parameters are left out when the dash cut line is selected
                switch (selected) {
                    case XCutLine_Dash:
                        break;
                    default:
                        params.add(ERemoteOperation.ERemoteParam.x_cut_line);
                        params.add(ERemoteOperation.ERemoteParam.x_cut_line_style);
                        params.add(ERemoteOperation.ERemoteParam.x_cut_line_weight);
                        break;
                }

                return params;
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> priority_order() {
                // Built by the same rule as preferred_parameters, so both lists have the same
                // order and length; changing only one of them makes the two lists differ.
                ArrayList<ERemoteOperation.ERemoteParam> params = new ArrayList<>();
                params.add(ERemoteOperation.ERemoteParam.color_effects_type);
                params.add(ERemoteOperation.ERemoteParam.layout);
                params.add(ERemoteOperation.ERemoteParam.print_media_size);
                params.add(ERemoteOperation.ERemoteParam.print_media_type);
                params.add(ERemoteOperation.ERemoteParam.print_media_source);
                params.add(ERemoteOperation.ERemoteParam.print_quality);
                params.add(ERemoteOperation.ERemoteParam.x_remove_background);

                ECopyOptionItem xCutLineOption = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XCutLine);

                ECopyOptionItem.ECopyOptionItemChoice selected = xCutLineOption.getSelectedChoice();

                switch(selected) {
                    case XCutLine_Dash:
                        break;
                    default:
                        params.add(ERemoteOperation.ERemoteParam.x_cut_line);
                        params.add(ERemoteOperation.ERemoteParam.x_cut_line_style);
                        params.add(ERemoteOperation.ERemoteParam.x_cut_line_weight);
                        break;
                }

                return params;
            }


        }, removeBacground, colorMode, xCutLine, xCutLineStyle, xCutLineWeight);

        Result returnOptionResult = new Result();

        returnOptionResult.selectedItem = selectedItem;

        if (result.success()) {

            // The reply becomes the context's stored result, which later runs read for defaults
            // such as print_sheet_collate.
            optionContext.setCopyOptionsResult (result);

            returnOptionResult.changedItems = new ArrayList<>();

            // Each changeable parameter is rebuilt from the reply and kept only if the context
            // reports that it differs; kept items are written into the context so its state
            // follows the reply.
            for( ERemoteOperation.ERemoteParam param : changableParams ) {
                ECopyOptionItem changedItem = ECopyOptionItem.createOptionItem(param,result);

                if( optionContext.isChanged(changedItem) ) {
                    returnOptionResult.changedItems.add(changedItem);
                    optionContext.replace(changedItem);
                }
            }
            // An empty list becomes null, so when nothing else changed the listener sees null
            // rather than an empty list.
            if( returnOptionResult.changedItems.size()==0){
                returnOptionResult.changedItems=null;
            }
            return returnOptionResult;
        } else {
            // A reply with no success field is reported as a communication error; a reply whose
            // success field is present but not successful is reported as a general error.
            if( result.isNull(ERemoteOperation.ERemoteParam.success))
                returnOptionResult.error = ECopyComponent.ICopyOptionListener.CopyOptionChangedError.ErrorCommunication;
            else
                returnOptionResult.error = ECopyComponent.ICopyOptionListener.CopyOptionChangedError.Error;
            // The choice is rolled back: the listener gets a copy of replacedItem, and the context
            // gets replacedItem itself again.
            returnOptionResult.selectedItem = new ECopyOptionItem(replacedItem);

            optionContext.replace(replacedItem);
        }
        return returnOptionResult;
    }

    @Override
    protected void onPostExecute(Result result) {
        // Passes the three Result fields straight to the listener; error is null both on success
        // and on the local-option path.
        this.optionChangedListener.onCopyOptionChanged(result.selectedItem, result.changedItems, result.error);
    }

    /**
     * Returns null for any copy type.
     */
    @Deprecated
    static HashMap<ECopyOptionItem.ECopyOptionItemChoice, Integer> getXScaleMap(ECopyComponent.ECopyType copyType) {
        return null;
    }

    /**
     * Ignores the given map and returns a new empty map on each call.
     */
    static HashMap<Integer, ECopyOptionItem.ECopyOptionItemChoice> getCopyMagnificationMap(HashMap<ECopyOptionItem.ECopyOptionItemChoice, Integer> xScaleMap) {
        return new HashMap<>();
    }
    /**
     * These are public, non-final statics, so any code can change them at run time; only the
     * autofit entry is tied to another constant, ECopyOptionItem.CopyMagnificationAutofitValue.
     */
    public static int XScale_Custom_Value = 0;
    public static int XScale_Autofit_Value = ECopyOptionItem.CopyMagnificationAutofitValue;
    public static int XScale_FullSize_Value = 100;
    public static int XScale_Postcard_to_A4_Value = 201;
    public static int XScale_Postcard_to_A4_ValueEx = 219;
    public static int XScale_KG_to_A4_Value = 195;
    public static int XScale_KG_to_Letter_Value = 183;
    public static int XScale_KG_to_8x10_Value = 166;
    public static int XScale_A5_to_A4_Value = 141;
    public static int XScale_L_to_A4_Value = 235;
    public static int XScale_L_to_A4_ValueEx = 246;
    public static int XScale_B5_to_A4_Value = 114;
    public static int XScale_B5_to_A4_ValueEx = 120;
    public static int XScale_L_to_Postcard_Value = 110;
    public static int XScale_L_to_Postcard_ValueEx = 125;
    public static int XScale_KG_to_2L_Value = 115;
    public static int XScale_Letter_to_11x17_Value = 129;
    public static int XScale_Legal_to_Letter_Value = 78;
    public static int XScale_A4_to_A3_Value = 141;
    public static int XScale_L_to_2L_Value = 139;
    public static int XScale_L_to_2L_ValueEx = 151;
    public static int XScale_A4_to_B5_Value = 85;
    public static int XScale_2L_to_A4_Value = 165;
    public static int XScale_2L_to_A4_ValueEx = 173;
    public static int XScale_2L_to_Postcard_Value = 76;
    public static int XScale_8x10_to_2L_Value = 61;
    public static int XScale_2L_to_Letter_Value = 157;
    public static int XScale_Letter_to_2L_Value = 57;
    public static int XScale_A4_to_2L_Value = 59;
    public static int XScale_A4_to_KG_Value = 47;
    public static int XScale_Letter_to_KG_Value = 45;
    public static int XScale_2L_to_Postcard_ValueEx = 89;
    public static int XScale_A4_to_Postcard_Value = 46;
    public static int XScale_A4_to_Postcard_ValueEx = 53;
    public static int XScale_A4_to_A5_Value = 69;
    public static int XScale_2L_to_KG_Value = 77;
}
