package epson.maintain.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import epson.common.Utils;
import epson.print.CustomLayoutDialogFragment;
import epson.print.R;

public class PrinterNotFoundDialogCreator {
    /**
     * Returns printer not found dialog.
     *
     * @param context  An activity context.
     * @param noWifi   If a device is not connected to Wi-Fi network, pass true to this.
     * @param dialogId Id send in result when dialog is closed.
     * @return A {@link CustomLayoutDialogFragment}.
     */
    public static CustomLayoutDialogFragment getPrinterNotFoundDialog(Context context, boolean noWifi, int dialogId) {
        String l_dialog_message;
        Context l_ac = context;
        // The no-Wi-Fi message takes precedence over the re-search preference.
        if (noWifi) {
            l_dialog_message = l_ac.getString(R.string.EPS_PRNERR_COMM1_NOWIFI);
        } else if (Utils.getPrefBoolean(l_ac, "PrintSetting", "RE_SEARCH")) {
            String ssid = Utils.getSSID(l_ac);
            // The re-search message names the SSID, so without a connection or a known SSID a
            // plain dialog is returned with no browse button (0) and no setup-info suffix.
            if (!Utils.isConnectedWifi(l_ac) || ssid == null) {
                return CustomLayoutDialogFragment.newInstance(dialogId, l_ac.getString(R.string.EPS_PRNERR_COMM4),
                        R.string.EPS_ERR_PRINTER_NOT_FOUND_TITLE, 0, R.string.str_btn_close);
            }
            l_dialog_message = l_ac.getString(R.string.EPS_ERR_PRINTER_NOT_FOUND_RESEARCH2, ssid);
        } else {
            l_dialog_message = l_ac.getString(R.string.EPS_PRNERR_COMM1);
        }
        // Appended to each of the three messages that reach this point.
        l_dialog_message += "\n\n" + l_ac.getString(R.string.confirm_browse_wlan_setup_info);

        return CustomLayoutDialogFragment.newInstance(dialogId, l_dialog_message,
                R.string.EPS_ERR_PRINTER_NOT_FOUND_TITLE, R.string.browse_site, R.string.str_btn_close);
    }

    /**
     * Return intent to open the printer not found guidance page.
     *
     * @param context An activity context.
     * @return Intent to be opened.
     */
    public static Intent getStartIntent(Context context) {
        String printer_not_found_guidance_url = context.getString(R.string.printer_not_found_guidance_url);
        Uri uri = Uri.parse(printer_not_found_guidance_url);

        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
