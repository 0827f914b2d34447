/*
 * Builds the three SmartPanel guidance dialogs, reports which guidance button was tapped to
 * analytics, and hands a printer off to the SmartPanel app or to its store page. A caller creates
 * a dialog by tag with createDialog and routes the tapped button back through clickDialog with the
 * same tag. When the user picks SmartPanel, the caller calls intentToSmartPanel. The tag constants
 * are the shared keys between these steps, and the hosting activity receives every click because
 * it is registered as each button's listener.
 */
package epson.common.dialog.smartpanel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.SmartPanelDialogData;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import com.epson.photopicker.common.ui.CustomDialog;
import epson.print.MenudataAdapter;
import epson.print.MyPrinter;
import epson.print.R;

public class SmartPanelDialog {
    /**
     * Tags passed to createDialog and clickDialog; an unknown tag yields a null builder from
     * createDialog and no analytics from clickDialog.
     */
    public static final String DIALOG_GUIDE_TO_SMARTPANEL = "dialog_guide_to_smartpanel";
    public static final String DIALOG_NOT_SUPPORTED = "dialog_guide_not_supported";
    public static final String DIALOG_GUIDE_NOT_SUPPORTED_TO_SMARTPANEL = "dialog_guide_not_supported_to_smartpanel";

    public static CustomDialog.Builder createDialog(@NonNull String dialog, FragmentActivity activity) {

        // The activity must implement CustomDialog.ClickListener, otherwise this cast throws
        // ClassCastException; every button below reports to it.
        CustomDialog.ClickListener listener = (CustomDialog.ClickListener) activity;
        CustomDialog.Builder builder = null;
        switch (dialog) {
            case DIALOG_GUIDE_TO_SMARTPANEL:
                builder = new CustomDialog.Builder(R.style.TextDialogAppearanceBlack)
                    .setTitle(null)
                    .setMessage(activity.getString(R.string.str_smartPanel_guide_message))
                    .setPositiveButton(activity.getString(R.string.use_smartpanel_btn), listener)
                    .setNegativeButton(activity.getString(R.string.use_iPrint_btn), listener)
                    .setCancelable(false)
                    .setNotDefaultButtonStyle(true);
                break;
            // The positive label is null and OK sits on the negative button; clickDialog does not
            // handle this tag, so its clicks send no analytics.
            case DIALOG_NOT_SUPPORTED:
                builder = new CustomDialog.Builder(R.style.TextDialogAppearanceBlack)
                    .setTitle(null)
                    .setMessage(activity.getString(R.string.printer_not_supported))
                    .setPositiveButton(null, listener)
                    .setNegativeButton(activity.getString(R.string.str_ok), listener)
                    .setCancelable(false)
                    .setNotDefaultButtonStyle(true);
                break;
            case DIALOG_GUIDE_NOT_SUPPORTED_TO_SMARTPANEL:
                builder = new CustomDialog.Builder(R.style.TextDialogAppearanceBlack)
                    .setTitle(null)
                    .setMessage(activity.getString(R.string.printer_not_supported))
                    .setPositiveButton(activity.getString(R.string.use_smartpanel_btn), listener)
                    .setNegativeButton(activity.getString(R.string.cancel_button), listener)
                    .setCancelable(false)
                    .setNotDefaultButtonStyle(true);
                break;
            default:
        }
        return builder;
    }

    public static void clickDialog(@NonNull String dialog, int button, @NonNull SmartPanelDialogData smartPanelDialogData) {
        // Both guidance dialogs put SmartPanel on the positive button and the iPrint or cancel
        // choice on the negative one, so the button alone picks the action id; any other button
        // value sends nothing.
        if (dialog.equals(DIALOG_GUIDE_TO_SMARTPANEL) || dialog.equals(DIALOG_GUIDE_NOT_SUPPORTED_TO_SMARTPANEL)) {
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                ManualInjector.getAnalyticsInstance().sendSmartPanelGuidanceButtonTap(
                    ManualInjector.getSmartPanelDialogModel(AnalyticsData.ACTION_ID_IPRINT, smartPanelDialogData));
            } else if (button == DialogInterface.BUTTON_POSITIVE) {
                ManualInjector.getAnalyticsInstance().sendSmartPanelGuidanceButtonTap(
                    ManualInjector.getSmartPanelDialogModel(AnalyticsData.ACTION_ID_SMART_PANEL, smartPanelDialogData));
            }
        }
    }

    public static void intentToSmartPanel(Context context, MyPrinter p) {
        Intent intent = new Intent();
        // With the app installed, the printer's id, IP, name, serial number and Wi-Fi Direct info
        // go as extras to the shared action; otherwise the store details page is opened instead.
        if (MenudataAdapter.isSmartPanelInstalled(context)) {
            intent.setAction("com.epson.epsonsmart.sharedActivity");
            // NEW_TASK lets the launch work when context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            intent.putExtra("PRINTER_ID", p.getPrinterId());
            intent.putExtra("PRINTER_IP", p.getIp());
            intent.putExtra("PRINTER_NAME", p.getName());
            intent.putExtra("PRINTER_SERIAL_NO", p.getSerialNo());
            intent.putExtra("PRINTER_SSID", WiFiDirectManager.getConnectInfo(context.getApplicationContext(), "printer"));
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.epson.epsonsmart"));
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage("com.epson.epsonsmart"));
        }
    }
}
