/*
 * Base activity for the copy screens, holding the shared copy component, the option context, a map
 * of option wrappers and the printer id and address shared by every instance. Its inner wrappers
 * tie an ECopyOptionItem to on-screen controls: a numeric one with step buttons and a list one
 * that turns choices into display labels through string(). settingPreference saves option values
 * to the private "CopySetting" preferences, reads them back into the items and passes the items to
 * the copy component. The activity also builds the copy dialogs: the next-page prompt, error
 * dialogs with their reason texts, and a progress dialog whose cancel button asks for
 * confirmation.
 */
package epson.print.copy;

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
import epson.print.copy.Component.ecopycomponent.ECopyComponent;
import epson.print.copy.Component.ecopycomponent.ECopyOptionContext;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem;
import epson.print.copy.Component.eremoteoperation.ERemoteOperation;
import epson.print.screen.WorkingDialog;
import epson.print.widgets.CustomTitleAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ActivityBase extends ActivityIACommon {

    static final String Title = "Title";
    private String TAG = "ActivityBase";

    /**
     * Set once per activity instance as the field is initialized; settingPreference reads its
     * bound option context and sends options through it.
     */
    ECopyComponent copyComponent = ECopyComponent.sharedComponent();
    WorkingDialog loading;

    ECopyOptionContext optionContext;
    ECopyComponent.ECopyType copyType = ECopyComponent.ECopyType.Standard;
    /**
     * Maps option keys to their UI wrappers; setOption adds a CopyMagnificationValue under the
     * CopyMagnification key when it restores that option.
     */
    HashMap<ECopyOptionItem.ECopyOptionItemKey, OptionValue> optionValueMap = new HashMap<ECopyOptionItem.ECopyOptionItemKey, OptionValue>();
    /**
     * Static, so every ActivityBase instance reads and writes the same printer id; savePrePrinter
     * persists it under "PRINTER_ID".
     */
    static String printerId;
    static String printerIp;
    boolean isKeepSimpleAPConnection = false;
    boolean isTryConnectSimpleAp = false;
    /**
     * Static map shared by all instances; string() looks up display text here, and each onCreate
     * passes it to DisplayUtil.setMap.
     */
    static final HashMap<String, String> strings = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created after super.onCreate because WorkingDialog takes this activity as its context.
        loading = new WorkingDialog(this);
        DisplayUtil.setMap(this, strings);
    }

    /**
     * Maps the pressed button to a resume state: positive gives NextPageReady, neutral gives
     * NextPageNotExist, and negative or any other value of which gives Cancel. The dialog cannot
     * be cancelled, so the only way to close it is to press a button and send a state to
     * closeListener.
     */
    void showNextPageDialog(final INextPageClose closeListener) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed first and the listener is told afterwards.
                dialog.cancel();
                ECopyComponent.ICopyResumeRequest.ResumeState state;
                if(which == DialogInterface.BUTTON_POSITIVE){
                    state = ECopyComponent.ICopyResumeRequest.ResumeState.NextPageReady;
                } else if(which == DialogInterface.BUTTON_NEUTRAL){
                    state = ECopyComponent.ICopyResumeRequest.ResumeState.NextPageNotExist;
                } else {
                    state = ECopyComponent.ICopyResumeRequest.ResumeState.Cancel;
                }
                closeListener.onClose(state);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.waiting_2nd_page);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.next_page_ready), clickListener);
        builder.setNeutralButton(R.string.next_page_not_exist, clickListener);
        builder.setNegativeButton(getString(R.string.str_cancel), clickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Base for the option wrappers, holding the bound item and an optional listener that is told
     * when the value changes.
     */
    abstract class OptionValue {
        ECopyOptionItem optionItem;
        OptionItemChangedListener changedListener;

        void setOptionValueChangedListener(OptionItemChangedListener changedListener) {
            this.changedListener = changedListener;
        }

        String getChoiceString(ECopyOptionItem.ECopyOptionItemChoice choice) {
            return string(choice.name());
        }
    }

    /**
     * A key missing from strings is swapped for "Unknown", so e.g. a choice name with no entry
     * shows the "Unknown" text; if "Unknown" is missing too, HashMap.get returns null.
     */
    String string(String k) {
        if (!strings.containsKey(k)) {
            k = "Unknown";
        }
        return strings.get(k);
    }

    interface OptionItemChangedListener {
        void onOptionItemChanged(ECopyOptionItem optionItem);
    }

    class NumberOptionValue extends OptionValue {
        int value;
        Button countUp;
        Button countDown;
        TextView editText;

        /**
         * Reads the current text instead of the cached value, so typed edits are counted, then
         * clamps to the item's range. Example: min 25, max 400, text "400", addition +1 gives 401,
         * and min(max(25, 401), 400) = 400. Non-numeric text throws in the first line, so value,
         * the item and the listener are all left untouched.
         */
        void updateWithAddition(int addition) {
            try {
                value = Integer.valueOf(editText.getText().toString());
                value = Math.min(Math.max(optionItem.getMinimumValue(), value + addition), optionItem.getMaximumValue());
                optionItem.selectValue(value);
                if (changedListener != null) {
                    changedListener.onOptionItemChanged(optionItem);
                }
            } catch (NumberFormatException e) {
            }
        }

        /**
         * Caches the selected value without touching any view; CopyMagnificationValue binds this
         * way.
         */
        void bindOption(ECopyOptionItem optionItem) {
            this.optionItem = optionItem;
            value = optionItem.getSelectedValue();
        }

        /**
         * Must run before bindCountUp and bindCountDown, since both compare against value and
         * optionItem.
         */
        void bindOption(int editTextResourceId, ECopyOptionItem optionItem) {
            this.optionItem = optionItem;
            editText = (TextView) findViewById(editTextResourceId);
            value = optionItem.getSelectedValue();
            editText.setText(String.valueOf(value));
            editText.setEnabled(optionItem.isEnabled());
        }

        /**
         * The enabled state is worked out once, here: the button is disabled when the bound value
         * already equals the maximum.
         */
        void bindCountUp(int resId) {
            this.countUp = (Button) findViewById(resId);
            this.countUp.setOnClickListener(new Counter(1));
            if(value == optionItem.getMaximumValue()){
                countUp.setEnabled(false);
            } else {
                countUp.setEnabled(true);
            }
        }

        /**
         * Disabled when the bound value already equals the minimum, with the same one-time check
         * as bindCountUp.
         */
        void bindCountDown(int resId) {
            this.countDown = (Button) findViewById(resId);
            this.countDown.setOnClickListener(new Counter(-1));
            if(value == optionItem.getMinimumValue()){
                countDown.setEnabled(false);
            } else {
                countDown.setEnabled(true);
            }
        }

        /**
         * Click handler with a fixed step, +1 for count-up and -1 for count-down, passed to
         * updateWithAddition.
         */
        class Counter implements View.OnClickListener {
            int addition = 0;

            public Counter(int addition) {
                this.addition = addition;
            }

            @Override
            public void onClick(View v) {
                NumberOptionValue.this.updateWithAddition(this.addition);
            }
        }
    }

    /**
     * Binds through the view-less bindOption, so editText, countUp and countDown stay null in this
     * wrapper.
     */
    class CopyMagnificationValue extends NumberOptionValue
    {
        public CopyMagnificationValue(ECopyOptionItem option) {
            super();
            this.bindOption(option);
        }
    }

    /**
     * choices and selected are copied from the item at bind time and are not refreshed afterwards.
     */
    class ListOptionValue extends OptionValue {
        List<ECopyOptionItem.ECopyOptionItemChoice> choices;
        ECopyOptionItem.ECopyOptionItemChoice selected;

        void bindOption(ECopyOptionItem optionItem) {
            this.optionItem = optionItem;
            this.choices = optionItem.getSelectableChoices();
            this.selected = optionItem.getSelectedChoice();
        }

        /**
         * Labels come out in the same order as choices, so index i of the result belongs to
         * choices.get(i).
         */
        String[] getKeyArray() {
            String[] keyArray = new String[choices.size()];
            for (int i = 0; i < choices.size(); i++) {
                String key = choices.get(i).name();
                keyArray[i] = ActivityBase.this.string(key);
            }
            return keyArray;
        }
    }


    /**
     * Reports which button the user pressed to an IClose listener.
     */
    enum ClickButton {
        Ok,
        Cancel,
        ClearError
    }

    /**
     * Chooses which buttons an error dialog shows: Ok shows only OK, Cancel shows only Cancel, and
     * ClearErrorCancel shows Continue and Cancel.
     */
    enum DialogButtons {
        Ok,
        Cancel,
        ClearErrorCancel
    }

    interface IClose {
        void onClose(ClickButton clickButton);
    }

    interface INextPageClose {
        void onClose(ECopyComponent.ICopyResumeRequest.ResumeState resumeState);
    }

    /**
     * Keeps the last dialog it built so Cancel() can close it; each showErrorDialog call replaces
     * that reference.
     */
    public class errorDialog {
        Dialog dialog;
        /**
         * Indexes into the two-element arrays that getReasonText returns.
         */
        public static final int TITLE = 0;
        public static final int MESSAGE = 1;
        Context context;

        public errorDialog(Context context) {
            this.context = context;
        }

        void showErrorDialog(String title, String message) {
            showErrorDialog(title, message, DialogButtons.Ok, null);
        }

        /**
         * Shows the text of the resource id as the message, with no title and only an OK button.
         */
        void showErrorDialog(int messsageId) {
            showErrorDialog(null, getString(messsageId));
        }

        void showErrorDialog(String title, String message, final DialogButtons buttons, final IClose closeListener) {
            String okText = null;
            String cancelText = null;
            AlertDialog.Builder builder = new CustomTitleAlertDialogBuilder(context);
            // Case Ok sets okText and then falls through into default's break, Cancel sets only
            // cancelText, and ClearErrorCancel sets both, with "continue" as the positive label.
            switch (buttons) {
                case Ok:
                    okText = getString(R.string.str_ok);
                default:
                    break;
                case Cancel:
                    cancelText = getString(R.string.str_cancel);
                    break;
                case ClearErrorCancel:
                    okText = getString(R.string.str_continue);
                    cancelText = getString(R.string.str_cancel);
                    break;
            }

            if (title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.setCancelable(false);

            // A positive button appears only for Ok and ClearErrorCancel, which is why its handler
            // reports Ok for the first and ClearError otherwise.
            if (okText != null) {
                builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (closeListener != null) {
                            closeListener.onClose(buttons == DialogButtons.Ok ?
                                    ClickButton.Ok : ClickButton.ClearError);
                        }
                    }
                });
            }
            if (cancelText != null) {
                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (closeListener != null) {
                            closeListener.onClose(ClickButton.Cancel);
                        }
                    }
                });

            }
            dialog = builder.create();
            dialog.show();
        }

        void Cancel() {
            if (dialog != null) {
                dialog.cancel();
            }
        }

        /**
         * Returns {title, message} indexed by TITLE and MESSAGE; a result not listed in the switch
         * leaves both entries null.
         */
        public String[] getReasonText(ECopyComponent.ICopyStatusListener.CopyTaskResult reason) {
            String[] s = new String[2];
            switch (reason) {
                case ErrorCommunication:
                    s[TITLE] = getString(R.string.EPS_PRNERR_COMM_TITLE);
                    s[MESSAGE] = getString(R.string.EPS_PRNERR_COMM5);
                    break;
                case Busy:
                    s[TITLE] = getString(R.string.EPS_PRNST_BUSY_TITLE);
                    s[MESSAGE] = getString(R.string.EPS_PRNST_BUSY_MSG);
                    break;
                case RemoveAdfPaper:
                    s[TITLE] = getString(R.string.CopyTaskResultRemoveAdfPaperTitle);
                    s[MESSAGE] = getString(R.string.CopyTaskResultRemoveAdfPaper);
                    break;
                case ErrorOther:
                    s[TITLE] = getString(R.string.EPS_PRNERR_GENERAL_ERR);
                    s[MESSAGE] = getString(R.string.CopyTaskResultErrorOtherText);
                    break;
            }
            return s;
        }

        public String[] getReasonText(ECopyComponent.ICopyOptionContextListener.ContextCreationError reason) {
            String[] s = new String[2];
            switch (reason) {
                case ErrorCommunication:
                    s[TITLE] = getString(R.string.EPS_PRNERR_COMM_TITLE);
                    s[MESSAGE] = getString(R.string.EPS_PRNERR_COMM5);
                    break;
                // An unsupported printer and a generic error share the general error title and
                // text.
                case ErrorNotCopySupported:
                case Error:
                    s[TITLE] = getString(R.string.EPS_PRNERR_GENERAL_ERR);
                    s[MESSAGE] = getString(R.string.CopyTaskResultErrorOtherText);
                    break;
            }
            return s;
        }

        /**
         * A communication failure gets its own text, while an invalid option and a generic error
         * share the general one; unlisted values leave the array null-filled.
         */
        public String[] getReasonText(ECopyComponent.ICopyOptionListener.CopyOptionChangedError reason) {
            String[] s = new String[2];
            switch (reason) {
                case ErrorCommunication:
                    s[TITLE] = getString(R.string.EPS_PRNERR_COMM_TITLE);
                    s[MESSAGE] = getString(R.string.EPS_PRNERR_COMM5);
                    break;
                case ErrorInvalidOption:
                case Error:
                    s[TITLE] = getString(R.string.EPS_PRNERR_GENERAL_ERR);
                    s[MESSAGE] = getString(R.string.CopyTaskResultErrorOtherText);
                    break;
            }
            return s;
        }

        /**
         * Maps each printer or scanner stop reason to a title and message pair; unlisted reasons
         * give two nulls.
         */
        public String[] getReasonText(ECopyComponent.ICopyResumeRequest.StopReason reason) {
            String[] s = new String[2];
            switch (reason) {
                case PrinterMarkerSupplyEmptyError:
                    s[TITLE] = getString(R.string.EPS_PRNERR_INKOUT_TITLE);
                    s[MESSAGE] = getString(R.string.EPS_PRNERR_INKOUT_MSG);
                    break;
                case PrinterMarkerWasteFullError:
                    s[TITLE] = getString(R.string.EPS_PRNERR_WEB_REMOTE_MAINTENANCE_BOX_TITLE);
                    s[MESSAGE] = getString(R.string.EPS_PRNERR_WEB_REMOTE_MAINTENANCE_BOX_MSG);
                    break;
                case PrinterMediaJamError:
                    s[TITLE] = getString(R.string.EPS_PRNERR_PAPERJAM_TITLE);
                    s[MESSAGE] = getString(R.string.CopyPaperJamErrorText);
                    break;
                case PrinterMediaEmptyError:
                    s[TITLE] = getString(R.string.EPS_PRNERR_PAPEROUT_TITLE);
                    s[MESSAGE] = getString(R.string.EPS_PRNERR_PAPEROUT_MSG);
                    break;
                case ManualfeedGuide:
                    s[TITLE] = getString(R.string.EPS_PRNERR_MANUALFEED_SET_PAPER_TITLE);
                    s[MESSAGE] = getString(R.string.EPS_PRNERR_MANUALFEED_SET_PAPER_MSG);
                    break;
                case PrinterCoverOpenError:
                    s[TITLE] = getString(R.string.EPS_PRNERR_COVEROPEN_TITLE);
                    s[MESSAGE] = getString(R.string.EPS_PRNERR_COVEROPEN_MSG);
                    break;
                case PrinterOutputAreaFullError:
                    s[TITLE] = getString(R.string.EPS_PRNERR_CDRGUIDEOPEN_TITLE);
                    s[MESSAGE] = getString(R.string.CopyCDdiscErrorText);
                    break;
                case PrinterOtherError:
                    s[TITLE] = getString(R.string.EPS_PRNERR_GENERAL_ERR);
                    s[MESSAGE] = getString(R.string.CopyTaskResultErrorOtherText);
                    break;
                case ScannerOtherError:
                    s[TITLE] = getString(R.string.str_err_msg_scan_generic_internal_title);
                    s[MESSAGE] = getString(R.string.str_err_msg_scan_generic_internal);
                    break;
            }
            return s;
        }
    }

    void buildCopyOptions(ArrayList<ECopyOptionItem> containCopies) {

    }

    /**
     * Uses the private "CopySetting" preferences, with the printer id under "PRINTER_ID" and each
     * option under its key's name().
     */
    class settingPreference {
        SharedPreferences presettings;
        SharedPreferences.Editor editer;
        /**
         * Returns null when no printer id has been saved.
         */
        String loadPrePrinter() {
            presettings = getSharedPreferences("CopySetting", Context.MODE_PRIVATE);
            return presettings.getString("PRINTER_ID", null);
        }

        void savePrePrinter() {
            presettings = getSharedPreferences("CopySetting",Context.MODE_PRIVATE);
            editer = presettings.edit();
            editer.putString("PRINTER_ID", printerId);
            editer.commit();
        }

        /**
         * Works in two passes. The first restores saved values into every item except Copies and
         * replaces that item in the bound context. The second sends every item, Copies included,
         * to the component, so Copies goes out with the value it already had.
         */
        void setCopyOptions(ArrayList<ECopyOptionItem> copyOptions) {
            ECopyOptionContext copyOptionContext = copyComponent.getBindedCopyOptionContext();
            for (ECopyOptionItem option : copyOptions) {
                ECopyOptionItem.ECopyOptionItemKey key = option.getKey();
                if(!key.equals(ECopyOptionItem.ECopyOptionItemKey.Copies)) {
                    setOption(key, option);
                    copyOptionContext.replace(option);
                }
            }
            for (ECopyOptionItem option : copyOptions) {
                copyComponent.setCopyOptionItem(option);
            }
        }

        void setOption(ECopyOptionItem.ECopyOptionItemKey key, ECopyOptionItem option)
        {
            presettings = getSharedPreferences("CopySetting", Context.MODE_PRIVATE);
            if(option.getChoiceType() == ECopyOptionItem.ECopyOptionItemChoiceType.ChoiceArray)
            {
                // Choice options are stored as the param string of the choice; when nothing is
                // saved, the default choice's param is used, and valueOf turns it back into a
                // choice for this key.
                option.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.valueOf(key,
                        ERemoteOperation.ERemoteParam.stringOf(presettings.getString(key.name(),option.getDefaultChoice().getParam().toString()))));
            }
            else
            {
                // Numeric options are stored as ints and fall back to the item's default;
                // CopyMagnification also gets a new wrapper, which caches the value just restored.
                option.selectValue(presettings.getInt(key.name(),option.getDefaultValue()));
                if(key.equals(ECopyOptionItem.ECopyOptionItemKey.CopyMagnification))
                {
                    optionValueMap.put(key, new CopyMagnificationValue(option));
                }
            }
        }

        /**
         * Saves the printer id first, then each option except Copies, which is never persisted.
         */
        void saveCopyOptions(ArrayList<ECopyOptionItem> optionItems)
        {
            savePrePrinter();
            for(ECopyOptionItem option : optionItems)
            {
                ECopyOptionItem.ECopyOptionItemKey key = option.getKey();
                if(!key.equals(ECopyOptionItem.ECopyOptionItemKey.Copies))
                {
                    saveOption(key, option);
                }
            }
        }

        /**
         * Writes with the same type that setOption reads, a string for choice arrays and an int
         * otherwise; commit writes at once, one commit per option.
         */
        void saveOption(ECopyOptionItem.ECopyOptionItemKey key, ECopyOptionItem option)
        {
            presettings = getSharedPreferences("CopySetting", Context.MODE_PRIVATE);
            if(option.getChoiceType() == ECopyOptionItem.ECopyOptionItemChoiceType.ChoiceArray)
            {
                EPLog.i(TAG, "cursetting:" + option.getSelectedChoice().name());
                editer = presettings.edit();
                editer.putString(key.name(), option.getSelectedChoice().getParam().toString());
                editer.commit();
            }
            else
            {
                EPLog.i(TAG, "cursetting:" + String.valueOf(option.getSelectedValue()));
                editer = presettings.edit();
                editer.putInt(key.name(), option.getSelectedValue());
                editer.commit();
            }
        }
    }

    public interface CancelRequestCallback {

        void onCancelRequest();
    }

    /**
     * Translucent, non-cancelable progress dialog with a message and a cancel button; pressing
     * cancel asks for confirmation before cancelRequest is called.
     */
    class WheelDialog extends Dialog {
        CancelRequestCallback cancelCallback;
        TextView messageText;
        Button cancelButton;
        Dialog cancelDialog;

        /**
         * Yes disables the cancel button before calling the callback, so a second cancel cannot be
         * started; No enables it again.
         */
        Dialog createCancelDialog() {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setMessage(ActivityBase.this.getString(R.string.str_msg_scan_cancel));

            builder.setCancelable(false);

            builder.setPositiveButton(
                    ActivityBase.this.getString(R.string.str_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cancelButton.setEnabled(false);
                            cancelCallback.onCancelRequest();
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(
                    ActivityBase.this.getString(R.string.str_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cancelButton.setEnabled(true);
                            dialog.cancel();
                        }
                    });

            return builder.create();
        }

        /**
         * Only messageText is looked up here, so cancelButton stays null until show(message,
         * callback) runs.
         */
        public WheelDialog(Context context) {
            super(context, R.style.AppTheme_Translucent_Gray);
            setContentView(R.layout.wheel_dialog);
            this.setCancelable(false);
            messageText = (TextView) findViewById(R.id.messageText);
        }

        /**
         * Must be called before hideCancelButton, which uses the cancelButton found here.
         */
        void show(String message, CancelRequestCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
            cancelButton = (Button) findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new confirmation dialog is built on each click and kept so that dissmiss
                    // can close it as well.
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
            cancelButton.setVisibility(View.INVISIBLE);
        }

        /**
         * Closes this dialog and any open confirmation; a plain dismiss() call closes only this
         * dialog and leaves the confirmation showing.
         */
        void dissmiss() {
            super.dismiss();
            if (cancelDialog != null) {
                cancelDialog.dismiss();
            }
        }
    }
}
