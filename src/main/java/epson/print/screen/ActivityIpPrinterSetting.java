/*
 * Screen for adding a printer by IP address, or for editing one that is already saved. When a
 * saved key arrives in the intent, the stored entry fills the fields; otherwise the name row is
 * hidden, and that hidden state marks add mode for the rest of the flow. Saving first validates
 * the input and then runs a background task. That task probes the address with the printer library
 * and then the scanner library; both report the found IDs back through a shared Handler that fills
 * printerInfo. On success the entry is stored and the probed details are returned to the caller as
 * the activity result; on failure an error box is shown.
 */
package epson.print.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;

import epson.common.CheckSupportedPrinterHelper;
import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.ActivityIACommon;
import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.scan.lib.escanLib;

public class ActivityIpPrinterSetting extends ActivityIACommon
{
    public static final int PRINTER                 = 0;
    public static final int SCANNER                 = 1;

    TextView printerName;
    TextView printerIpAdress;
    ViewGroup printerNameArea;
    Button clearPrinterNameButton;
    Button clearPrinterIpAdressButton;

    /**
     * These values match msg.what in the messages that the printer and scanner libraries post
     * while probing.
     */
    private final int ADD_PRINTER                   = 0x00;
    private final int ADD_SCANNER                   = 0x08;

    private static final String IPADDRESS_EXP = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";
    EPPrinterManager manager;
    EPPrinterInfo printerInfo;
    /**
     * This key is set only when an existing entry is being edited; after a successful save the
     * entry stored under it is deleted before the new one is stored.
     */
    String oldItemKey = null;

    private static final String PRINTER_NAME = "name";
    private static final String PRINTER_ID = "id";
    private static final String PRINTER_SERIAL_NO = "serial_no";
    private static final String TAG = "ActivityIpPrinterSetting";

    /**
     * The printer and scanner library objects are static, so every instance of this screen shares
     * them and the handler last registered on them.
     */
    static MaintainPrinter2 mPrinter = MaintainPrinter2.getInstance();
    static escanLib mScanner = new escanLib();

    /**
     * The Handler receives the library callbacks during probing and writes the found names and IDs
     * into the current printerInfo, so printerInfo must exist before the probe starts.
     */
    Handler mHandler = new Handler(Utils.getAppropriateLooper(),  new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch(msg.what)
            {
                case ADD_PRINTER:
                    EPLog.w(TAG, "Recieve ADD_PRINTER");
                    // A printer callback sets the model name, the printer ID and the serial
                    // number; later, onPostExecute uses the ID as the storage key and the name as
                    // the fallback display name.
                    printerInfo.printerName = data.getString(PRINTER_NAME);
                    printerInfo.printerID = data.getString(PRINTER_ID);
                    printerInfo.printerSerialNo = data.getString(PRINTER_SERIAL_NO);
                    break;
                case ADD_SCANNER:
                    EPLog.w(TAG, "Recieve ADD_SCANNER");
                    // A scanner callback supplies only the scanner ID, and that ID is later
                    // returned as SCAN_REFS_SCANNER_ID.
                    printerInfo.scannerID = data.getString(PRINTER_ID);
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ipprinter_setting_layout);
        setActionBar(R.string.str_ipprinter_add, true);
        ViewUtils.setWindowInsets(this);
        printerNameArea = (ViewGroup) findViewById(R.id.printerNameArea);
        printerName = (TextView)findViewById(R.id.printer_name_edit);
        printerIpAdress = (TextView)findViewById(R.id.printer_ip_address_edit);
        clearPrinterNameButton = (Button)findViewById(R.id.clear_printer_name_btn);
        clearPrinterIpAdressButton = (Button)findViewById(R.id.clear_printer_ip_address_btn);

        manager = new EPPrinterManager(this);

        Intent intent = getIntent();
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                oldItemKey = bundle.getString("PRINTER_KEY");
                // An empty key is treated the same as a missing one, so no entry is loaded and the
                // screen opens in add mode.
                if(oldItemKey != null && oldItemKey.length() > 0)
                    printerInfo = manager.loadIpPrinterInfo(oldItemKey);
            }
        }
        // Hiding the name row is what marks add mode; onSaveButton and doInBackground both test
        // this visibility instead of a separate flag.
        if(printerInfo == null)
            printerNameArea.setVisibility(View.GONE);
        else
        {
            printerName.setText(printerInfo.userDefName);
            printerIpAdress.setText(printerInfo.printerIP);
            this.setTitle(R.string.str_ipprinter_edit);
        }

        clearPrinterNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerName.setText(""); //Clear content
            }
        });
        clearPrinterIpAdressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerIpAdress.setText(""); //Clear content
            }
        });
    }
    /**
     * Validates the input in this order: a missing name (only in edit mode), an empty IP, then the
     * IP format. The first failure shows a dialog and returns before any network work starts.
     */
    public void onSaveButton()
    {
        String strIp = printerIpAdress.getText().toString();
        // In add mode the name row is hidden, so an empty name is allowed there and is later
        // replaced by the probed model name.
        if((printerNameArea.getVisibility() != View.GONE) && (printerName.length() <= 0))
        {
            new AlertDialog.Builder(ActivityIpPrinterSetting.this)
                    .setCancelable(false)
                    .setMessage(getString(R.string.epsonconnect_str_printer_name_error_empty))
                    .setNegativeButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }
        else if(strIp.length() == 0)
        {
            new AlertDialog.Builder(ActivityIpPrinterSetting.this)
                    .setCancelable(false)
                    .setMessage(getString(R.string.str_ipprinter_ip_null))
                    .setNegativeButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }
        if(!strIp.matches(IPADDRESS_EXP))
        {
            new AlertDialog.Builder(ActivityIpPrinterSetting.this)
                    .setCancelable(false)
                    .setMessage(getString(R.string.str_ipprinter_ip_fomaterror))
                    .setNegativeButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        // connection check
        new RxAsynctask<String, Void, Integer>()
        {
            WorkingDialog progress ;
            String mNewIpAddress;
            boolean bAddNewPrinter = false;

            @Override
            protected void onPreExecute()
            {
                progress = new WorkingDialog(ActivityIpPrinterSetting.this);
                progress.show();
                // Both libraries are pointed at this screen's Handler before probing, so their ID
                // callbacks reach printerInfo during doInBackground.
                mPrinter.getMEscpLib().setHanlder(mHandler);
                mScanner.setScanHandler(mHandler);
            }

            @Override
            protected Integer doInBackground(String... params)
            {
                int printerReturntype = 0;
                int scannerReturntype = 0;
                String newIpAddress=params[0];

                // For a new entry, a fresh record is created with null printer and scanner IDs, so
                // each probe searches by IP alone and fills in the IDs through the Handler.
                if (printerNameArea.getVisibility() == View.GONE) {
                    printerInfo = new EPPrinterInfo();
                    printerInfo.printerLocation = 3;
                    printerInfo.printerID = null;
                    printerInfo.scannerID= null;
                    bAddNewPrinter = true;
                }

                mNewIpAddress = newIpAddress;

                printerReturntype = mPrinter.doInitDriver(ActivityIpPrinterSetting.this, 192);
                // The code treats -1050 as "driver already searching" and continues as if
                // initialisation had succeeded.
                if(printerReturntype == -1050){
                    // driver already searching; continue as success
                    printerReturntype = 0;
                }

                if (printerReturntype == 0) {
                    // The search flag is turned on only for the duration of the probe and switched
                    // off right after it returns.
                    mPrinter.getMEscpLib().setSearchStt(true);
                    printerReturntype = mPrinter.doProbePrinter(60, printerInfo.printerID, newIpAddress, 3);
                    mPrinter.getMEscpLib().setSearchStt(false);
                    // A failed printer probe ends the task at once, so the scanner is probed only
                    // when the printer was found.
                    if (printerReturntype != 0) {
                        return printerReturntype;
                    }
                }
                else{
                    return printerReturntype;
                }

                // scanlibstt records whether this task started the scanner driver itself; 0x01
                // means it was already active.
                int scanlibstt = 0x00 ;
                scannerReturntype = mScanner.escanWrapperInitDriver(ActivityIpPrinterSetting.this);
                if (scannerReturntype == -1050) {
                    // scanner driver already searching; continue as success
                    scanlibstt = 0x01 ;
                    scannerReturntype = 0;
                }

                if (scannerReturntype == 0) {
                    mScanner.setSearchStt(true);
                    scannerReturntype = mScanner.probeScannerByIp(printerInfo.scannerID, newIpAddress);
                    mScanner.setSearchStt(false);
                }
                else{
                    return scannerReturntype;
                }

                // The scanner driver is released only when this task initialised it, which leaves
                // a driver that was already searching running.
                if(scanlibstt == 0x00)//initDriver() success
                { mScanner.escanWrapperReleaseDriver();
                }

                // A -1306 result (logged as scanner not useful) is turned into success, so a
                // device is still accepted when its scanner is reported unusable.
                if (scannerReturntype == -1306)
                {
                    EPLog.w(TAG, "eScanLib return ESCAN_ERR_SCANNER_NOT_USEFUL");
                    scannerReturntype = 0;
                }

                return scannerReturntype;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                // The progress dialog is closed first, before any result dialog or finish().
                if(progress.isShowing())
                    progress.dismiss();
                if(result == 0)
                {
                    if(bAddNewPrinter == true)
                    {
                        // A new entry whose probed printer ID is already stored is rejected with a
                        // dialog, and the screen stays open.
                        if(manager.loadIpPrinterInfo(printerInfo.printerID) != null)
                        {
                            new AlertDialog.Builder(ActivityIpPrinterSetting.this)
                                    .setCancelable(false)
                                    .setMessage(getString(R.string.str_ipprinter_registed_already))
                                    .setNegativeButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            return;
                        }
                    }

                    // In edit mode the old entry is deleted before the new one is saved, because
                    // the new one is keyed by the probed printer ID and that ID may differ.
                    if(oldItemKey != null && oldItemKey.length() > 0)
                        manager.deleteIpPrinterInfo(oldItemKey);

                    // If the name field is empty, the probed model name from the Handler is used
                    // as the display name.
                    if(printerName.getText().toString().length() > 0)
                        printerInfo.userDefName = printerName.getText().toString();
                    else
                        printerInfo.userDefName = printerInfo.printerName;

                    CheckSupportedPrinterHelper cspHelper = CheckSupportedPrinterHelper.getInstance();
                    // The entry is stored only if the helper reports the model as supported; the
                    // result intent is returned either way.
                    if(cspHelper.isSupported(getApplicationContext(), printerInfo.printerName, 11))
                    {
                        manager.saveIPPrinterInfo(printerInfo.printerID, printerInfo);
                    }
                    // The typed address is copied onto printerInfo here, after the save call, and
                    // is then sent back in the result.
                    printerInfo.printerIP = mNewIpAddress;


                    Intent intent = new Intent();
                    intent.putExtra("PRINTER_NAME", printerInfo.printerName);
                    intent.putExtra("PRINTER_ID", printerInfo.printerID);
                    intent.putExtra("SCAN_REFS_SCANNER_ID", printerInfo.scannerID);
                    intent.putExtra("PRINTER_IP", printerInfo.printerIP);
                    intent.putExtra("PRINTER_SERIAL_NO", printerInfo.printerSerialNo);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else
                {
                    Integer[] err;
                    // -500001 gets its own communication-error message and title; every other code
                    // is looked up in the media error table.
                    if(-500001 == result)
                        err = new Integer[]{R.string.str_ipprinter_comerror_edit, R.string.EPS_PRNERR_COMM_TITLE2, 0};
                    else
                    {
                        // Each entry in the table holds the message id at index 0 and the title id
                        // at index 1, and the message box reads them in that order.
                        err = MediaInfo.ErrorTable.getStringId(result);
                        // Codes that are not in the table fall back to the not-implemented message
                        // and title.
                        if (err == null)
                            err = new Integer[] { R.string.NOT_IMPLEMENT,
                                    R.string.NOT_IMPLEMENT_TITLE, 1 };
                    }

                    Utils.makeMessageBox(ActivityIpPrinterSetting.this,
                            getString(err[1]),
                            getString(err[0]),
                            getString(R.string.str_ok)).show();
                }
            }

        }.execute(strIp);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The Done menu item is the only trigger for onSaveButton.
            case R.id.menuSettingsDone:
                onSaveButton();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
