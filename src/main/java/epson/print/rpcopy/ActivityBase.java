/*
 * Provides the shared base for the repeat-copy screens: one shared copy component, wrappers that
 * tie option items to on-screen controls, helper dialogs, and saved settings. List wrappers take
 * their choices from an option item, and number wrappers edit a value through a text view and
 * plus/minus buttons; the number is clamped, written back to the item and reported to an
 * OptionItemChangedListener. errorDialog turns copy results, context errors, option errors and
 * stop reasons into title/message pairs and shows them in alert dialogs. settingPreference saves
 * the printer id and every option except Copies to private preferences, and later restores them
 * into the bound option context.
 */
package epson.print.rpcopy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.copy.DisplayUtil;
import epson.print.rpcopy.Component.ecopycomponent.ECopyComponent;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionContext;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionItem;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionItem.ECopyOptionItemChoice;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionItem.ECopyOptionItemChoiceType;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionItem.ECopyOptionItemKey;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteOperation.ERemoteParam;
import epson.print.screen.WorkingDialog;
import epson.print.widgets.CustomTitleAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ActivityBase extends ActivityIACommon {
    /**
     * Log tag, used by saveOption when it logs each saved value.
     */
    private String TAG = "ActivityBase";

    /**
     * One component from sharedComponent(); settingPreference reads the bound option context
     * through this reference and pushes items back to it.
     */
    ECopyComponent copyComponent = ECopyComponent.sharedComponent();
    ECopyComponent.ECopyType copyType = ECopyComponent.ECopyType.Standard;

    /**
     * Keyed by option key, so each key maps to at most one wrapper.
     */
    HashMap<ECopyOptionItemKey, OptionValue> optionValueMap = new HashMap<>();

    /**
     * Static, so every instance of a subclass sees the same printer id and address; savePrePrinter
     * persists printerId.
     */
    static String printerId;
    static String printerIp;
    final static String Title = "Title";
    ECopyOptionContext mECopyOptionContext;

    boolean isKeepSimpleAPConnection = false;
    boolean isTryConnectSimpleAp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the progress dialog exists before any subclass code runs after onCreate.
        loading = new WorkingDialog(this);
        // The display map is static, so this call fills the one map that getDisplayString reads
        // for every instance.
        DisplayUtil.setMap(this, mParamStringToDisplayStringHash);
    }

    /**
     * Number wrapper with no views: bindOption(item) only copies the item's selected value into
     * value.
     */
    class CopyMagnificationValue extends NumberOptionValue {
        public CopyMagnificationValue(ECopyOptionItem item) {
            bindOption(item);
        }
    }

    /**
     * Base for the wrappers that tie one option item to the UI; the listener is optional and is
     * told when the user changes the item.
     */
    abstract class OptionValue {
        OptionItemChangedListener changedListener;
        ECopyOptionItem optionItem;

        void setOptionValueChangedListener(OptionItemChangedListener l) {
            changedListener = l;
        }
    }

    class ListOptionValue extends OptionValue {
        List<ECopyOptionItemChoice> choices;
        ECopyOptionItemChoice selected;

        /**
         * Cut-line style and weight items refresh their choices through updateChoicesXCutLine
         * before the selectable list is read, so choices holds the refreshed list.
         */
        void bindOption(ECopyOptionItem opt) {
            if (ECopyOptionItemKey.XCutLineStyle.equals(opt.getKey()) || ECopyOptionItemKey.XCutLineWeight.equals(opt.getKey())) {
                opt.updateChoicesXCutLine();
            }
            optionItem = opt;
            choices = opt.getSelectableChoices();
            selected = opt.getSelectedChoice();
        }

        /**
         * Maps each choice's enum name to a display label in list order, so entry i of the result
         * matches choices.get(i); names missing from the map get the "Unknown" label.
         */
        String[] getKeyArray() {
            String[] values = new String[choices.size()];
            for (int i = 0; i < choices.size(); i++) {
                ECopyOptionItemChoice choice = choices.get(i);
                String key = choice.name();
                values[i] = getDisplayString(key);
            }

            return values;
        }
    }

    /**
     * Numeric option edited through a text view and two step buttons; value holds the last number
     * read from the item or the text view.
     */
    class NumberOptionValue extends OptionValue {
        Button countUp;
        Button countDown;
        TextView editText;
        int value;

        /**
         * Reads the number shown, adds differ, clamps it to the item's minimum and maximum, stores
         * it in the item, then notifies the listener. Example: text "5", differ 1, range 1..5
         * gives 6, clamped to 5. Text that is not an integer throws NumberFormatException, which
         * is swallowed, so the item is not changed and the listener is not called. The text view
         * and button states are not changed here.
         */
        void updateWithAddition(int differ) {
            try {
                // Needs editText, which only bindOption(int, item) sets.
                value = Integer.valueOf(editText.getText().toString());
                value += differ;
                value = Math.max(optionItem.getMinimumValue(), value);
                value = Math.min(optionItem.getMaximumValue(), value);
                // The item is updated before the listener runs, so the listener sees the new
                // value.
                optionItem.selectValue(value);
                if (changedListener != null) {
                    changedListener.onOptionItemChanged(optionItem);
                }
            } catch (NumberFormatException e) {
                // nothing
            }
        }

        /**
         * Click handler with a fixed step; bindCountUp passes +1 and bindCountDown passes -1.
         */
        class Counter implements View.OnClickListener {
            int differ;

            public Counter(int differ) {
                this.differ = differ;
            }

            @Override
            public void onClick(View view) {
                updateWithAddition(this.differ);
            }
        }

        void bindOption(ECopyOptionItem opt) {
            optionItem = opt;
            value = opt.getSelectedValue();
        }

        /**
         * Shows the item's current value in the text view and copies the item's enabled state to
         * it. Run this before bindCountUp or bindCountDown, because they compare value with the
         * item's limits.
         */
        void bindOption(int editTextId, ECopyOptionItem opt) {
            optionItem = opt;
            editText = (TextView) findViewById(editTextId);
            value = opt.getSelectedValue();
            editText.setText(String.valueOf(value));
            editText.setEnabled(opt.isEnabled());
        }

        /**
         * The button is disabled only when value already equals the maximum; its state is set here
         * at bind time.
         */
        void bindCountUp(int buttonId) {
            countUp = (Button) findViewById(buttonId);
            countUp.setOnClickListener(new Counter(1));
            if (value == optionItem.getMaximumValue()) {
                countUp.setEnabled(false);
            } else {
                countUp.setEnabled(true);
            }
        }

        /**
         * Disabled only when value already equals the minimum; like count-up, its state is set
         * only when bound.
         */
        void bindCountDown(int buttonId) {
            countDown = (Button) findViewById(buttonId);
            countDown.setOnClickListener(new Counter(-1));
            if (value == optionItem.getMinimumValue()) {
                countDown.setEnabled(false);
            } else {
                countDown.setEnabled(true);
            }
        }

    }

    /**
     * Called by showErrorDialog with the button that closed the dialog.
     */
    interface IClose {
        void onClose(ClickButton clickedButton);
    }

    enum ClickButton {
        Ok,
        Cancel,
        ClearError
    }

    /**
     * Chooses the button set: Ok shows one positive button, ClearErrorCancel shows continue plus
     * cancel, and Cancel shows a negative button only.
     */
    enum DialogButtons {
        Ok, Cancel, ClearErrorCancel
    }

    /**
     * Builds modal error dialogs and maps error enums to two-entry arrays indexed by TITLE and
     * MESSAGE. The last dialog shown is kept so that Cancel() can close it.
     */
    public class errorDialog {
        public final static int TITLE = 0;
        public final static int MESSAGE = 1;

        Context context;
        Dialog dialog;

        public errorDialog(Context context) {
            this.context = context;
        }

        /**
         * Single OK button and no close listener.
         */
        void showErrorDialog(String messageTitle, String message) {
            showErrorDialog(messageTitle, message, DialogButtons.Ok, null);
        }

        /**
         * No title; the message comes from the string resource id.
         */
        void showErrorDialog(int id) {
            showErrorDialog(null, getString(id));
        }

        void showErrorDialog(String messageTitle, String message, final DialogButtons buttons, final IClose closeListener) {
            AlertDialog.Builder builder = new CustomTitleAlertDialogBuilder(context);
            String positive = null;
            String negative = null;
            // Fills positive and/or negative; a button is added below only if its label is set.
            switch (buttons) {
                case Ok:
                    positive = getString(R.string.str_ok);
                    break;
                case ClearErrorCancel:
                    positive = getString(R.string.str_continue);
                    negative = getString(R.string.str_cancel);
                    break;
                case Cancel:
                    negative = getString(R.string.str_cancel);
                    break;
            }
            // With a null title the builder gets no title.
            if (messageTitle != null) {
                builder.setTitle(messageTitle);
            }
            builder.setMessage(message);
            // Not cancelable, so only a button closes it, and each button reports through
            // closeListener when one is given.
            builder.setCancelable(false);
            if (positive != null) {
                builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (closeListener != null) {
                            // Only Ok and ClearErrorCancel have a positive button, so it reports
                            // Ok for the first and ClearError for the second.
                            closeListener.onClose(buttons == DialogButtons.Ok ? ClickButton.Ok : ClickButton.ClearError);
                        }
                    }
                });
            }
            if (negative != null) {
                builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (closeListener != null) {
                            closeListener.onClose(ClickButton.Cancel);
                        }
                    }
                });
            }
            // Replaces any earlier dialog reference, so Cancel() reaches only the most recent
            // dialog.
            dialog = builder.create();
            dialog.show();
        }

        /**
         * Does nothing if no dialog has been shown yet.
         */
        void Cancel() {
            if (dialog != null) {
                dialog.cancel();
            }
        }

        /**
         * Results not listed in the switch leave both array entries null.
         */
        public String[] getReasonText(ECopyComponent.ICopyStatusListener.CopyTaskResult result) {
            String[] _text = new String[2];
            switch (result) {
                case RemoveAdfPaper:
                    _text[TITLE] = getString(R.string.CopyTaskResultRemoveAdfPaperTitle);
                    _text[MESSAGE] = getString(R.string.CopyTaskResultRemoveAdfPaper);
                    break;
                case Busy:
                    _text[TITLE] = getString(R.string.EPS_PRNST_BUSY_TITLE);
                    _text[MESSAGE] = getString(R.string.EPS_PRNST_BUSY_MSG);
                    break;
                case ErrorCommunication:
                    // Index 0 and 1 are the same slots as TITLE and MESSAGE.
                    _text[0] = getString(R.string.EPS_PRNERR_COMM_TITLE);
                    _text[1] = getString(R.string.EPS_PRNERR_COMM5);
                    break;
                case ErrorOther:
                    _text[0] = getString(R.string.EPS_PRNERR_GENERAL_ERR);
                    _text[1] = getString(R.string.CopyTaskResultErrorOtherText);
                    break;
            }
            return _text;
        }

        public String[] getReasonText(ECopyComponent.ICopyOptionContextListener.ContextCreationError error) {
            String[] _text = new String[2];
            switch (error) {
                case ErrorCommunication:
                    _text[0] = getString(R.string.EPS_PRNERR_COMM_TITLE);
                    _text[1] = getString(R.string.EPS_PRNERR_COMM5);
                    break;
                // A printer that cannot copy gets the same generic title and message as a plain
                // Error.
                case ErrorNotCopySupported:
                case Error:
                    _text[0] = getString(R.string.EPS_PRNERR_GENERAL_ERR);
                    _text[1] = getString(R.string.CopyTaskResultErrorOtherText);
                    break;
            }
            return _text;
        }

        public String[] getReasonText(ECopyComponent.ICopyOptionListener.CopyOptionChangedError error) {
            String[] _text = new String[2];
            switch (error) {
                case ErrorCommunication:
                    _text[0] = getString(R.string.EPS_PRNERR_COMM_TITLE);
                    _text[1] = getString(R.string.EPS_PRNERR_COMM5);
                    break;
                case Error:
                // Invalid-option errors share the generic error text with Error.
                case ErrorInvalidOption:
                    _text[0] = getString(R.string.EPS_PRNERR_GENERAL_ERR);
                    _text[1] = getString(R.string.CopyTaskResultErrorOtherText);
                    break;
            }
            return _text;
        }

        /**
         * Stop reasons not listed in the switch leave both strings null.
         */
        public String[] getReasonText(ECopyComponent.ICopyResumeRequest.StopReason stopReason) {
            String[] strings = new String[2];
            switch (stopReason) {
                case PrinterOtherError:
                    strings[0] = getString(R.string.EPS_PRNERR_GENERAL_ERR);
                    strings[1] = getString(R.string.CopyTaskResultErrorOtherText);
                    break;
                case PrinterMarkerSupplyEmptyError:
                    strings[0] = getString(R.string.EPS_PRNERR_INKOUT_TITLE);
                    strings[1] = getString(R.string.EPS_PRNERR_INKOUT_MSG);
                    break;
                case PrinterMediaEmptyError:
                    strings[0] = getString(R.string.EPS_PRNERR_PAPEROUT_TITLE);
                    strings[1] = getString(R.string.EPS_PRNERR_PAPEROUT_MSG);
                    break;
                case PrinterMediaJamError:
                    strings[0] = getString(R.string.EPS_PRNERR_PAPERJAM_TITLE);
                    strings[1] = getString(R.string.CopyPaperJamErrorText);
                    break;
                case ManualfeedGuide:
                    strings[0] = getString(R.string.EPS_PRNERR_MANUALFEED_SET_PAPER_TITLE);
                    strings[1] = getString(R.string.EPS_PRNERR_MANUALFEED_SET_PAPER_MSG);
                    break;
                case PrinterMarkerWasteFullError:
                    strings[0] = getString(R.string.EPS_PRNERR_WEB_REMOTE_MAINTENANCE_BOX_TITLE);
                    strings[1] = getString(R.string.EPS_PRNERR_WEB_REMOTE_MAINTENANCE_BOX_MSG);
                    break;
                case PrinterOutputAreaFullError:
                    strings[0] = getString(R.string.EPS_PRNERR_CDRGUIDEOPEN_TITLE);
                    strings[1] = getString(R.string.CopyCDdiscErrorText);
                    break;
                case PrinterCoverOpenError:
                    strings[0] = getString(R.string.EPS_PRNERR_COVEROPEN_TITLE);
                    strings[1] = getString(R.string.EPS_PRNERR_COVEROPEN_MSG);
                    break;
                case ScannerOtherError:
                    strings[0] = getString(R.string.str_err_msg_scan_generic_internal_title);
                    strings[1] = getString(R.string.str_err_msg_scan_generic_internal);
                    break;
            }
            return strings;
        }
    }

    // Persists the last used printer and copy options between sessions
    class settingPreference {
        /**
         * Both fields are reassigned on each call and only cache the last preferences and editor
         * fetched.
         */
        private SharedPreferences presettings;
        private SharedPreferences.Editor editer;

        private SharedPreferences getPreferences() {
            // The printer id and all options live in one private preferences file named
            // "RepeatCopySetting".
            return getSharedPreferences("RepeatCopySetting", MODE_PRIVATE);

        }

        /**
         * Returns the saved printer id, or null if none was ever saved.
         */
        String loadPrePrinter() {
            presettings = getPreferences();
            String prePrinter = null;
            prePrinter = presettings.getString("PRINTER_ID", prePrinter);
            return prePrinter;
        }

        /**
         * Writes the static printerId; commit() writes synchronously.
         */
        private void savePrePrinter() {
            presettings = getPreferences();
            editer = presettings.edit();
            editer.putString("PRINTER_ID", printerId);
            editer.commit();
        }

        /**
         * Two passes. First, every option except Copies gets its saved value and replaces its
         * entry in the bound option context. Second, every item, Copies included, goes to
         * copyComponent.setCopyOptionItem. Copies is never restored, so it keeps whatever value
         * the item already holds. The local context shadows the field of the same name and must be
         * bound when this runs.
         */
        void setCopyOptions(ArrayList<ECopyOptionItem> tmpCopyOptionItems) {
            ECopyOptionContext mECopyOptionContext = copyComponent.getBindedCopyOptionContext();
            for (ECopyOptionItem item : tmpCopyOptionItems) {
                ECopyOptionItemKey key = item.getKey();
                if (!key.equals(ECopyOptionItemKey.Copies)) {
                    setOption(key, item);
                    mECopyOptionContext.replace(item);
                }
            }
            for (ECopyOptionItem item : tmpCopyOptionItems) {
                copyComponent.setCopyOptionItem(item);
            }
        }

        private void setOption(ECopyOptionItemKey key, ECopyOptionItem item) {
            presettings = getPreferences();
            // Choice items store a param string; when nothing is saved, the default choice's param
            // is used, then parsed back through ERemoteParam.stringOf and
            // ECopyOptionItemChoice.valueOf for this key. A choice item without a default choice
            // or param has no fallback, so a RuntimeException naming the key is thrown.
            if (item.getChoiceType() == ECopyOptionItemChoiceType.ChoiceArray) {
                if (item.getDefaultChoice() == null || item.getDefaultChoice().getParam() == null)
                    throw new RuntimeException("key: <" + item.getKey() + "> error");
                String defaultValue = item.getDefaultChoice().getParam().toString();
                String cursetting = presettings.getString(key.name(), defaultValue);
                ECopyOptionItemChoice choice = ECopyOptionItemChoice.valueOf(key, ERemoteParam.stringOf(cursetting));
                item.selectChoice(choice);
            } else {
                // Other items store an int; the item's default value is used when nothing is
                // saved.
                int defaultValueInt = item.getDefaultValue();
                int curSettingInt = presettings.getInt(key.name(), defaultValueInt);
                item.selectValue(curSettingInt);
            }
        }

        /**
         * Saves the printer id first, then each option except Copies; each option is committed
         * separately.
         */
        void saveCopyOptions(ArrayList<ECopyOptionItem> tmpCopyOptionItems) {
            savePrePrinter();
            for (ECopyOptionItem item : tmpCopyOptionItems) {
                ECopyOptionItemKey key = item.getKey();
                if (!key.equals(ECopyOptionItemKey.Copies)) {
                    saveOption(key, item);
                }
            }
        }

        private void saveOption(ECopyOptionItemKey key, ECopyOptionItem item) {
            presettings = getPreferences();
            if (item.getChoiceType() == ECopyOptionItemChoiceType.ChoiceArray) {
                // The choice name is only logged; the param string is what gets stored, which
                // matches what setOption parses back.
                String cursettingString = item.getSelectedChoice().name();
                EPLog.i(TAG, "cursetting:" + cursettingString);
                editer = presettings.edit();
                editer.putString(key.name(), item.getSelectedChoice().getParam().toString());
                editer.commit();
            } else {
                int cursettingInt = item.getSelectedValue();
                EPLog.i(TAG, "cursetting:" + String.valueOf(cursettingInt));
                editer = presettings.edit();
                // The key is the option's enum name, the same key setOption reads with getInt.
                editer.putInt(key.name(), item.getSelectedValue());
                editer.commit();
            }
        }
    }

    public interface CancelRequestCallback {
        void onCancelRequest();
    }

    /**
     * Full-screen progress dialog with a message and a cancel button; it cannot be dismissed with
     * back, and cancelling asks for confirmation first.
     */
    class WheelDialog extends Dialog {
        TextView messageText;
        Button cancelButton;
        CancelRequestCallback cancelCallback;
        Dialog cancelDialog;

        /**
         * Yes disables the cancel button, calls the cancel callback, then closes; No re-enables
         * the button and closes.
         */
        Dialog createCancelDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.str_msg_scan_cancel));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelButton.setEnabled(false);
                    cancelCallback.onCancelRequest();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelButton.setEnabled(true);
                    dialog.cancel();
                }
            });
            return builder.create();
        }

        public WheelDialog(Context context) {
            super(context, R.style.AppTheme_Translucent_Gray);
            setContentView(R.layout.wheel_dialog);
            setCancelable(false);
            // The wheel_dialog layout must contain messageText and cancelButton.
            messageText = (TextView) findViewById(R.id.messageText);
        }

        /**
         * Stores the callback, sets the message and wires the cancel button before showing. Call
         * it before hideCancelButton, which needs cancelButton to be set.
         */
        void show(String message, CancelRequestCallback callback) {
            cancelCallback = callback;
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
            cancelButton = (Button) findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new confirmation is built on each click, and the reference is kept so
                    // dissmiss can close it.
                    cancelDialog = createCancelDialog();
                    cancelDialog.show();
                }
            });
            cancelButton.setVisibility(View.VISIBLE);
            show();
        }

        void setText(String message) {
            messageText.setText(message);
        }

        void hideCancelButton() {
            cancelButton.setVisibility(Button.INVISIBLE);
        }

        /**
         * Closes the wheel and any confirmation still open; plain dismiss() leaves the
         * confirmation showing.
         */
        void dissmiss() {
            super.dismiss();
            if (cancelDialog != null) {
                cancelDialog.dismiss();
            }
        }
    }

    /**
     * Progress dialog created in onCreate.
     */
    WorkingDialog loading;

    interface OptionItemChangedListener {
        void onOptionItemChanged(ECopyOptionItem optionItem);
    }

    /**
     * Empty in this class.
     */
    void buildCopyOptions(ArrayList<ECopyOptionItem> tmpCopyOptionItems) {
    }

    interface INextPageClose {
        void onClose(ECopyComponent.ICopyResumeRequest.ResumeState resumeState);
    }

    /**
     * Non-cancelable prompt while waiting for the next page: positive gives NextPageReady, neutral
     * gives NextPageNotExist, and negative or any other button gives Cancel. The dialog closes
     * before closeListener runs, and closeListener must not be null.
     */
    void showNextPageDialog(final INextPageClose closeListener) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ECopyComponent.ICopyResumeRequest.ResumeState result;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        result = ECopyComponent.ICopyResumeRequest.ResumeState.NextPageReady;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        result = ECopyComponent.ICopyResumeRequest.ResumeState.NextPageNotExist;
                        break;
                    default:
                        result = ECopyComponent.ICopyResumeRequest.ResumeState.Cancel;
                }
                closeListener.onClose(result);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.waiting_2nd_page);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.next_page_ready), onClickListener);
        builder.setNeutralButton(R.string.next_page_not_exist, onClickListener);
        builder.setNegativeButton(getString(R.string.str_cancel), onClickListener);
        builder.create().show();
    }

    /**
     * Static, so every instance shares one map; onCreate hands it to DisplayUtil.setMap.
     */
    private final static HashMap<String, String> mParamStringToDisplayStringHash = new HashMap<String, String>();

    /**
     * Unknown keys fall back to the "Unknown" entry; if that entry is also missing, the result is
     * null.
     */
    String getDisplayString(String key) {
        if (!mParamStringToDisplayStringHash.containsKey(key)) {
            key = "Unknown";
        }
        return mParamStringToDisplayStringHash.get(key);
    }
}
