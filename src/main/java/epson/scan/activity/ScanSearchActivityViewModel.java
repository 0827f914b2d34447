/*
 * Holds the activity's device name, manual-IP edit flag, Intent data and printer in a ViewModel,
 * which keeps them across configuration changes.
 */
package epson.scan.activity;

import android.content.Intent;

import androidx.lifecycle.ViewModel;

import epson.print.MyPrinter;

public class ScanSearchActivityViewModel extends ViewModel {

    public String deviceName = "";
    public boolean isManualIPPrinterEdited = false;
    public Intent intentData;

    public MyPrinter myPrinter;


}
