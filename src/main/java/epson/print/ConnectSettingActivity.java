/*
 * Runs a settings screen whose two toggles mirror two boolean keys in a private preferences file:
 * the keys are read once in onCreate and rewritten with commit on every toggle click. Switching
 * the preview toggle on also opens a yes/no dialog, and answering No turns the toggle and the
 * stored key back off. Four other rows either open a web page in a browser or start another screen
 * by a custom intent action, passing an empty printer name.
 */
package epson.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import epson.maintain.MaintainPrinter;
import epson.print.Util.EPLog;

import java.util.Locale;

public class ConnectSettingActivity extends Activity{
	
	ToggleButton btnTogglePreview;
	ToggleButton btnToggleAlert;
	SharedPreferences mPrefs;
	final String messageScreenShownPref = "messageScreenShown";
	/**
	 * Static, so the flag is shared by every instance of this activity.
	 */
	private static boolean isMessageScreenShowing = false;
	
	/**
	 * Both printer-related screens are started with this same request code.
	 */
	private static final int REQUEST_CODE_PRINTER = 0;
    static public MaintainPrinter mPrinter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both Locale constants report the language "ja", so a Japanese default locale selects the
		// Japanese layout.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPAN.getLanguage()) || Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage())) {
			setContentView(R.layout.epsonconnect_setting_layout_ja);
		} else {
			setContentView(R.layout.epsonconnect_setting_layout);
		}

		btnTogglePreview = (ToggleButton) findViewById(R.id.togglePreview);
		btnToggleAlert = (ToggleButton) findViewById(R.id.toggleAlert);
		
		// Mode 0 is MODE_PRIVATE. If a key is absent, preview reads as off and warning reads as
		// on.
		SharedPreferences settings = getSharedPreferences("PREFS_EPSON_CONNECT", 0);
		boolean enableShowPreview = settings.getBoolean("ENABLE_SHOW_PREVIEW", false);
		boolean enableShowWarning = settings.getBoolean("ENABLE_SHOW_WARNING", true);
		
		// Setting the checked state in code does not fire the click listeners below, so this does
		// not write back to the preferences.
		if(enableShowPreview){
			btnTogglePreview.setChecked(true);
		} else {
			btnTogglePreview.setChecked(false);
		}
		if(enableShowWarning){
			btnToggleAlert.setChecked(true);
		} else {
			btnToggleAlert.setChecked(false);
		}
		btnTogglePreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A ToggleButton flips its state before calling the click listener, so isChecked()
				// already gives the new value.
				if(ConnectSettingActivity.this.btnTogglePreview.isChecked()){
					// The dialog only asks for confirmation; the key is written true straight
					// away, and only the dialog's No button later resets it.
					if(!isMessageScreenShowing){
						showMessageDialog();
					}

					SharedPreferences settings = getSharedPreferences("PREFS_EPSON_CONNECT", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("ENABLE_SHOW_PREVIEW", true);
					// commit writes synchronously, and its boolean result is ignored.
					editor.commit();
				} else {
					SharedPreferences settings = getSharedPreferences("PREFS_EPSON_CONNECT", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("ENABLE_SHOW_PREVIEW", false);
					editor.commit();
				}
			}
		});
		
		btnToggleAlert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(ConnectSettingActivity.this.btnToggleAlert.isChecked()){
					SharedPreferences settings = getSharedPreferences("PREFS_EPSON_CONNECT", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("ENABLE_SHOW_WARNING", true);
					editor.commit();					
				} else {
					SharedPreferences settings = getSharedPreferences("PREFS_EPSON_CONNECT", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("ENABLE_SHOW_WARNING", false);
					editor.commit();
				}
			}
		});

		findViewById(R.id.rlConnectInfo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_VIEW with a web URI opens whatever browser handles it; if none exists,
				// startActivity throws ActivityNotFoundException.
				Uri uri = Uri.parse("https://www.remoteprint.example/iguide/");
				Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(myIntent);
			}
		});

		findViewById(R.id.rlUserPage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.remoteprint.example/user/");
				Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(myIntent);
			}
		});

		findViewById(R.id.rlPrinterSettings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The action string must match an intent filter declared by some activity, or
				// startActivityForResult throws.
				Intent intent = new Intent("com.epson.launch_printerfinder_scr");
				// Start after Send a parameter
				Bundle bdl = new Bundle();
				bdl.putString("PRINTER_NAME", "");
				intent.putExtras(bdl);
				startActivityForResult(intent, REQUEST_CODE_PRINTER);
			}
		});

		findViewById(R.id.rlManageRemotePrinters).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("com.epson.launch_manageremoteprinters_scr");
				// Start after Send a parameter
				Bundle bdl = new Bundle();
				bdl.putString("PRINTER_NAME", "");
				intent.putExtras(bdl);
				startActivityForResult(intent, REQUEST_CODE_PRINTER);
			}
		});
	}
	
	/**
	 * Sets the flag, builds the dialog and shows it. The flag is reset right after show() returns.
	 */
	public void showMessageDialog(){
		isMessageScreenShowing = true;	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		// The two warning strings are joined with a blank line between them.
		builder.setMessage(getString(R.string.epsonconnect_str_preview_warning) + "\n\n" + getString(R.string.epsonconnect_str_preview_warning2));
				 
		DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The preference is already true from the toggle's click handler, so Yes only
				// keeps the toggle checked.
				ConnectSettingActivity.this.btnTogglePreview.setChecked(true);
			}
		};
		 
		DialogInterface.OnClickListener cancellistener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No undoes both the toggle and the stored value.
				ConnectSettingActivity.this.btnTogglePreview.setChecked(false);
				SharedPreferences settings = getSharedPreferences("PREFS_EPSON_CONNECT", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("ENABLE_SHOW_PREVIEW", false);
				editor.commit();
			}
		};
		
		builder.setPositiveButton(R.string.str_yes, oklistener);
		builder.setNegativeButton(R.string.str_no, cancellistener);
		
		builder.show();
		isMessageScreenShowing = false;
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Logs at error level on every resume.
		EPLog.e("PrintApp","ConnectSettingActivity.java call onResume()");
	}
}
