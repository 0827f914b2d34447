/*
 * Plain ViewModel that holds a printer, a device name, an intent and an edit flag, so they outlive
 * activity recreation.
 */
package epson.print.screen;

import android.content.Intent;

import androidx.lifecycle.ViewModel;

import epson.print.MyPrinter;

public class SearchPrinterScrViewModel extends ViewModel {
    public MyPrinter myPrinter;
    public String deviceName = "";
    public Intent intentData;
    public boolean isManualIPPrinterEdited = false;
}
