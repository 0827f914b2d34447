/*
 * Holds search-screen state in public fields that survive configuration changes: device name,
 * intent, chosen printer and a manual-IP edited flag.
 */
package epson.maintain.activity;

import android.content.Intent;

import androidx.lifecycle.ViewModel;

import epson.print.MyPrinter;

/**
 * ViewModel used while searching printers.
 */
public class MaintainPrinterSearchActivityViewModel extends ViewModel {
    public String deviceName = "";
    public Intent intentData;
    public MyPrinter myPrinter;
    public boolean isManualIPPrinterEdited = false;
}
