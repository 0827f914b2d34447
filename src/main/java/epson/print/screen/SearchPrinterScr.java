/*
 * Lets the user pick a printer from one of three lists chosen by the PRINTER_LOCATION extra:
 * printers found on the local network (1), stored remote printers (2) or stored IP printers (3),
 * each shown through a list builder. A local search runs through a bound print service whose
 * callback posts UPDATE_PRINTER messages to mHandler, which fills the list. When the device cannot
 * reach local printers, known access points are searched instead and arrive as FOUND_SIMPLEAP.
 * View changes go through mHandler, and printerList guarded by mLock drops duplicate results. A
 * SELECT_PRINTER message, or a successful return from a setup or edit screen, puts the printer
 * into the result intent under "myprinter" and finishes; IP entries are first probed through the
 * service.
 */
package epson.print.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.epson.iprint.prtlogger.PrintLogger;
import com.epson.mobilephone.common.wifidirect.ActivityWiFiDirectStart;
import com.epson.mobilephone.common.wifidirect.SearchKnownSimpleAP;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.Utils;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.AbstractListBuilder;
import epson.print.widgets.MediaInfo;
import epson.print.widgets.PrinterInfoBuilder;
import epson.print.widgets.PrinterInfoECBuilder;
import epson.print.widgets.PrinterInfoIpBuilder;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class SearchPrinterScr extends Activity {
	private static final String TAG = "SearchPrinterScr";

	/**
	 * Result extras read by the caller: the chosen MyPrinter, and the current access point SSID or
	 * an empty string.
	 */
	private static final String EXTRA_PRINTER = "myprinter";
	private static final String EXTRA_SIMPLEAP = "simpleap";

	/**
	 * Bundle keys shared by the service callback that packs found printers and the UPDATE_PRINTER
	 * handler that unpacks them; onActivityResult reads the same keys from the access point
	 * screen's result.
	 */
	private final String PRINTER_NAME = "name";
	private final String PRINTER_IP = "ip";
	private final String PRINTER_ID = "id";
	private final String PRINTER_SERIAL_NO = "serial_no";
	/**
	 * Message codes for mHandler; interruptSearch removes pending messages by code, and
	 * EDIT_PRINTER and EDIT_IPPRINTER also serve as request codes for startActivityForResult.
	 */
	private final int SEARCH_PRINTER = 1;
	private final int CANCEL_FIND_PRINTER = 2;
	private final int UPDATE_PRINTER = 3;
	private final int SELECT_PRINTER = 4;
	private final int INFORM_DIALOG = 5;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private final int DIALOG_INFORM = 0;
	private final int DIALOG_NO_WIFI = 1;
	/**
	 * Milliseconds most handler messages wait before running.
	 */
	private final int DELAY = 100;
	private final int DELETE_PRINTER = 7;
	private final int EDIT_PRINTER = 8;
	private final int FOUND_SIMPLEAP = 9;
	private final int CONNECT_SIMPLEAP = 10;
	private final int EDIT_IPPRINTER = 11;
	private static final int PROBE_PRINTER = 12;
	/**
	 * Lets only one list click through: a click clears it, and search, interruptSearch, a
	 * PROBE_PRINTER with no service or an error callback sets it back.
	 */
	private Boolean isFocused = true;

	/**
	 * False while a search is running; search clears it, and displaySearchResult or interrupting
	 * an access point search sets it. SELECT_PRINTER and unbindEpsonService read it.
	 */
	private volatile boolean isFinishSearchPrinter = true;

	/**
	 * Context menu item ids, offset from Menu.FIRST.
	 */
	private static final int Menu_Delete = Menu.FIRST + 0;
	private static final int Menu_Edit = Menu.FIRST + 1;

	/**
	 * Ids of printers already added in the current local search, used to drop duplicate results;
	 * search clears it under mLock.
	 */
	private ArrayList<String> printerList = new ArrayList<String>();
	/**
	 * Holds the data for the current list; buildElements replaces it each time it runs.
	 */
	AbstractListBuilder mBuilder;
	private AdapterView.AdapterContextMenuInfo listItemIndex;

	private Context mContext = null;

	boolean mIsClickSelect = false;
	/**
	 * List position saved by a long click for the context menu actions; -1 means none.
	 */
	private int mDeletePos = -1;
	/**
	 * printerId, printerEmailAddress and printerKey hold the preselected entry the caller passed
	 * for the local, remote and IP lists.
	 */
	private String printerId = "";
	private String printerEmailAddress = "";
	private String printerKey = "";
	/**
	 * During an IP probe, onFindPrinterResult fills probedPrinter, and onNotifyContinueable
	 * compares it with selectedPrinter, the entry being probed.
	 */
	private MyPrinter probedPrinter = null;
	private MyPrinter selectedPrinter = null;
	/**
	 * Static, so every instance of this activity shares it; onNotifyError overwrites it from a
	 * stored preference before use.
	 */
	private static boolean foundPrinter = false;

	// 1 : Select local printer.
	// 2 : Select printer of remote
	// 3 : Select printer of IP
	private volatile int printer_location = 0;
	/**
	 * Set in onCreate from the default locale; it changes the Wi-Fi button's text and what the
	 * button opens.
	 */
	private boolean isJapaneseLocale = false;

	/**
	 * Handle kept so interruptSearch can stop the access point search; isSearchSimpleAp tells
	 * which search is running and changes what a local list click does.
	 */
	private SearchKnownSimpleAP searchSimpleAp = null;
	/**
	 * Makes search ask to turn Wi-Fi on at most once per activity instance.
	 */
	private boolean bCheckWiFiStatus = false;
	private boolean isSearchSimpleAp = false;
	// screen elements
	ViewGroup mLayout;
	Button mSearchButton;
	Button mAddButton;
	Button mLocalButton;
	Button mIpButton;
	Button mRemoteButton;
	ProgressBar mProgressBar;
	TextView mTextDetail;
	View mWiFiSettingButton;
	View mWiFiSettingView;
	View mAboutRemoteButton;
	View mAboutRemoteView;
	
	/**
	 * Static lock shared by all instances; it guards printerList, the builder refresh in search,
	 * additions from UPDATE_PRINTER and the error remapping in onNotifyError.
	 */
	private static final Object mLock = new Object();
	
	/**
	 * Busy dialog shown while an IP printer is probed; created on first use.
	 */
	WorkingDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the language code is compared, and both Locale constants carry the same language,
		// so either test matches.
		if (Locale.getDefault().getLanguage()
				.equalsIgnoreCase(Locale.JAPAN.getLanguage())
				|| Locale.getDefault().getLanguage()
						.equalsIgnoreCase(Locale.JAPANESE.getLanguage())) {
			isJapaneseLocale = true;
		} else {
			isJapaneseLocale = false;
		}

		// Binding is asynchronous: the service reference is only set in onServiceConnected, so
		// until then search keeps reposting itself.
		if (mEpsonService == null) {
			Intent intent = new Intent("epson.print.service.launch_epson_service").setPackage(getPackageName());
			bindService(intent, mEpsonConnection, Context.BIND_AUTO_CREATE);
		}
	

		// The layout must exist before the two helper calls below, which insert their views into
		// it.
		mLayout = (ViewGroup) getLayoutInflater().inflate(
				R.layout.search_printer_layout, null);

		// addAboutRemoteButton must run second, because it repositions the Wi-Fi view that
		// addWiFiSetupButton added.
		addWiFiSetupButton();
		addAboutRemoteButton();

		// save original printer object
		Intent intent = getIntent();
		// Location 1 is the default, and an explicit 0 is also turned into 1 below.
		printer_location = intent.getIntExtra("PRINTER_LOCATION", 1);  //default is local printer

		if (printer_location == 0) {
			printer_location = 1;
		}

		// Only the extra matching the location is read; the others keep their empty defaults.
		switch (printer_location) {
		case 2:
			printerEmailAddress = intent
					.getStringExtra("PRINTER_EMAIL_ADDRESS");
			break;
		case 3:
			printerKey = intent.getStringExtra("PRINTER_ID");
			break;
		case 1:
		default:
			printerId = intent.getStringExtra("PRINTER_ID");
			break;
		}
		// setup view
		buildElements();
		setContentView(mLayout);

		// mContext is only used later by click handlers and the handler, so setting it after
		// buildElements is enough.
		mContext = this;
		mIsClickSelect = false;
		// Stored lists need no search, so the count is shown at once and the search button and
		// status text are hidden; the local list starts searching in onResume instead.
		if (printer_location != 1) {
			displaySearchResult();
			mSearchButton.setVisibility(View.GONE);
			TextView emptyText = (TextView) mLayout.findViewById(R.id.empty);
			emptyText.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds the Wi-Fi settings bar above the bottom toolbar and moves the printer list above that
	 * bar.
	 */
	void addWiFiSetupButton() {

		RelativeLayout.LayoutParams lpWifiDirectSetup = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpWifiDirectSetup.addRule(RelativeLayout.ABOVE, R.id.ln_toolbar);
		mWiFiSettingView = getLayoutInflater().inflate(R.layout.wifidirect_btn,	null);
		final ViewGroup wifidirectlayout = (ViewGroup) mLayout.findViewById(R.id.listview);
		wifidirectlayout.addView(mWiFiSettingView, lpWifiDirectSetup);

		View fl_list =  mLayout.findViewById(R.id.fl_list);		
		RelativeLayout.LayoutParams lpFllst = (RelativeLayout.LayoutParams) fl_list.getLayoutParams(); 
	
		// The list is anchored to the view with id wifidirectsettup, which addAboutRemoteButton
		// later moves again.
		lpFllst.addRule(RelativeLayout.ABOVE,  R.id.wifidirectsettup);
	
		fl_list.setLayoutParams(lpFllst);
		
		
	
		mWiFiSettingButton = mLayout
				.findViewById(R.id.rlWifiSettings);

		// In a Japanese locale the button opens the Wi-Fi Direct setup screen with request code
		// 10, handled in onActivityResult; otherwise it opens the system Wi-Fi settings.
		if (isJapaneseLocale) {
			TextView tview = ((TextView) mWiFiSettingButton.findViewById(R.id.TextView02));
			tview.setText(R.string.str_goto_wifidirect_settings);
		} else {
			TextView tv = ((TextView) mWiFiSettingButton.findViewById(R.id.TextView02));
			tv.setText(R.string.str_goto_wifi_settings);
		}

		mWiFiSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isJapaneseLocale) {
					PrintLogger.countUp(SearchPrinterScr.this, 131107);
					startActivityForResult(new Intent(SearchPrinterScr.this, ActivityWiFiDirectStart.class),
							10);
				} else {
					WiFiDirectManager.settingWiFi(SearchPrinterScr.this);
				}
			}
		});
	}

	/**
	 * Adds the remote help bar above the toolbar and stacks the Wi-Fi bar above it, so from the
	 * bottom up the order is toolbar, help bar, Wi-Fi bar, list.
	 */
	void addAboutRemoteButton() {

		RelativeLayout.LayoutParams lpAboutRemote = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpAboutRemote.addRule(RelativeLayout.ABOVE, R.id.ln_toolbar);
		mAboutRemoteView = getLayoutInflater().inflate(R.layout.about_remote_btn, null);
		final ViewGroup aboutremotelayout = (ViewGroup) mLayout.findViewById(R.id.listview);
		aboutremotelayout.addView(mAboutRemoteView, lpAboutRemote);
		
		//change wifi setting location.
		View wifisetting =  mLayout.findViewById(R.id.wifidirectsettup);
		RelativeLayout.LayoutParams lpWifi = (RelativeLayout.LayoutParams) wifisetting.getLayoutParams(); 
		lpWifi.addRule(RelativeLayout.ABOVE,  R.id.about_remote_btn);
	
		wifisetting.setLayoutParams(lpWifi);
		
	
		mAboutRemoteButton = mLayout
				.findViewById(R.id.AboutRemoteFrame);
		
		// Opens the help page in whichever app handles ACTION_VIEW for the link.
		mAboutRemoteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Uri uri = Uri.parse("https://www.printservice.example/iguide/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	/*
	 * Function name: buildElements buildElements sets up all the elements of
	 * this activity. It is called whenever any element might need to be
	 * redrawn.
	 */
	private void buildElements() {
		// save the elements on the page into fields
		mSearchButton = (Button) mLayout.findViewById(R.id.function_button);
		mProgressBar = (ProgressBar) mLayout.findViewById(R.id.progress_bar);
		mAddButton = (Button) mLayout.findViewById(R.id.edit_button);
		mTextDetail = (TextView) mLayout.findViewById(R.id.detail);

		// Starts in the busy state, with the search button greyed and the progress bar shown;
		// displaySearchResult ends it.
		searchButtonSetEnabled(false);
		mProgressBar.setVisibility(View.VISIBLE);
	
		mAddButton.setVisibility(View.GONE);
		mTextDetail.setVisibility(View.VISIBLE);

		mWiFiSettingView.setVisibility(View.VISIBLE);

		// setup top toolbar
		mLocalButton = (Button) mLayout.findViewById(R.id.btn_local);
		mIpButton = (Button) mLayout.findViewById(R.id.btn_ip);
		mRemoteButton = (Button) mLayout.findViewById(R.id.btn_remote);
		
		// Each case makes a new builder for its kind of list and passes the preselected value.
		// Only the remote and IP lists show the add button, and they hide the search button and
		// the Wi-Fi bar.
		switch (printer_location) {
		case 1:
			mBuilder = new PrinterInfoBuilder(getBaseContext(), mLayout, 0, 1);
			mBuilder.setResource(printerId);
		
			mLocalButton.setBackgroundResource(R.drawable.select_left);
			mIpButton.setBackgroundResource(R.drawable.unselect_center);
			mRemoteButton.setBackgroundResource(R.drawable.unselect_right);
			mTextDetail.setText(R.string.str_detailtext_local);
		
			break;
		case 2:
			// show button "Add Printer"
			mAddButton.setVisibility(View.VISIBLE);
			// restore original printer object
			mBuilder = new PrinterInfoECBuilder(getBaseContext(), mLayout);
			mBuilder.setResource(printerEmailAddress);
		
			mLocalButton.setBackgroundResource(R.drawable.unselect_left);
			mIpButton.setBackgroundResource(R.drawable.unselect_center);
			mRemoteButton.setBackgroundResource(R.drawable.select_right);
			mTextDetail.setText(R.string.str_detailtext_remote);
			mSearchButton.setVisibility(View.GONE);
			mWiFiSettingView.setVisibility(View.GONE);
			
			break;
		case 3:
			// show button "Add Printer"
			mAddButton.setVisibility(View.VISIBLE);
			// restore original printer object
			mBuilder = new PrinterInfoIpBuilder(getBaseContext(), mLayout, 0);
			mBuilder.setResource(printerKey);
		
			mLocalButton.setBackgroundResource(R.drawable.unselect_left);
			mIpButton.setBackgroundResource(R.drawable.select_center);
			mRemoteButton.setBackgroundResource(R.drawable.unselect_right);
			mTextDetail.setText(R.string.str_detailtext_ip);
			mSearchButton.setVisibility(View.GONE);
			mWiFiSettingView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// The size check below reads the data after these two calls.
		mBuilder.build();
		mBuilder.refresh();

		// The remote help bar appears only while the remote list is empty.
		if (printer_location == 2 && mBuilder.getData().size() == 0) {
			mAboutRemoteView.setVisibility(View.VISIBLE);
		} else {
			mAboutRemoteView.setVisibility(View.GONE);

		}
		
		((ListView) mLayout.findViewById(android.R.id.list))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int pos, long id) {
					
						// Clearing isFocused makes a quick second tap do nothing until the flag is
						// reset.
						if (isFocused) {
							isFocused = false;
							mIsClickSelect = true;
							Message msg = mHandler.obtainMessage();
							msg.obj = mBuilder.getData().elementAt(pos);

							switch (printer_location) {
							case 1:
								// While the list holds access points, the click connects to the
								// chosen one and passes 10, the code onActivityResult handles for
								// the access point screen. msg.what stays 0, and mHandler has no
								// case for 0.
								if (isSearchSimpleAp) {
									MyPrinter printer = (MyPrinter) msg.obj;
									WiFiDirectManager.connect(SearchPrinterScr.this,
											printer.getPrinterId(),
											10);
								} else {
									msg.what = SELECT_PRINTER;
								}
								break;
								
							case 3:  
								// IP entries are checked through the service before they are
								// returned.
								msg.what = PROBE_PRINTER;
								break;
								
								
							case 2:	
							default:
								msg.what = SELECT_PRINTER;
								break;
							}
							mHandler.sendMessageDelayed(msg, DELAY);
						}
					}
				});

		((ListView) mLayout.findViewById(android.R.id.list))
		.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					// Only stored lists get the context menu: returning false lets the long press
					// go on to open it, while true on the local list consumes it. The position is
					// kept in mDeletePos for the menu actions.
					public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {
						boolean bFlag = true;
						if (printer_location != 1) {
							mDeletePos = pos;
							registerForContextMenu((ListView) mLayout.findViewById(android.R.id.list));
							bFlag = false;
						}
						return bFlag;
					}
		});

		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				switch (printer_location) {
					
				default:
				
					break;
				case 3:
					{
						// Each stored list holds at most 32 entries; at that size the add button
						// only shows a notice.
						if (mBuilder.getData().size() >= 32) {
							Dialog dialog = new AlertDialog.Builder(mContext).setCancelable(false)
									.setTitle(getString(R.string.epsonconnect_err_regist_remote_printer_max_size_title))
									.setMessage(getString(R.string.epsonconnect_err_regist_remote_printer_max_size))
									.setPositiveButton(getString(R.string.str_yes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create();
							dialog.show();
						} else {
							Message msg = new Message();
							msg.what = EDIT_IPPRINTER;
							msg.obj = null;
							mHandler.sendMessage(msg);
						}
					}
					break;
				case 2:
					{

						if (mBuilder.getData().size() >= 32) {
							Dialog dialog = new AlertDialog.Builder(mContext).setCancelable(false)
									.setTitle(getString(R.string.epsonconnect_err_regist_remote_printer_max_size_title))
									.setMessage(getString(R.string.epsonconnect_err_regist_remote_printer_max_size))
									.setPositiveButton(getString(R.string.str_yes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create();
							dialog.show();
						} else {
							
							// The warning is shown while the preference ENABLE_SHOW_WARNING is
							// true; this class reads it but never writes it. Confirming posts
							// EDIT_PRINTER with no printer, which opens setup for a new entry.
							SharedPreferences mPrefs = getSharedPreferences(
									"PREFS_EPSON_CONNECT", MODE_PRIVATE);
							boolean enableShowWarning = mPrefs
									.getBoolean(
											"ENABLE_SHOW_WARNING", true);
							if (enableShowWarning) {
								Dialog dialog = new AlertDialog.Builder(mContext)
										.setCancelable(false)
										.setMessage(
												getString(R.string.epsonconnect_str_remote_print_warning) + "\n\n" +
												getString(R.string.epsonconnect_str_remote_print_warning2))
										.setPositiveButton(
												getString(R.string.str_yes),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														Message msg = new Message();
														msg.what = EDIT_PRINTER;
														msg.obj = null;
														mHandler.sendMessage(msg);
													}

												})
										.setNegativeButton(getString(R.string.str_no),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												}).create();
								if (dialog != null)
									dialog.show();
							} else {
								Message msg = new Message();
								msg.what = EDIT_PRINTER;
								msg.obj = null;
								mHandler.sendMessage(msg);
							}
							
						}
					
					}
					break;
				}
			}
		});

		mSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Searching is only allowed on the local list.
				if (printer_location == 1) {
					mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER, DELAY);
				}
			}
		});

		mLocalButton.setOnClickListener(new View.OnClickListener() {
			// exit to local printer page
			public void onClick(View v) {
				// Stops the search before switching, rebuilds the views for location 1 and starts
				// a new search.
				if (printer_location != 1) { // Local Page
					mAddButton.setVisibility(View.GONE);
					TextView emptyText = (TextView) mLayout
							.findViewById(R.id.empty);
					emptyText.setVisibility(View.VISIBLE);
					interruptSearch();
					printer_location = 1;
					buildElements();
					mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER, DELAY);
				}
			}
		});
		mRemoteButton.setOnClickListener(new View.OnClickListener() {
			// exit to the printer list page
			public void onClick(View v) {
				// The location is set before interruptSearch and the rebuild. The refresh runs on
				// the old builder before buildElements replaces it, and displaySearchResult makes
				// the search button visible again, so it is hidden once more.
				if (printer_location != 2) { // Remote Page
					printer_location = 2;
					interruptSearch();

					TextView emptyText = (TextView) mLayout
							.findViewById(R.id.empty);
					emptyText.setVisibility(View.GONE);

					mBuilder.refresh();
					buildElements();

					displaySearchResult();

					mSearchButton.setVisibility(View.GONE);

				}
			}
		});
		mIpButton.setOnClickListener(new View.OnClickListener() {
			// exit to ip printer page
			public void onClick(View v) {
				
				// Same steps as the remote tab, for the IP list.
				if (printer_location != 3) { // Ip List Page

				
					printer_location = 3;
					interruptSearch();

					TextView emptyText = (TextView) mLayout
							.findViewById(R.id.empty);
					emptyText.setVisibility(View.GONE);

					mBuilder.refresh();
					buildElements();

					displaySearchResult();

					mSearchButton.setVisibility(View.GONE);
				}
				
				
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Both items act on mDeletePos, saved by the long click.
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.str_edit_bookmark);
		menu.add(0, Menu_Delete, 0, R.string.str_delete);
		menu.add(0, Menu_Edit, 0, R.string.str_edit_bookmark);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The menu info is only checked for null; the entry used is mDeletePos, not this info's
		// position.
		listItemIndex = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (listItemIndex != null) {
			switch (item.getItemId()) {
			case Menu_Edit:
				Message messageedit = new Message();
				// Edit printer by long click
				switch (printer_location) {
				default:
					break;
				case 2:
					messageedit.what = EDIT_PRINTER;
					break;
				case 3:
					messageedit.what = EDIT_IPPRINTER;
					break;
				}
				messageedit.obj = mBuilder.getData().elementAt(mDeletePos);
				mHandler.sendMessage(messageedit);

				break;
			case Menu_Delete:
				// The OK button posts DELETE_PRINTER after DELAY, and the handler deletes the
				// entry at mDeletePos; the cancel button does nothing.
				Dialog ErrorDialog = new AlertDialog.Builder(mContext)
						.setCancelable(false)
						.setTitle(getString(R.string.delete_file))
						.setIcon(getResources().getDrawable(R.drawable.delete_file))
						.setNegativeButton(getString(R.string.str_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Message msg = mHandler.obtainMessage();
										msg.what = DELETE_PRINTER;
										mHandler.sendMessageDelayed(msg, DELAY);
									}
								})
						.setPositiveButton(getString(R.string.str_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) { // Cancel
									}
								}).create();
				if (ErrorDialog != null)
					ErrorDialog.show();
				break;
			}
		}
		return true;
	}

	protected void onDestroy() {
		// The builder is released before the service is unbound; unbindEpsonService may post a
		// delayed cancel.
		mBuilder.destructor();
		super.onDestroy();
		unbindEpsonService();
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Stops any running search before the activity finishes.
		interruptSearch();
		finish();
	}

	protected void onResume() {
		super.onResume();
		EPLog.d(TAG, "onResume()");
		// onPause interrupts the search, so each return to the foreground starts a fresh local
		// search.
		if (printer_location == 1) {
			mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER, DELAY);
			EPLog.d(TAG, "Send CHECK_PRINTER Message.");
		}
	}

	protected void onPause() {
		EPLog.d(TAG, "onPause()");
		super.onPause();
	
		// Dialogs are removed on pause; removeAllDialog also resets isDialogOpen so the next error
		// can show.
		interruptSearch();
		removeAllDialog();
	}

	/**
	 * Created while the activity is being built, so it runs on the main thread; service callbacks
	 * post here instead of touching views.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_PRINTER:
				if (printer_location == 1) {
					search();
				}
				break;
			case CANCEL_FIND_PRINTER:
			
				interruptSearch();
				break;
			case UPDATE_PRINTER:
				Bundle data = msg.getData();
				String printerName = data.getString(PRINTER_NAME);
					// A name of "FINISH", or no name, ends the search and shows the result; any
					// other name is a found printer.
					if (printerName != null && !printerName.contentEquals("FINISH")) {
					
				
					synchronized (mLock) {
						// A printer whose id is already listed is skipped. The first field is the
						// running index, so the third distinct printer is added with "2".
						if (printerList.contains(data.getString(PRINTER_ID))) 
							return false;

						mBuilder.addPrinter(
							new String[] {
							String.valueOf(printerList.size()),
							data.getString(PRINTER_NAME),
							data.getString(PRINTER_IP),
							data.getString(PRINTER_ID),
							data.getString(PRINTER_SERIAL_NO)});
							printerList.add(data.getString(PRINTER_ID));	
							foundPrinter = true;
					}
				} else {
					
					displaySearchResult();
				}
				break;
			case PROBE_PRINTER:
				// With no bound service the probe is dropped, and clicks are allowed again.
				if (mEpsonService == null) {
					isFocused = true;
					break;
				}
				selectedPrinter = (MyPrinter) msg.obj;
				// Clearing probedPrinter means only a reply to this probe can match in
				// onNotifyContinueable.
				probedPrinter = null;
				
				if (progress == null) {
					progress = new WorkingDialog(SearchPrinterScr.this);
				}
				progress.show();
				try {
					// The reply comes back through mCallback: onFindPrinterResult stores
					// probedPrinter, onNotifyContinueable checks it, and onNotifyError shows an
					// error.
					mEpsonService.searchPrinters( selectedPrinter.getPrinterId(), selectedPrinter.getIp(),
							2);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				break;
			case SELECT_PRINTER:
			
				// A selection waits for the search to finish: the search is cancelled and the same
				// message is posted again after 200 ms, repeating until isFinishSearchPrinter is
				// true or no service is bound.
				if (isFinishSearchPrinter || mEpsonService == null) {
					
					MyPrinter printer = (MyPrinter) msg.obj;
					Intent intent = new Intent();
					intent.putExtra(EXTRA_PRINTER, printer);
				
					// If connected to an access point, its SSID goes into the result; otherwise an
					// empty string does.
					if (WiFiDirectManager.isSimpleAP(SearchPrinterScr.this)) {
						intent.putExtra(EXTRA_SIMPLEAP, WiFiDirectManager.getCurSSID(SearchPrinterScr.this));
					} else {
						intent.putExtra(EXTRA_SIMPLEAP, "");
					}
					setResult(Activity.RESULT_OK, intent);

					finish();
				} else {
					EPLog.i(TAG, "cancelSearch for SELECT_PRINTER");
					interruptSearch();
					Message msgNew = mHandler.obtainMessage(msg.what, msg.obj);
					mHandler.sendMessageDelayed(msgNew, 200);
				}
				break;
				
			case INFORM_DIALOG:
				// isDialogOpen keeps a second error dialog from opening; OK or removeAllDialog
				// resets it.
				if (!isDialogOpen) {
					isDialogOpen = true;
					EPLog.i(TAG, "mHandler curError = " + curError);
					showDialog(DIALOG_INFORM);
				}
				break;
			case DELETE_PRINTER:
				// The stored entry is read at mDeletePos and deleted before it is removed from the
				// list data, since removal shifts positions. Remote entries are deleted by email
				// address, IP entries by printer id.
				if (mDeletePos >= 0) {
					switch (printer_location) {
					case 2:
						EPPrinterManager printerManager = new EPPrinterManager(mContext);
						if (printerManager != null) {
							printerManager.deleteRemotePrinterInfo(((MyPrinter) mBuilder.getData().elementAt(mDeletePos)).getEmailAddress());
							BaseAdapter adapter = mBuilder.getAdapter();
							Vector<Object> listData = mBuilder.getData();
							listData.remove(mDeletePos);
							adapter.notifyDataSetChanged();
						}
						break;
					case 3:
						EPPrinterManager ipmgr = new EPPrinterManager(mContext);
						if (ipmgr != null) {
							ipmgr.deleteIpPrinterInfo(((MyPrinter) mBuilder.getData().elementAt(mDeletePos)).getPrinterId());
							BaseAdapter adapter = mBuilder.getAdapter();
							Vector<Object> listData = mBuilder.getData();
							listData.remove(mDeletePos);
							adapter.notifyDataSetChanged();
						}

					default:
						break;
					}
					// displaySearchResult shows the search button again, so stored lists hide it
					// once more.
					displaySearchResult();
					if (printer_location != 1) {
						mSearchButton.setVisibility(View.GONE);
					}
					mDeletePos = -1;
				}
				break;
			case EDIT_PRINTER:
				// A null obj means a new remote printer, passed on as an empty email address.
				interruptSearch();
				MyPrinter printer = null;
				if (msg.obj != null) {
					printer = (MyPrinter) msg.obj;
				}
				Intent intent = new Intent(SearchPrinterScr.this, ActivityPrinterSetting.class);
				Bundle dataSelect = new Bundle();
				if (printer != null && printer.getEmailAddress() != null) {
					dataSelect.putString("PRINTER_EMAIL_ADDRESS", printer.getEmailAddress());
				} else {
					dataSelect.putString("PRINTER_EMAIL_ADDRESS", "");
				}
				mDeletePos = -1;
				intent.putExtras(dataSelect);
				startActivityForResult(intent, EDIT_PRINTER);
				break;

			case EDIT_IPPRINTER:
				interruptSearch();
				printer = null;
				if (msg.obj != null) {
					printer = (MyPrinter) msg.obj;
				}
				intent = new Intent(SearchPrinterScr.this, ActivityIpPrinterSetting.class);
				dataSelect = new Bundle();

				// An existing IP entry is passed as PRINTER_KEY with its printer id; a new one
				// gets an empty PRINTER_IP extra instead.
				if (printer != null && printer.getIp() != null) {
					dataSelect.putString("PRINTER_KEY", printer.getPrinterId());
				} else {
					dataSelect.putString("PRINTER_IP", "");
				}
				
				mDeletePos = -1;
				intent.putExtras(dataSelect);
				startActivityForResult(intent, EDIT_IPPRINTER);
				break;

			case FOUND_SIMPLEAP:
				
				Bundle apdata = msg.getData();
				// An empty bundle ends the access point search: results are shown and, if the list
				// is empty, the no Wi-Fi dialog opens. Otherwise each bundle adds one access
				// point, named by its SSID when it has no name, with the SSID as both address and
				// id.
				if (apdata == null || apdata.isEmpty()) {
					
					displaySearchResult();
					if (mBuilder.getData().size() == 0) {
						showDialog(DIALOG_NO_WIFI);
					}
				} else {
					String ssid = apdata.getString("ssid");
					String name = apdata.getString("name");

					if (name == null) {
						name = ssid;
					}
					mBuilder.addPrinter(new String[] {String.valueOf(mBuilder.getData().size()), name, ssid, ssid, ""});
				}
				break;
			
			case CONNECT_SIMPLEAP:
							
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent;
		MyPrinter printer;

		// Any result first stops the search; onResume starts a new local search if the activity
		// stays open.
		interruptSearch();

		switch (requestCode) {
		// back from search AP
		case 10:
			if (resultCode == RESULT_OK) {
				printer = new MyPrinter(data.getStringExtra(PRINTER_NAME),
						data.getStringExtra(PRINTER_IP),
						data.getStringExtra(PRINTER_ID),
						data.getStringExtra(PRINTER_SERIAL_NO));
				intent = new Intent();
				intent.putExtra(EXTRA_PRINTER, printer);
				intent.putExtra(EXTRA_SIMPLEAP, WiFiDirectManager.getCurSSID(this));
				// When the easysetup flag is set, the event is counted with PrintLogger.
				if (data.getBooleanExtra("easysetup", false)) {
					PrintLogger.countUp(this, 196616);
				}
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		case EDIT_PRINTER:
		{
			if (resultCode == RESULT_OK) {
				// The remote setup screen returns a ready MyPrinter, which is passed on as it is.
				MyPrinter currentPrinter = data.getParcelableExtra("my_printer");
				Intent i = new Intent();
				i.putExtra(EXTRA_PRINTER, currentPrinter);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
			break;
		}
		case EDIT_IPPRINTER:
			if (resultCode == RESULT_OK) {
				// The IP setup screen returns separate fields, built here into a MyPrinter with an
				// empty fifth field and 3 as the last argument.
				MyPrinter currentPrinter = new MyPrinter(
					data.getStringExtra("PRINTER_NAME"),
					data.getStringExtra("PRINTER_IP"),
					data.getStringExtra("PRINTER_ID"),
					data.getStringExtra("PRINTER_SERIAL_NO"),
					"",
					3);

				Intent i = new Intent();
				i.putExtra(EXTRA_PRINTER, currentPrinter);
				setResult(Activity.RESULT_OK, i);
				finish();
				
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Starts a fresh local search: clears earlier results under mLock and shows the busy state,
	 * then searches either known access points or through the service.
	 */
	private void search() {
		interruptSearch();
		
		synchronized (mLock) {
			printerList.clear();
			mBuilder.refresh();
		}
	
		mIsClickSelect = false;
		isFinishSearchPrinter = false;
		searchButtonSetEnabled(false);
		
		mProgressBar.setVisibility(View.VISIBLE);
		
		((TextView) mLayout.findViewById(R.id.empty))
				.setText(getString(R.string.searching_text)); 
		isFocused = true;

		// When local printers are unreachable, known access points are searched if Wi-Fi is on,
		// with results arriving as FOUND_SIMPLEAP. If Wi-Fi is off, enabling it is requested once
		// and the search stops here.
		if (!WiFiDirectManager.canConnectLocalPrinter(this)) {
			if (WiFiDirectManager.isWifiEnabled(this)) {
			
				searchSimpleAp = WiFiDirectManager.searchKnownSimpleAP(this,
						mHandler, FOUND_SIMPLEAP,	30);
				
				// With a null handle, the code goes on to the normal service search.
				if (searchSimpleAp != null) {
					isSearchSimpleAp = true;
					return;
				}
			
			} else {
				if (!bCheckWiFiStatus) {
					bCheckWiFiStatus = true;
				
					WiFiDirectManager.enableWiFi(this, -1);
					return;
				}
			}
		}

		isSearchSimpleAp = false;
		// If the service is not bound yet, the search retries after DELAY until it is.
		if (mEpsonService != null) {
			try {
				synchronized (mLock) {
					isFinishSearchPrinter = false;
				}
			
				mEpsonService.searchPrinters(null, null, 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}  else {
			mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER, DELAY);
		 }

	}

	/**
	 * Drops pending search and result messages, stops whichever search is running, closes the
	 * probe dialog and lets clicks through again. Only the access point branch marks the search
	 * finished here; otherwise isFinishSearchPrinter stays false until displaySearchResult runs.
	 */
	private void interruptSearch() {
		EPLog.d(TAG, "interruptSearch()");
		mHandler.removeMessages(SEARCH_PRINTER);
		mHandler.removeMessages(UPDATE_PRINTER);
		mHandler.removeMessages(FOUND_SIMPLEAP);

		if (isSearchSimpleAp) {
			WiFiDirectManager.interruputSearch(searchSimpleAp);
			isFinishSearchPrinter = true;
		} else {
			if(mEpsonService != null) {
			
				try {
					mEpsonService.cancelSearchPrinter();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(progress != null && progress.isShowing()){
			progress.dismiss();
		}
			
		isFocused = true;
	}
	
	public void displaySearchResult() {
		// After a click has selected an entry, the status text is left alone. With 3 entries, the
		// count string is formatted with 3.
		if (!mIsClickSelect) {
			if (mBuilder.getData().size() > 0) {
				String numberOfPrinter = String.format(getString(
						R.string.numberOfPrintersAvailable), mBuilder.getData().size());
				((TextView) mLayout.findViewById(R.id.empty))
						.setText(numberOfPrinter);
			} else {
				((TextView) mLayout.findViewById(R.id.empty))
						.setText(getString(R.string.EPS_PRNERR_COMM_TITLE1));
			}
		}
		mBuilder.getAdapter().notifyDataSetChanged();

		mProgressBar.setVisibility(View.GONE);

		// Leaves the busy state and marks the search finished, which lets a waiting SELECT_PRINTER
		// go through.
		searchButtonSetEnabled(true);
		isFinishSearchPrinter = true;

	}
	private boolean isDialogOpen = false;
	int curError;

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder b;

		switch (id) {
		case DIALOG_INFORM:
			EPLog.i(TAG, "DIALOG_INFORM curError = " + curError);
			Integer[] error;
			// Codes -1100 and -11001 are chosen again from the stored RE_SEARCH preference: true
			// gives -11001, false gives -1100. For example, -1100 with the preference set becomes
			// -11001.
			if (curError == -1100
					|| curError == -11001) {
				boolean inMem = Utils.getPrefBoolean(getApplicationContext(),
						"PrintSetting", "RE_SEARCH");
				if (inMem) {
					curError = -11001;
				} else {
					curError = -1100;
				}
			}

			// Unknown codes fall back to a not implemented message; index 0 is the body and index
			// 1 the title.
			error = MediaInfo.ErrorTable.getStringId(curError);
			if (error == null) {
				error = new Integer[] { R.string.NOT_IMPLEMENT,
						R.string.NOT_IMPLEMENT_TITLE };
			}
			String strSSID = "";
			String ssid = Utils.getSSID(this);
			// For those two codes on Wi-Fi, the network SSID is added to the title.
			if (Utils.isConnectedWifi(this) && (curError == -1100 || curError == -11001)
					&& ssid != null) {
				strSSID = "\nSSID: " + ssid;
			}

			TextView title = new TextView(this);
			title.setText(getString(error[1]) + strSSID);			
			title.setGravity(Gravity.CENTER);			
			title.setTextColor(Color.WHITE);
	
			TextView tvView = new TextView(this);
			tvView.setText(getString(error[0]));			
			tvView.setGravity(Gravity.CENTER);	
			tvView.setTextColor(Color.WHITE);
			b = new AlertDialog.Builder(this).setIcon(3).setCustomTitle(title) 
					.setCancelable(false)
					.setView(tvView)
					.setNegativeButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The dialog is removed rather than dismissed, so the next showDialog
							// builds it again with the current curError.
							removeDialog(DIALOG_INFORM);
							isDialogOpen = false;
						}
					});
			dialog = b.create();
			break;
		case DIALOG_NO_WIFI:
			dialog = Utils.makeMessageBox(this,
					getString(R.string.EPS_ERR_PRINTER_NOT_FOUND_TITLE),
					getString(R.string.EPS_PRNERR_COMM1_NOWIFI),
					getString(R.string.str_ok));
			break;
		}

		return dialog;
	}

	/**
	 * Each removal is guarded on its own, so a failure for one id does not skip the other.
	 */
	void removeAllDialog() {
		try {
			removeDialog(DIALOG_INFORM);
		} catch (IllegalArgumentException e) {
		}
		isDialogOpen = false;
		try {
			removeDialog(DIALOG_NO_WIFI);
		} catch (IllegalArgumentException e) {
		}
	}

	public void searchButtonSetEnabled(boolean enabled) {
		// Always makes the button visible, so callers on stored lists hide it again afterwards;
		// grey text marks it disabled.
		mSearchButton.setVisibility(View.VISIBLE);
		if (enabled) {
			mSearchButton.setEnabled(true);
			mSearchButton.setTextColor(Color.WHITE);
		} else {
			mSearchButton.setEnabled(false);
			mSearchButton.setTextColor(Color.GRAY);
		}
	}
	/**
	 * Null until onServiceConnected runs and after a disconnect; the rest of the class checks it
	 * before use.
	 */
	private IEpsonService mEpsonService = null;
	private ServiceConnection mEpsonConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
           	mEpsonService = IEpsonService.Stub.asInterface(service);

           	if (mEpsonService != null) {
           		try {
        			// Registering mCallback routes search results and errors back to this
        			// activity.
        			mEpsonService.registerCallback(mCallback);
        		} catch (RemoteException e) {
        			e.printStackTrace();
        		}
        	}
		}

		// Unregisters and clears the reference, so later calls take their no-service paths.
		public void onServiceDisconnected(ComponentName arg0) {
			try {
				mEpsonService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mEpsonService = null;
        }
	};

	/**
	 * Calls arrive from the service and may run off the main thread, so view work is handed to
	 * mHandler; some methods also set fields directly.
	 */
	private IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {
		@Override
		public void onFindPrinterResult(String printerName, String printerIp,
				String printerId, String printerSerialNo, String option)
				throws RemoteException {
			// Local results are forwarded as UPDATE_PRINTER bundles; during an IP probe, the reply
			// is only stored for onNotifyContinueable.
			switch (printer_location) {
			case 1:
				Message msg = Message.obtain();
				msg.what = UPDATE_PRINTER;
				Bundle data = new Bundle();
				data.putString(PRINTER_NAME, printerName);
				data.putString(PRINTER_IP, printerIp);
				data.putString(PRINTER_ID, printerId);
				data.putString(PRINTER_SERIAL_NO, printerSerialNo);
				msg.setData(data);
			
				mHandler.sendMessage(msg);
				break;
			case 3: 
				probedPrinter = new MyPrinter(
						printerName,
						printerIp,
						printerId,
						printerSerialNo);
				break;
			
			default:
				break;
			}
		}

		@Override
		public void onGetStatusState() throws RemoteException {

		}

		@Override
		public void onGetInkState() throws RemoteException {

		}

		@Override
		public void onNotifyEndJob(int jobId) throws RemoteException {

		}

		@Override
		public void onNotifyError(int jobId, int errorCode, boolean continuable) throws RemoteException {
			synchronized (mLock) {
				// Search errors are remapped by the RE_SEARCH preference: -1300 or -1351 becomes
				// -1100 when it is false, and -1300, -1351 or -1100 becomes -11001 when it is
				// true. Other codes pass through unchanged; for example, -1351 with the preference
				// false shows as -1100.
				foundPrinter = Utils.getPrefBoolean(getApplicationContext(), "PrintSetting", "RE_SEARCH");

				if ((errorCode == -1300 || errorCode == -1351) && !foundPrinter) { 
					errorCode = -1100;
				} else if (errorCode == -1300 || errorCode == -1351
						|| errorCode == -1100) {
				
					if (foundPrinter) {
						errorCode = -11001;
						
					}
				}
			}
			// curError is set before the message is posted, so the dialog reads the new code.
			curError = errorCode;
			mHandler.sendEmptyMessage(INFORM_DIALOG);

			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			
			isFocused = true;
		
		}

		@Override
		public void onNotifyProgress(int type, int percent) throws RemoteException {
		}

		@Override
		public void onNotifyContinueable(int jobId) throws RemoteException {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
						
			// A probe is confirmed only on the IP list: a matching printer id selects the entry,
			// and a different id shows error -500001.
			if (selectedPrinter != null && probedPrinter != null) {
				if ( printer_location == 3 ) {
					if (probedPrinter.getPrinterId().equals(selectedPrinter.getPrinterId())) {
		
						Message mesg = mHandler.obtainMessage();
						mesg.what = SELECT_PRINTER;
						mesg.obj = selectedPrinter;
						mHandler.sendMessage(mesg);
					} else { 
						curError = -500001;
						mHandler.sendEmptyMessage(INFORM_DIALOG);
					}					
				}
			}
		}

		public void onNotifyPage(int jobId) throws RemoteException {
			
		}
	};
	void unbindEpsonService() {
		
		if (mEpsonService != null) {
			// If a search is still running, a cancel is posted for 200 ms later, before the
			// callback is unregistered and the service unbound.
			if (!isFinishSearchPrinter) {
				mHandler.sendEmptyMessageDelayed(CANCEL_FIND_PRINTER, 200);
			}
			
			try {
				mEpsonService.unregisterCallback(mCallback);
				unbindService(mEpsonConnection);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	
	}
}
