/*
 * Runs the app's home screen. On creation it picks a layout from the display size, prepares
 * working folders, clears saved login preferences, asks for license consent and usage-log consent,
 * and wires the printer, buy-ink and support controls. On each resume it reads the current printer
 * selection, then sets the name, icon, buy-ink state and menu (JSON-driven entries plus entries
 * for optional installed apps). For some printer locations it starts the ProbePrinter background
 * task, which reports to the UI thread by posting codes to mHandler. The shared static mPrinter
 * driver is probed by that task and released in onDestroy.
 */
package epson.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.iprint.prtlogger.LogSendIntentService;
import com.epson.iprint.prtlogger.PrintLogger;
import com.epson.iprint.prtlogger2.iprint.Confirm3GUploadDialog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

import epson.common.LicenseAction;
import epson.common.LicenseDialog;
import epson.common.LicenseDialog4Logger;
import epson.maintain.MaintainPrinter;
import epson.maintain.activity.MaintainActivity;
import epson.print.Util.BuyInkUrl;
import epson.print.Util.EPLog;
import epson.print.Util.Utils;
import epson.print.screen.PrintSetting;
import epson.support.SupportActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements CommonDefine to get the folder constants (DEFAULT_FOLDER, TEMP_VIEW_FOLDER and
 * others) used in onCreate and onResume.
 */
public class IprintHome extends Activity implements CommonDefine {

    private static final String TAG = "IprintHome";
    /**
     * Dialog id passed to showDialog when log upload over a mobile network needs confirmation; it
     * must differ from DIALOG_PROGRESS (1) so onCreateDialog can tell them apart.
     */
    public static final int DIALOG_3G_LOGGER_CONFIRM = 2;
    /**
     * Item id of the single options-menu entry; onOptionsItemSelected matches it to open the
     * support screen.
     */
    private final int Menu_Show_Support = 1;
    /**
     * Opened with ACTION_VIEW when the more-apps menu entry is tapped.
     */
    final static public String MORE_APP_URL = "http://apps.example/app/index.htm";

    int printerIcon;

    ViewGroup mLayout;
    /**
     * Holds the selected printer's name; makeMenu replaces it with "DEFAULT" when it is null or
     * shorter than 4 characters, and that replaced value is what later goes out as the
     * PRINTER_NAME extra.
     */
    String deviceID = null;

    /**
     * Static, so one driver instance outlives activity recreation; onCreate creates it only when
     * absent, ProbePrinter drives it from a background thread, and onDestroy releases it.
     */
    public static MaintainPrinter mPrinter = null;

    // 0: none, 1: local, 2: remote, 3: IP
    private int printerLocation;
    private String printerIp;
    private String printerId;
    String printerSerial;

    TextView printerName;
    TextView printerStatus;
    TextView buyInkButton;
    ListView menulist;
    View homeTopView;

    Utils util = new Utils();
    IprintHomeMenuLogging mIprintHomeLogging = new IprintHomeMenuLogging();

    /**
     * Message codes handled by mHandler; ProbePrinter posts them from its worker thread so that
     * all view updates except the clear in onPreExecute happen on the UI thread.
     */
    private final int PROBE_PRINTER = 0;
    private final int UPDATE_PRINTER_STATUS = 1;
    private final int PROBE_ERROR = 2;
    private final int STATUS_ERROR = 3;

    /**
     * Status array from the driver; the STATUS_ERROR case reads index 0 as the error class and
     * index 1 as the detail code.
     */
    private int[] mPrinterStatus;
    /**
     * Values compared against the status array in the STATUS_ERROR case: the first two against
     * index 0, the last two against index 1.
     */
    private static final int EPS_PRB_BYID = 1;
    private static final int EPS_COMM_BID = 2;
    private static final int EPS_ERR_PRINTER_NOT_FOUND = -1300;
    private static final int EPS_PRNERR_COMM = 102;

    private ProgressDialog mProgressDialog;

    /**
     * Cleared when a probe starts and set by the worker once doProbePrinter returns 0;
     * UPDATE_PRINTER_STATUS shows the ready text only while it is true.
     */
    boolean finishProbe;
    /**
     * The running probe; onPause cancels it for locations 1 and 3 and nulls it, so the next resume
     * starts a fresh one.
     */
    ProbePrinter task;

    /**
     * Created while the activity is constructed, so it is bound to the main looper and its
     * callback may touch views.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            EPLog.i(TAG, "HandlerCallback");

            switch (msg.what) {
                case PROBE_PRINTER:
                    EPLog.i(TAG, "PROBE_PRINTER");
                    // Reset before the new task starts so the status update posted just below
                    // cannot report ready from an earlier probe.
                    finishProbe = false;

                    task = new ProbePrinter();
                    task.execute();

                    // Gives immediate feedback; on the probe paths finishProbe is false here, so
                    // the text stays empty until the worker succeeds.
                    mHandler.sendEmptyMessage(UPDATE_PRINTER_STATUS);
                    break;

                case PROBE_ERROR:
                    printerStatus.setText(getString(R.string.comm_error));
                    EPLog.i(TAG, "Stt title: " + getString(R.string.comm_error));
                    break;

                case UPDATE_PRINTER_STATUS:
                    EPLog.i(TAG, "UPDATE_PRINTER_STATUS");
                    mPrinterStatus = mPrinter.getMPrinterInfor().getMStatus();

                    String strStatus = "";
                    // Picks the status text by location and connectivity. Location 1 with a Wi-Fi
                    // Direct printer connection gives the direct-connection text. Location 2, or 3
                    // without Wi-Fi, gives the online or cannot-connect text. Location 0 or any
                    // unlisted value gives the not-selected text. Location 1 without a direct
                    // connection, or 3 on Wi-Fi, falls to the last branch.
                    if ((printerLocation == 1)
                            && WiFiDirectManager.getConnectInfo(getApplicationContext(), "printer") != null) {
                        strStatus = getString(R.string.wifi_direct_status);
                    } else if ((printerLocation != 1)
                            && ((printerLocation != 3) || (!epson.common.Utils.isConnectedWifi(getApplicationContext())))) {
                        if ((printerLocation == 2)
                                || ((printerLocation == 3) && (!epson.common.Utils.isConnectedWifi(getApplicationContext())))) {
                            boolean canConnect = epson.common.Utils.isOnline(getApplicationContext());
                            if (!canConnect) {
                                strStatus = getString(R.string.cannot_connect);
                            } else {
                                strStatus = getString(R.string.remote_can_connect);
                            }
                        } else {
                            strStatus = getString(R.string.not_select_status);
                        }
                    } else {
                        // Before the probe finishes, strStatus stays "" and the status line is
                        // blank.
                        if (finishProbe) {
                            strStatus = getString(R.string.printer_ready);
                        }
                    }

                    printerStatus.setText(strStatus);
                    EPLog.i(TAG, "Stt title: " + strStatus);
                    break;

                case STATUS_ERROR:
                    EPLog.i(TAG, "STATUS_ERROR");
                    // ProbePrinter puts the driver's status array under this key before posting
                    // the message.
                    int[] statusError = msg.getData().getIntArray("STATUS_ERROR");
                    if (statusError != null) {
                        EPLog.i(TAG, "statusError[0] : " + statusError[0]);
                        EPLog.i(TAG, "statusError[1] : " + statusError[1]);

                        // Index 1 is read as well as index 0, so the array must hold at least two
                        // entries. Examples: [2, x] shows the interface error title; [4, 102] or
                        // [4, -1300] shows the communication error; [4, 5] or [5, x] shows the
                        // generic error text.
                        if (statusError[0] == EPS_PRB_BYID || statusError[0] == EPS_COMM_BID || statusError[0] == 3) {
                            printerStatus.setText(getString(R.string.EPS_PRNERR_INTERFACE_TITLE));
                            EPLog.i(TAG, "Stt title: " + getString(R.string.EPS_PRNERR_INTERFACE_TITLE));
                        } else if (statusError[0] == 4 && (statusError[1] == EPS_PRNERR_COMM || statusError[1] == EPS_ERR_PRINTER_NOT_FOUND)) {
                            printerStatus.setText(getString(R.string.comm_error));
                            EPLog.i(TAG, "Stt title: " + getString(R.string.comm_error));
                        } else {
                            printerStatus.setText(getString(R.string.upon_error));
                            EPLog.i(TAG, "Stt title: " + getString(R.string.upon_error));
                        }
                    } else {
                        printerStatus.setText(getString(R.string.upon_error));
                        EPLog.i(TAG, "Stt titlef: " + getString(R.string.upon_error));
                    }
                    break;

                // For any unlisted code the header falls back to the not-selected name and the
                // printer icon is hidden.
                default:
                    EPLog.i(TAG, "default");
                    printerName.setText(getString(R.string.printer_not_select));
                    ((ImageView) findViewById(R.id.printer_icon)).setVisibility(View.GONE);
                    break;
            }

            // Returning true marks the message as handled, so the handler's own handleMessage is
            // not called.
            return true;
        }
    });

    /**
     * Called when activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window feature cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Display display = getWindowManager().getDefaultDisplay();
        int iDisplaySizeX = display.getWidth();
        int iDisplaySizeY = display.getHeight();

        // Portrait uses the first layout. In landscape, height decides: 1280x800 gives layout2
        // (800 >= 600), and 800x480 gives layout3.
        if (iDisplaySizeX < iDisplaySizeY) {
            mLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.iprint_home_layout, null);
        } else {
            if (iDisplaySizeY >= 600) {
                mLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.iprint_home_layout2, null);
            } else {
                mLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.iprint_home_layout3, null);
            }
        }

        // Installed before any menu is inflated; the factory only affects views the inflater
        // creates afterwards.
        ensureInflaterFactory();

        menulist = (ListView) mLayout.findViewById(R.id.menu_list);

        homeTopView = getLayoutInflater().inflate(R.layout.home_top, null);
        // The header holds the printer name and status views. The header and footer are added
        // before updateMenu sets the adapter, and both make getItemAtPosition return null, which
        // the click listener skips.
        menulist.addHeaderView(homeTopView, null, true);

        View line = getLayoutInflater().inflate(R.layout.line, null);
        menulist.addFooterView(line);

        printerName = (TextView) homeTopView.findViewById(R.id.home_printer_name);
        printerStatus = (TextView) homeTopView.findViewById(R.id.home_printer_status);

        setContentView(mLayout);

        // Reuses an existing static driver instead of creating a second one when the activity is
        // recreated.
        if (mPrinter == null) {
            mPrinter = MaintainPrinter.getInstance();
        }

        // If the ".print" folder is missing, the code builds DEFAULT_FOLDER with an epson_iprint
        // subfolder and then renames it to the ".print" name, so the tree appears under its final
        // name in one step.
        File newFolder = new File(DEFAULT_FOLDER + ".print");
        if (newFolder.exists()) {
            if (!newFolder.isDirectory()) {
            }
        } else {
            util.createTempFolder(DEFAULT_FOLDER);
            util.createTempFolder(DEFAULT_FOLDER + "/epson_iprint");
            File newFolder2 = new File(DEFAULT_FOLDER);
            newFolder2.renameTo(new File(DEFAULT_FOLDER + ".print"));
        }

        if (util != null) {
            // Removes leftovers from earlier runs before recreating the working folders that
            // viewing, printing, thumbnails and downloads rely on.
            util.deleteTempFoler(DEFAULT_TEMP_FOLDER);
            util.createTempFolder(TEMP_VIEW_FOLDER);
            util.createTempFolder(PRINT_FOLDER);
            util.createTempFolder(PRINT_TEMP_FOLDER);
            util.createTempFolder(THUMBNAIL_FOLDER);
            util.createTempFolder(EPSONIPRINT_DOWNLOAD_FOLDER);
        }

        // clear login preferences
        SharedPreferences sp = getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the cleared state is on disk before the license flow
        // continues.
        sp.edit().clear().commit();

        com.epson.mobilephone.common.wifidirect.EPLog.isDebuggable(this);

        // Show license agreement
        LicenseDialog.check(this, new LicenseAction() {
            @Override
            public void agreeAction() {
                // Usage-log consent is asked only after the main license is accepted; declining
                // the main license closes the screen.
                printLoggerInvitation();
            }

            @Override
            public void disagreeAction() {
                finish();
            }
        });

        // Wires the header and info buttons and runs the upload check; printLoggerInvitation can
        // run that check again after the license is accepted.
        iprintHome();
    }

    /**
     * setFactory may be set only once per inflater, so the code acts only when no factory exists.
     * The factory intercepts one internal menu view class by name, builds it by reflection and
     * gives it a half-transparent white background (alpha 0x7f). Returning null for other names,
     * or after any reflection failure, lets the inflater create the view normally.
     */
    void ensureInflaterFactory() {
        LayoutInflater service = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutInflater.Factory orgFactory = service.getFactory();
        if (orgFactory == null) {
            LayoutInflater.Factory factory = new LayoutInflater.Factory() {
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    if (name.equals("com.android.internal.view.menu.IconMenuView")) {
                        try {
                            Class<?> clazz = getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");
                            Constructor<?> constructor = clazz.getConstructor(new Class[]{Context.class, AttributeSet.class});
                            Object view = constructor.newInstance(new Object[]{context, attrs});
                            ViewGroup group = (ViewGroup) view;
                            group.setBackgroundColor(Color.parseColor("#7fffffff"));

                            return group;
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

                    }
                    return null;
                }
            };
            service.setFactory(factory);
        }
    }

    /**
     * Only the support item is handled here; every item is still passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu_Show_Support:
                callInformation();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the single support entry with an info icon and keyboard shortcuts.
        menu.add(0, Menu_Show_Support, 0, getString(R.string.title_support)).setIcon(android.R.drawable.ic_dialog_info).setShortcut('0', 'f');
        return true;
    }

    static public final int DIALOG_PROGRESS = 1;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.str_wait));
                dialog = mProgressDialog;
                break;

            case DIALOG_3G_LOGGER_CONFIRM:
                // The upload starts only when the user confirms in the mobile-network dialog.
                dialog = new Confirm3GUploadDialog(this, new Confirm3GUploadDialog.Callback() {
                    @Override
                    public void callback() {
                        startLogSendService();
                    }
                });
                break;
        }
        return dialog;
    }

    /**
     * Asks for usage-log consent when PrintLogger says it is needed and records the answer; only
     * agreement leads on to the upload check. When no invitation is needed it goes straight to the
     * check.
     */
    private void printLoggerInvitation() {
        if (PrintLogger.invitationRequired(this)) {
            LicenseDialog4Logger.check(this, new LicenseAction() {
                @Override
                public void agreeAction() {
                    PrintLogger.setAgreement(true, IprintHome.this);
                    checkLogger3GAndUpload();
                }

                @Override
                public void disagreeAction() {
                    PrintLogger.setAgreement(false, IprintHome.this);
                }
            });
        } else {
            checkLogger3GAndUpload();
        }
    }

    private void checkLogger3GAndUpload() {
        // Uploads at once on Wi-Fi or when no mobile-network confirmation is required; otherwise
        // the upload waits for DIALOG_3G_LOGGER_CONFIRM.
        if (epson.common.Utils.isConnectedWifi(this) || !PrintLogger.needToCheck3GAgreemnetCheck(this)) { // Wi-Fi or do not ask over 3G
            startLogSendService();
        } else {
            showDialog(DIALOG_3G_LOGGER_CONFIRM);
        }
    }

    private void startLogSendService() {
        // The intent carries no extras, so the service decides what to send.
        Intent intent = new Intent(this, LogSendIntentService.class);
        startService(intent);
    }

    private void iprintHome() {

        findViewById(R.id.home_select_printer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(IprintHome.this, MaintainActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                // Records one usage count under a fixed event code; the other listeners and
                // callInformation do the same with their own codes.
                PrintLogger.countUp(IprintHome.this, 131078);
            }
        });

        findViewById(R.id.buy_ink).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the thread-pool executor because execute() would queue it on the serial
                // executor behind ProbePrinter, whose status loop does not end until it is
                // cancelled.
                new BuyInkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                PrintLogger.countUp(IprintHome.this, 131077);
            }
        });

        Intent intent = new Intent();
        Button info_button = (Button) findViewById(R.id.information_button);
        info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callInformation();
            }
        });

        checkLogger3GAndUpload();
    }

    private void callInformation() {
        Intent intent = new Intent(IprintHome.this, SupportActivity.class);
        startActivity(intent);

        // Counts the support-screen visit for both the options menu and the info button, since
        // both go through this method.
        PrintLogger.countUp(this, 131080);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the temp folder on every return to the screen, not only at creation.
        if (util != null) {
            util.deleteTempFoler(DEFAULT_TEMP_FOLDER);    // delete folder temp
        }

        PrintSetting printsettings = new PrintSetting(this, null);
        // Print settings are reset on each resume, before the printer info is refreshed.
        printsettings.resetPrintSettings();

        updatePrinterInfo();
    }

    @Override
    public void onBackPressed() {
        // Back moves the task to the background instead of finishing, so onDestroy, which releases
        // the driver, does not run here.
        moveTaskToBack(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only locations 1 and 3 can have a running probe. cancelTask also stops the driver's
        // search, so the worker can leave its wait.
        if (((printerLocation == 1) || (printerLocation == 3)) && task != null) {
            task.cancelTask(true);
            task = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the doInitDriver call in ProbePrinter.
        mPrinter.doReleaseDriver();
    }

    /**
     * Copies the stored selection into the fields, then updates the icon and menu, which read
     * printerName, printerLocation and deviceID. The fields must be set before those calls.
     */
    private void updatePrinterInfo() {
        MyPrinter curPrinter = MyPrinter.getCurPrinter(this);
        if (curPrinter.getName() != null) {
            printerName.setText(curPrinter.getUserDefName(this));
        } else {
            printerName.setText(getString(R.string.printer_not_select));
        }

        printerId = curPrinter.getPrinterId();
        printerIp = curPrinter.getIp();
        printerLocation = curPrinter.getLocation();
        printerSerial = curPrinter.getSerialNo();
        deviceID = curPrinter.getName();

        updatePrinterIcon();
        updateMenu();

        // Probes when location 1 has no Wi-Fi Direct printer connection or location 3 is on Wi-Fi;
        // every other case gets a status from connectivity alone.
        if (((printerLocation == 1)
                && WiFiDirectManager.getConnectInfo(getApplicationContext(), "printer") == null)
                || ((printerLocation == 3)
                && epson.common.Utils.isConnectedWifi(getApplicationContext()))) {
            mHandler.sendEmptyMessage(PROBE_PRINTER);
        } else {
            mHandler.sendEmptyMessage(UPDATE_PRINTER_STATUS);
        }

    }

    private void updatePrinterIcon() {

        // Decides from the displayed text, so it must run after updatePrinterInfo sets
        // printerName. Locations other than 1, 2 or 3 leave the icon visible with its previous
        // image.
        if (printerName.getText().equals(getString(R.string.printer_not_select))) {
            ((ImageView) findViewById(R.id.printer_icon)).setVisibility(View.GONE);
        } else {

            ((ImageView) findViewById(R.id.printer_icon)).setVisibility(View.VISIBLE);

            switch (printerLocation) {
                case 1:
                    ((ImageView) findViewById(R.id.printer_icon)).setImageResource(R.drawable.home_printer_local);
                    break;

                case 2:
                    ((ImageView) findViewById(R.id.printer_icon)).setImageResource(R.drawable.home_printer_remote);
                    break;

                case 3:
                    ((ImageView) findViewById(R.id.printer_icon)).setImageResource(R.drawable.home_printer_ip);
                    break;
            }
        }

    }

    private void updateMenu() {
        buyInkButton = (TextView) homeTopView.findViewById(R.id.buyink_text);
        // With no printer selected (location 0), buy-ink is greyed out and disabled; any other
        // location enables it.
        if (printerLocation == 0) {
            buyInkButton.setTextColor(Color.GRAY);
            findViewById(R.id.buy_ink).setEnabled(false);
        } else {
            buyInkButton.setTextColor(getResources().getColorStateList(R.drawable.home_select_text_color));
            findViewById(R.id.buy_ink).setEnabled(true);
        }

        List<IconTextArrayItem> items = makeMenu();
        // The adapter takes the list as an AsymmetricGridView, so menu_list must be that view type
        // in all three layouts.
        IconTextArrayAdapter listAdapter = new IconTextArrayAdapter(this, R.layout.menu_item_btn, items, (AsymmetricGridView) menulist);

        menulist.setAdapter(listAdapter);
        menulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Intent intent = new Intent();

                ListView listView = (ListView) parent;
                IconTextArrayItem item = (IconTextArrayItem) listView.getItemAtPosition(position);
                // The header and footer rows have no data item, so taps on them end here.
                if (item == null) {
                    return;
                }

                // Entries are matched by their resolved title text, case-insensitively, so two
                // entries with the same title take the same branch.
                if (item.showMenu == true) {
                    if (getString(item.menuId).equalsIgnoreCase(getString(R.string.FunctionName_iPrint_MoreApps))) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(MORE_APP_URL));

                        mIprintHomeLogging.countupMoreApp(IprintHome.this);
                    } else if (getString(item.menuId).equalsIgnoreCase(getString(R.string.FunctionName_3DFramePrint_Ultraman))) {
                        // The printer extras are added only for a location-1 printer; the other
                        // locations launch the app without them.
                        intent.setAction("com.epson.mobilephone.epson3dprint.ultraman.sharedActivity");

                        if (printerLocation == 1) {
                            intent.putExtra("PRINTER_ID", printerId);
                            intent.putExtra("PRINTER_IP", printerIp);
                            intent.putExtra("PRINTER_NAME", deviceID);
                            intent.putExtra("PRINTER_SERIAL", printerSerial);
                            String ssidPrinter = WiFiDirectManager.getConnectInfo(getApplicationContext(), "printer");
                            intent.putExtra("PRINTER_SSID", ssidPrinter);
                        }
                    } else if (getString(item.menuId).equalsIgnoreCase(getString(R.string.FunctionName_iPrint_CplorioNenga))) {
                        intent.setAction("epsonsalesjapan.colorionenga.android");

                        if (printerLocation == 1) {
                            intent.putExtra("PRINTER_ID", printerId);
                            intent.putExtra("PRINTER_IP", printerIp);
                            intent.putExtra("PRINTER_NAME", deviceID);
                            intent.putExtra("PRINTER_SERIAL", printerSerial);
                            String ssidPrinter = WiFiDirectManager.getConnectInfo(getApplicationContext(), "printer");
                            intent.putExtra("PRINTER_SSID", ssidPrinter);
                        }

                        PrintLogger.countUp(IprintHome.this, 131106);
                    } else if (!item.ClassName.equalsIgnoreCase("")) {
                        if ((item.appId.equals("Creative") == true) || (item.appId.equalsIgnoreCase("3DFramePrint")) == true) {
                            if (item.isInstall == true) {
                                intent.setAction(item.ClassName);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                                intent.putExtra("PRINTER_ID", printerId);
                                intent.putExtra("PRINTER_IP", printerIp);
                                intent.putExtra("PRINTER_NAME", deviceID);
                                intent.putExtra("PRINTER_SERIAL", printerSerial);
                                intent.putExtra("Function", item.key);
                                String ssidPrinter = WiFiDirectManager.getConnectInfo(getApplicationContext(), "printer");
                                intent.putExtra("PRINTER_SSID", ssidPrinter);

                                mIprintHomeLogging.countUpInstalledOtherApps(IprintHome.this, item);
                            } else {
                                // browse application in google store
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(item.googleStoreUrl));

                                mIprintHomeLogging.countUpNotInstalledOtherApps(IprintHome.this, item);
                            }
                        } else {
                            intent.setClassName(item.PackageName, item.ClassName);
                            mIprintHomeLogging.sendUiTapData(IprintHome.this, item.ClassName);
                        }
                    }
                    startActivity(intent);
                } else {
                    // Shown for entries unavailable at the current location. Location 3 and 2 get
                    // an explanation; other locations get only the title and an OK button that
                    // just closes the dialog.
                    AlertDialog.Builder cannotmes = new AlertDialog.Builder(IprintHome.this);
                    cannotmes.setTitle(item.menuId);
                    if (printerLocation == 3) {
                        cannotmes.setMessage(R.string.CannotIPMes);
                    } else if (printerLocation == 2) {
                        cannotmes.setMessage(R.string.CannotRemoteMes);
                    }

                    cannotmes.setPositiveButton(R.string.str_ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    cannotmes.show();
                }
            }
        });
    }

    /**
     * Order is fixed: entries from the JSON menu data for this device and location, then the
     * optional installed-app entries, then the more-apps entry last.
     */
    private List<IconTextArrayItem> makeMenu() {
        List<IconTextArrayItem> items = new ArrayList<IconTextArrayItem>();

        MenudataAdapter menudata = new MenudataAdapter();
        menudata.setContext(getApplicationContext());
        menudata.parseJSONFile(MenudataAdapter.IPRINT_JSON);

        // Example: a null name or "ABC" (3 characters) becomes "DEFAULT" for the menu lookup.
        if (deviceID == null || deviceID.length() < 4) {
            deviceID = "DEFAULT";
        }

        ArrayList<IconTextArrayItem> menuinfolist = menudata.MenuListfordeviceID(deviceID, printerLocation, this);
        items.addAll(menuinfolist);

        if (CheckInstalled3DUltraman() == true) {
            items.add(new IconTextArrayItem(R.drawable.image_ultraman3d, R.string.FunctionName_3DFramePrint_Ultraman, ""));
        }

        if (CheckInstalledColorioNenga() == true) {
            items.add(new IconTextArrayItem(R.drawable.image_colorionenga, R.string.FunctionName_iPrint_CplorioNenga, ""));
        }

        items.add(new IconTextArrayItem(R.drawable.image_3rdapp, R.string.FunctionName_iPrint_MoreApps, ""));

        return items;

    }

    /**
     * Returns true only if the package is installed with versionCode of at least 103. Example:
     * versionCode 102 gives false, and a missing package gives false through the exception path.
     */
    boolean CheckInstalledColorioNenga() {
        boolean installed = true;
        try {
            final int STAMPING_PAPER_LIMIT = 103;

            PackageInfo info = getPackageManager().getPackageInfo("epsonsalesjapan.colorionenga.android", PackageManager.GET_ACTIVITIES);
            if (STAMPING_PAPER_LIMIT <= info.versionCode) {
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            installed = false;
        }
        return installed;
    }

    /**
     * True when the package lookup succeeds; version is not checked.
     */
    boolean CheckInstalled3DUltraman() {
        boolean installed = true;
        try {
            // 1はPackageManager.GET_ACTIVITIES
            getPackageManager().getPackageInfo("com.epson.mobilephone.epson3dprint.ultraman", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            installed = false;
        }
        return installed;
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread before doInBackground builds the
     * buy-ink URL from BuyInkUrl and opens it in a viewer.
     */
    class BuyInkTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS);
        }

        @Override
        protected Void doInBackground(Void... params) {

            String stringUrl = BuyInkUrl.urlSupport(getApplicationContext(), "buyink");

            Uri uri = Uri.parse(stringUrl);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myIntent);

            mProgressDialog.dismiss();
            return null;
        }
    }

    /**
     * Probes the selected printer, retrying until found, then selects it in the driver and polls
     * its status every 10 seconds until cancelled. Results go to mHandler as message codes.
     */
    private class ProbePrinter extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            printerStatus.setText("");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            EPLog.i(TAG, "ProbePrinter doInBackground");

            if (((printerLocation == 1) || (printerLocation == 3))) {
                if (printerId == null) {
                    // A printer with no id is treated as not selected; the task returns true, and
                    // onPostExecute's update then shows the not-selected text.
                    printerLocation = 0;
                } else {
                    mPrinter.doInitDriver(2);
                    // A non-zero result is retried every 10 seconds, with PROBE_ERROR posted
                    // before each wait. An interrupt during the wait ends the task with false.
                    int result = mPrinter.doProbePrinter(15, printerId, printerIp, printerLocation);
                    while (result != 0) {
                        try {
                            mHandler.sendEmptyMessage(PROBE_ERROR);
                            Thread.sleep(10000);

                            result = mPrinter.doProbePrinter(15, printerId, printerIp, printerLocation);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    finishProbe = true;

                    // A cancel that arrives during the probe stops the task before the printer is
                    // selected in the driver.
                    if (isCancelled() == true) {
                        EPLog.i(TAG, "Cancelled ProbePrinter");
                        return false;
                    }

                    result = mPrinter.doSetPrinter();
                    EPLog.i(TAG, "Set Printer result: " + result);

                    if (result != 0) {
                        mHandler.sendEmptyMessage(PROBE_ERROR);
                        return false;
                    } else {
                        // Polls until cancelled. An interrupt from cancel(true) is caught here and
                        // the loop condition then sees the cancellation and exits. A status array
                        // with a non-zero index 0 is sent whole as STATUS_ERROR.
                        while (isCancelled() == false) {
                            try {
                                result = mPrinter.doGetStatus();
                                EPLog.i(TAG, "Printer Status result: " + result);

                                if (result != 0) {
                                    mHandler.sendEmptyMessage(PROBE_ERROR);
                                } else {
                                    mPrinterStatus = mPrinter.getMPrinterInfor().getMStatus();
                                    if (mPrinterStatus[0] != 0) {
                                        Message msg = new Message();
                                        msg.what = STATUS_ERROR;

                                        Bundle data = new Bundle();
                                        data.putIntArray("STATUS_ERROR", mPrinterStatus);
                                        msg.setData(data);

                                        mHandler.sendMessage(msg);
                                    } else {
                                        mHandler.sendEmptyMessage(UPDATE_PRINTER_STATUS);
                                    }
                                }
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                EPLog.w("Background", "InterruptedException");
                                e.printStackTrace();
                            }
                        }
                        EPLog.i(TAG, "task Cancelled");
                    }
                }
            }
            // Also reached when the location is neither 1 nor 3, where no probing is done.
            return true;
        }

        /**
         * Stops the driver's search first, then cancels; passing true interrupts the worker's
         * sleep.
         */
        public boolean cancelTask(boolean mayInterruptIfRunning) {
            EPLog.i(TAG, "ProbePrinter cancelTask");
            mPrinter.doCancelFindPrinter();
            return cancel(mayInterruptIfRunning);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            EPLog.i(TAG, "ProbePrinter onPostExecute");
            if (result == true) {
                mHandler.sendEmptyMessage(UPDATE_PRINTER_STATUS);
            }
        }
    }
}
