/*
 * Applies one copy option the user just picked and works out which other copy options change
 * because of it, off the calling thread. setOptionContext must run before start. It puts the new
 * choice into the shared ECopyOptionContext, keeps the item it displaced, and builds the scale
 * tables for the context's copy type. Scale and magnification items flagged as local are settled
 * from the context alone. For any other item, the printer is asked for its option set given the
 * current selections, and each option whose reply differs from the context is written back into
 * it. onPostExecute passes the outcome to the listener; on failure the displaced item is put back
 * first.
 */
package epson.print.copy.Component.ecopycomponent;

import epson.common.RxAsynctask;
import epson.print.copy.Component.eremoteoperation.ERemoteCopy;
import epson.print.copy.Component.eremoteoperation.ERemoteOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

class RemoteCopySetOptionTask extends RxAsynctask<Void, Void, RemoteCopySetOptionTask.Result> implements ECopyComponent.ITask {
    /**
     * Magnification numbers for the fixed scale choices. FullSize is 100 and Custom is 0, and
     * getResultLocalOptions reads 0 as "leave the magnification as it is". The Ex variants replace
     * the plain values only in the Borderless table. A4_to_A3 and A5_to_A4 both hold 141.
     */
    public static int XScale_Autofit_Value = ECopyOptionItem.CopyMagnificationAutofitValue;
    public static int XScale_8x10_to_2L_Value = 61;
    public static int XScale_2L_to_KG_Value = 77;
    public static int XScale_KG_to_2L_Value = 115;
    public static int XScale_KG_to_8x10_Value = 166;
    public static int XScale_2L_to_A4_Value = 165;
    public static int XScale_2L_to_A4_ValueEx = 173;
    public static int XScale_2L_to_Letter_Value = 157;
    public static int XScale_KG_to_A4_Value = 195;
    public static int XScale_KG_to_Letter_Value = 183;
    public static int XScale_A4_to_2L_Value = 59;
    public static int XScale_A4_to_KG_Value = 47;
    public static int XScale_Letter_to_11x17_Value = 129;
    public static int XScale_Letter_to_KG_Value = 45;
    public static int XScale_Letter_to_2L_Value = 57;
    public static int XScale_Legal_to_Letter_Value = 78;
    public static int XScale_Postcard_to_A4_Value = 201;
    public static int XScale_Postcard_to_A4_ValueEx = 219;
    public static int XScale_L_to_A4_Value = 235;
    public static int XScale_L_to_A4_ValueEx = 246;
    public static int XScale_L_to_2L_Value = 139;
    public static int XScale_L_to_2L_ValueEx = 151;
    public static int XScale_L_to_Postcard_Value = 110;
    public static int XScale_L_to_Postcard_ValueEx = 125;
    public static int XScale_B5_to_A4_Value = 114;
    public static int XScale_B5_to_A4_ValueEx = 120;
    public static int XScale_A4_to_B5_Value = 85;
    public static int XScale_A4_to_A3_Value = 141;
    public static int XScale_A5_to_A4_Value = 141;
    public static int XScale_A4_to_A5_Value = 69;
    public static int XScale_A4_to_Postcard_Value = 46;
    public static int XScale_A4_to_Postcard_ValueEx = 53;
    public static int XScale_2L_to_Postcard_Value = 76;
    public static int XScale_2L_to_Postcard_ValueEx = 89;
    public static int XScale_Custom_Value = 0;
    public static int XScale_FullSize_Value = 100;

    /**
     * Choice-to-magnification table for the context's copy type. It is built in setOptionContext
     * and read by getResultLocalOptions, so it is null until that call.
     */
    HashMap<ECopyOptionItem.ECopyOptionItemChoice, Integer> xscaleMap;
    /**
     * Reverse of xscaleMap, built alongside it from the same copy type.
     */
    HashMap<Integer, ECopyOptionItem.ECopyOptionItemChoice> copyScaleMap;

    /**
     * Builds a fresh map on each call, so every caller gets its own table. Borderless gets full
     * size, custom, autofit and eight conversions using the Ex values. Mirror gets only full size,
     * custom and autofit. Standard gets the largest set, with plain values. Any other type, null
     * included, falls to the last branch: full size, nine plain conversions, custom and autofit.
     */
    static HashMap<ECopyOptionItem.ECopyOptionItemChoice, Integer> getXScaleMap(ECopyComponent.ECopyType copyType) {
        HashMap<ECopyOptionItem.ECopyOptionItemChoice, Integer> xscaleMap = new HashMap<ECopyOptionItem.ECopyOptionItemChoice, Integer>();
        if (copyType == ECopyComponent.ECopyType.Borderless) {
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_FullSize, new Integer(XScale_FullSize_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_A4_to_Postcard, new Integer(XScale_A4_to_Postcard_ValueEx));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_2L_to_Postcard, new Integer(XScale_2L_to_Postcard_ValueEx));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_L_to_Postcard, new Integer(XScale_L_to_Postcard_ValueEx));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_L_to_2L, new Integer(XScale_L_to_2L_ValueEx));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_2L_to_A4, new Integer(XScale_2L_to_A4_ValueEx));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Postcard_to_A4, new Integer(XScale_Postcard_to_A4_ValueEx));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_L_to_A4, new Integer(XScale_L_to_A4_ValueEx));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_B5_to_A4, new Integer(XScale_B5_to_A4_ValueEx));

            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Custom, new Integer(XScale_Custom_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Autofit, new Integer(XScale_Autofit_Value));
        } else if (copyType == ECopyComponent.ECopyType.Mirror) {
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_FullSize, new Integer(XScale_FullSize_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Custom, new Integer(XScale_Custom_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Autofit, new Integer(XScale_Autofit_Value));
        } else if (copyType == ECopyComponent.ECopyType.Standard) {
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_FullSize, new Integer(XScale_FullSize_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Custom, new Integer(XScale_Custom_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Autofit, new Integer(XScale_Autofit_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Letter_to_KG, new Integer(XScale_Letter_to_KG_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_KG_to_Letter, new Integer(XScale_KG_to_Letter_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Letter_to_2L, new Integer(XScale_Letter_to_2L_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_2L_to_Letter, new Integer(XScale_2L_to_Letter_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_KG_to_A4, new Integer(XScale_KG_to_A4_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_A4_to_KG, new Integer(XScale_A4_to_KG_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_2L_to_A4, new Integer(XScale_2L_to_A4_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_A4_to_2L, new Integer(XScale_A4_to_2L_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_KG_to_8x10, new Integer(XScale_KG_to_8x10_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_8x10_to_2L, new Integer(XScale_8x10_to_2L_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Legal_to_Letter, new Integer(XScale_Legal_to_Letter_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_A4_to_Postcard, new Integer(XScale_A4_to_Postcard_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_2L_to_Postcard, new Integer(XScale_2L_to_Postcard_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_L_to_Postcard, new Integer(XScale_L_to_Postcard_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_L_to_2L, new Integer(XScale_L_to_2L_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Postcard_to_A4, new Integer(XScale_Postcard_to_A4_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_L_to_A4, new Integer(XScale_L_to_A4_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_A4_to_B5, new Integer(XScale_A4_to_B5_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_B5_to_A4, new Integer(XScale_B5_to_A4_Value));

            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_2L_to_KG, new Integer(XScale_2L_to_KG_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_KG_to_2L, new Integer(XScale_KG_to_2L_Value));

            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_A5_to_A4, new Integer(XScale_A5_to_A4_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_A4_to_A5, new Integer(XScale_A4_to_A5_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_A4_to_A3, new Integer(XScale_A4_to_A3_Value));

            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Letter_to_11x17, new Integer(XScale_Letter_to_11x17_Value));
        } else {
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_FullSize, new Integer(XScale_FullSize_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_A4_to_Postcard, new Integer(XScale_A4_to_Postcard_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_2L_to_Postcard, new Integer(XScale_2L_to_Postcard_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_L_to_Postcard, new Integer(XScale_L_to_Postcard_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_L_to_2L, new Integer(XScale_L_to_2L_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_2L_to_A4, new Integer(XScale_2L_to_A4_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Postcard_to_A4, new Integer(XScale_Postcard_to_A4_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_L_to_A4, new Integer(XScale_L_to_A4_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_A4_to_B5, new Integer(XScale_A4_to_B5_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_B5_to_A4, new Integer(XScale_B5_to_A4_Value));

            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Custom, new Integer(XScale_Custom_Value));
            xscaleMap.put(ECopyOptionItem.ECopyOptionItemChoice.XScale_Autofit, new Integer(XScale_Autofit_Value));
        }
        return xscaleMap;
    }

    /**
     * Inverts a table so that a magnification number finds its choice. When two choices share a
     * number, as A4_to_A3 and A5_to_A4 do at 141 in the Standard table, only one survives, and
     * which one depends on HashMap iteration order.
     */
    static HashMap<Integer, ECopyOptionItem.ECopyOptionItemChoice> getCopyMagnificationMap(HashMap<ECopyOptionItem.ECopyOptionItemChoice, Integer> xscaleMap) {
        HashMap<Integer, ECopyOptionItem.ECopyOptionItemChoice> copyMagnificationMap = new HashMap<Integer, ECopyOptionItem.ECopyOptionItemChoice>();
        Set<ECopyOptionItem.ECopyOptionItemChoice> keys = xscaleMap.keySet();
        for (ECopyOptionItem.ECopyOptionItemChoice key : keys) {
            copyMagnificationMap.put(xscaleMap.get(key), key);
        }
        return copyMagnificationMap;
    }

    /**
     * Turns a magnification number back into a choice for the copy type, and any number missing
     * from that type's table yields XScale_Custom. Example: 173 gives XScale_2L_to_A4 under
     * Borderless but XScale_Custom under Standard, whose 2L_to_A4 entry is 165.
     */
    public static ECopyOptionItem.ECopyOptionItemChoice getScaleChoice(ECopyComponent.ECopyType copyType, int value) {
        HashMap<Integer, ECopyOptionItem.ECopyOptionItemChoice> copyMagnificationMap = getCopyMagnificationMap(getXScaleMap(copyType));
        ECopyOptionItem.ECopyOptionItemChoice choice = copyMagnificationMap.get(value);
        if (choice != null) {
            return choice;
        } else {
            return ECopyOptionItem.ECopyOptionItemChoice.XScale_Custom;
        }
    }

    /**
     * The result is the table entry for the choice under the copy type, so XScale_Custom gives 0.
     * A choice missing from that type's table, such as XScale_A4_to_B5 under Mirror, makes get
     * return null, and the unboxing then throws NullPointerException.
     */
    public static int getcopyMagnification(ECopyComponent.ECopyType copyType, ECopyOptionItem.ECopyOptionItemChoice choice) {
        int value = getXScaleMap(copyType).get(choice);
        if (value != 0) {
            return value;
        } else {
            return 0;
        }
    }

    /**
     * Receives the outcome in onPostExecute, so it must be non-null by then.
     */
    ECopyComponent.ICopyOptionListener optionChangedListener;

    /**
     * Item carrying the user's new choice. It is reported back as the selected item unless the
     * remote query fails.
     */
    ECopyOptionItem selectedItem;
    /**
     * setRequestConnectionTimeout and the host address set in doInBackground configure this
     * operation before getOptions uses it.
     */
    ERemoteCopy operation = new ERemoteCopy();
    /**
     * Supplies the printer address. It must be set before the task runs, because doInBackground
     * dereferences it first.
     */
    ECopyComponent.ICopySystemSettings systemSettings;
    /**
     * Sent to the printer as client_id in the options query.
     */
    String clientID;

    public RemoteCopySetOptionTask(ECopyOptionItem item, ECopyComponent.ICopyOptionListener listener) {
        super();
        this.selectedItem = item;
        this.optionChangedListener = listener;
    }

    /**
     * Always reads the Standard table, whatever copy type is in use. For example, B5_to_A4 yields
     * 114 here even where Borderless would use 120. A key outside that table throws on unboxing,
     * as in getcopyMagnification.
     */
    public static int scaleValue(ECopyOptionItem.ECopyOptionItemChoice choice) {
        HashMap<ECopyOptionItem.ECopyOptionItemChoice, Integer> scaleMap = getXScaleMap(ECopyComponent.ECopyType.Standard);
        return scaleMap.get(choice);
    }

    @Override
    public ECopyComponent.ICopyCancelRequest start() {
        // Starts the asynchronous run and returns null, so callers get no cancel handle from this
        // task.
        super.execute();
        return null;
    }

    @Override
    public void setSystemSettings(ECopyComponent.ICopySystemSettings item) {
        systemSettings = item;
    }

    @Override
    public void setRequestConnectionTimeout(int timeout) {
        // Forwarded straight to the remote operation that getOptions later uses.
        operation.setRequestConnectionTimeout(timeout);
    }

    @Override
    public void setClientID(String value) {
        clientID = value;
    }

    /**
     * The five remote parameters compared after a successful query. Only these can show up in
     * changedItems on the remote path.
     */
    ArrayList<ERemoteOperation.ERemoteParam> changableParams;

    /**
     * Item the new choice displaced in the context, restored if the remote query fails.
     */
    ECopyOptionItem replacedItem;

    ECopyOptionContext optionContext;

    @Override
    public void setOptionContext(ECopyOptionContext optionContext) {
        this.optionContext = optionContext;
        // Puts a copy of the new choice into the context before the task runs, so the query's
        // selection getters already see it. What replace returns is kept for the failure path.
        replacedItem = optionContext.replace(new ECopyOptionItem(selectedItem));

        changableParams = new ArrayList<ERemoteOperation.ERemoteParam>();
        changableParams.add(ERemoteOperation.ERemoteParam.print_media_size);
        changableParams.add(ERemoteOperation.ERemoteParam.print_media_type);
        changableParams.add(ERemoteOperation.ERemoteParam.scan_content_type);
        changableParams.add(ERemoteOperation.ERemoteParam.print_media_source);
        changableParams.add(ERemoteOperation.ERemoteParam.print_quality);

        // Both tables follow the context's copy type, so the local path uses the numbers that copy
        // type offers.
        xscaleMap = getXScaleMap(optionContext.copyType);
        copyScaleMap = getCopyMagnificationMap(xscaleMap);
    }

    /**
     * Carries the selected item, the changed items (null when nothing changed) and the error (null
     * on success) from doInBackground to onPostExecute.
     */
    class Result {
        ArrayList<ECopyOptionItem> changedItems;
        ECopyOptionItem selectedItem;
        ECopyComponent.ICopyOptionListener.CopyOptionChangedError error;
    }

    /**
     * Settles local options without contacting the printer. Selecting CopyMagnification reports
     * the XScale item, unmodified, as changed. Selecting XScale copies the choice's magnification
     * into the CopyMagnification item and reports that item. Any other key reports no changes, and
     * error stays null on every local path.
     */
    public Result getResultLocalOptions() {
        Result result = new Result();
        result.selectedItem = selectedItem;
        result.changedItems = new ArrayList<>();

        ECopyOptionItem.ECopyOptionItemKey itemKey = selectedItem.getKey();
        if (itemKey == ECopyOptionItem.ECopyOptionItemKey.CopyMagnification) {
            ECopyOptionItem xscaleItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XScale);

            result.changedItems.add(xscaleItem);

        } else if (itemKey == ECopyOptionItem.ECopyOptionItemKey.XScale) {
            ECopyOptionItem magnificationItem = optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.CopyMagnification);

            // Example: in the Standard table XScale_A4_to_B5 gives 85, so the magnification item
            // selects 85 and is enabled. XScale_Custom gives 0, so the magnification keeps its
            // current value and stays enabled. A choice absent from xscaleMap throws on unboxing.
            int scaleChoiceValue = xscaleMap.get(selectedItem.getSelectedChoice());
            if (scaleChoiceValue != XScale_Custom_Value) {
                magnificationItem.selectValue(scaleChoiceValue);
            }

            // Autofit is the only value that disables manual magnification. Every other value,
            // Custom included, leaves the item enabled.
            if (scaleChoiceValue != ECopyOptionItem.CopyMagnificationAutofitValue) {
                magnificationItem.enabled = true;
            } else {
                magnificationItem.enabled = false;
            }

            result.changedItems.add(magnificationItem);
        } else {
            result.changedItems = null;
        }
        return result;
    }

    @Override
    protected Result doInBackground(Void... params) {
        // The host is set before the local check, so it is assigned on both paths.
        operation.setHostIP(systemSettings.getPrinterIPAddress());

        // Local options return here and never reach getOptions.
        if (selectedItem.isLocalOption) {
            return getResultLocalOptions();
        }

        // Query parameters come from three places. Layout follows the copy type. Scan sides, print
        // sides, scan media size and collate take the defaults of the last stored options result.
        // The five changeable settings read the context's current selections, which already
        // include the new choice.
        ERemoteCopy.ERemoteCopyOptionsResult remoteOptionsResult = operation.getOptions(new ERemoteCopy.IRemoteCopyOptionsParameter() {
            @Override
            public String client_id() {
                return clientID;
            }

            @Override
            public ERemoteOperation.ERemoteParam layout() {
                ERemoteOperation.ERemoteParam layoutType = ECopyOptionItem.layoutOf(optionContext.getCopyType());
                return layoutType;
            }

            @Override
            public ERemoteOperation.ERemoteParam scan_sides() {
                // Reads the options result stored in the context, which a previous successful
                // query replaced.
                return optionContext.getCopyOptionsResult().parameter_default(ERemoteOperation.ERemoteParam.scan_sides);
            }

            @Override
            public ERemoteOperation.ERemoteParam print_sides() {
                return optionContext.getCopyOptionsResult().parameter_default(ERemoteOperation.ERemoteParam.print_sides);
            }

            @Override
            public ERemoteOperation.ERemoteParam scan_media_size() {
                return optionContext.getCopyOptionsResult().parameter_default(ERemoteOperation.ERemoteParam.scan_media_size);
            }

            @Override
            public ERemoteOperation.ERemoteParam scan_content_type() {
                return optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.ScanContentType).getSelectedChoice().param;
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
                return optionContext.getCopyOptionsResult().parameter_default(ERemoteOperation.ERemoteParam.print_sheet_collate);
            }

            @Override
            public boolean default_as_fixed() {
                // Defaults are asked to be treated as fixed. No parameter is named as fixed
                // explicitly, since fixed_parameters returns an empty list.
                return true;
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> fixed_parameters() {
                ArrayList<ERemoteOperation.ERemoteParam> orders = new ArrayList<ERemoteOperation.ERemoteParam>();
                return orders;
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> preferred_parameters() {
                // The preferred and priority lists hold the same ten parameters in the same order,
                // with collate first and media source last.
                ArrayList<ERemoteOperation.ERemoteParam> orders = new ArrayList<ERemoteOperation.ERemoteParam>();
                orders.add(ERemoteOperation.ERemoteParam.print_sheet_collate);
                orders.add(ERemoteOperation.ERemoteParam.scan_sides);
                orders.add(ERemoteOperation.ERemoteParam.layout);
                orders.add(ERemoteOperation.ERemoteParam.print_sides);
                orders.add(ERemoteOperation.ERemoteParam.scan_media_size);
                orders.add(ERemoteOperation.ERemoteParam.print_media_size);
                orders.add(ERemoteOperation.ERemoteParam.print_media_type);
                orders.add(ERemoteOperation.ERemoteParam.scan_content_type);
                orders.add(ERemoteOperation.ERemoteParam.print_quality);
                orders.add(ERemoteOperation.ERemoteParam.print_media_source);
                return orders;
            }

            @Override
            public ArrayList<ERemoteOperation.ERemoteParam> priority_order() {
                ArrayList<ERemoteOperation.ERemoteParam> orders = new ArrayList<ERemoteOperation.ERemoteParam>();
                orders.add(ERemoteOperation.ERemoteParam.print_sheet_collate);
                orders.add(ERemoteOperation.ERemoteParam.scan_sides);
                orders.add(ERemoteOperation.ERemoteParam.layout);
                orders.add(ERemoteOperation.ERemoteParam.print_sides);
                orders.add(ERemoteOperation.ERemoteParam.scan_media_size);
                orders.add(ERemoteOperation.ERemoteParam.print_media_size);
                orders.add(ERemoteOperation.ERemoteParam.print_media_type);
                orders.add(ERemoteOperation.ERemoteParam.scan_content_type);
                orders.add(ERemoteOperation.ERemoteParam.print_quality);
                orders.add(ERemoteOperation.ERemoteParam.print_media_source);
                return orders;
            }
        });

        Result result = new Result();
        result.selectedItem = selectedItem;

        // On success the stored options result is replaced, so later tasks' default-valued getters
        // read from this reply.
        if (remoteOptionsResult.success()) {
            optionContext.setCopyOptionsResult(remoteOptionsResult);
        } else {
            // A reply with no success field counts as a communication failure. A reply that
            // carries the field but reports failure is a general error.
            if (remoteOptionsResult.isNull(ERemoteOperation.ERemoteParam.success)) {
                result.error = ECopyComponent.ICopyOptionListener.CopyOptionChangedError.ErrorCommunication;
            } else {
                result.error = ECopyComponent.ICopyOptionListener.CopyOptionChangedError.Error;
            }
            // The listener gets a copy of the displaced item, and the context gets the displaced
            // item back. This undoes the replace made in setOptionContext, and changedItems stays
            // null.
            result.selectedItem = new ECopyOptionItem(replacedItem);
            optionContext.replace(replacedItem);
            return result;
        }

        result.changedItems = new ArrayList<>();
        // Each changeable parameter is rebuilt from the reply. Only items that differ from the
        // context are reported and written back, in changableParams order.
        for (int index = 0; index < changableParams.size(); index++) {
            ECopyOptionItem copyOptionItem = ECopyOptionItem.createOptionItem(changableParams.get(index), remoteOptionsResult);
            if (optionContext.isChanged(copyOptionItem)) {
                result.changedItems.add(copyOptionItem);
                optionContext.replace(copyOptionItem);
            }
        }

        // An empty list becomes null, matching the way the local path signals that nothing
        // changed.
        if (result.changedItems.size() == 0) {
            result.changedItems = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        // Passes the three fields to the listener. On success error is null; on failure
        // changedItems is null.
        optionChangedListener.onCopyOptionChanged(result.selectedItem, result.changedItems, result.error);
    }
}
