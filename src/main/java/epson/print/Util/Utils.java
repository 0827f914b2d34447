/*
 * Helpers the app shares through one lazily created instance or through statics: saving a bitmap
 * as a numbered JPEG, downloading a URL to a file, checking network reach and free storage,
 * zero-padding numbers, tinting a pressed button image, stamping the time, asking for location and
 * nearby-device permissions, and making, emptying or removing temp folders. The instance methods
 * read no fields, so their calls need no order.
 */
package epson.print.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.view.MotionEvent;
import android.view.View;

import com.epson.mobilephone.common.ble.BleWork;
import com.epson.mobilephone.common.wifidirect.ActivityRequestLocationPermission;
import com.epson.mobilephone.common.wifidirect.WiFiNetworkManager;
import com.epson.mobilephone.common.wifidirect.WifiP2pUtils;
import com.epson.mobilephone.common.wifidirect.permission.NearbyPermissionManagerActivity;

import epson.print.CommonDefine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utils implements CommonDefine {

	public static Utils mUtils;
	
	/**
	 * Creates the instance on the first call and returns that same one on every later call.
	 */
	public static Utils getInstance() {
		
		if(mUtils == null) {
			mUtils = new Utils();
		}
		
		return mUtils; 
	}

	/**
	 * Returns 1 when a JPEG was written, 0 when the chosen name already exists, and -1 when
	 * anything throws, including when the folder can't be listed.
	 */
	public int saveToSD(Bitmap b, String dirName) {
		int result = 0;

		File file = new File(dirName);

		if (!file.exists()) {
			file.mkdirs();
		}

		FileOutputStream fileOutputStream = null;

		try {
			// The name comes from how many entries the folder already has, so three entries give
			// image_3.jpeg; if that name is taken, nothing is written.
			int n = file.list().length;

			String imageFile = "image_" + n + ".jpeg";

			final File myFile = new File(dirName, imageFile);
			if (myFile.exists()) {
				result = 0;
			} else {
				fileOutputStream = new FileOutputStream(myFile);

				// Quality 100 is the top JPEG setting, and the finally block closes the stream
				// whatever the outcome.
				b.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

				fileOutputStream.flush();

				result = 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return result;

	}

	/**
	 * Streams the URL body into destFolder/fileName, creating the folder first. It returns true
	 * only when the read loop ends without an IOException, and false for a connection that isn't
	 * HTTP or for an IOException raised outside the loop.
	 */
	public boolean downloadFile(String downloadURL, String destFolder, String fileName, Context context) {

		EPLog.i("Start Downloading ...", "..................");
		FileOutputStream output = null;
		InputStream input = null;
		File destFile;
		boolean isDone = false;

		File file = new File(destFolder);
		if (!file.exists()) {
			file.mkdirs();
		}
		try {
			destFile = new File(destFolder, fileName);
			URL u = new URL(downloadURL);

			HttpURLConnection c;

			try {
				c = (HttpURLConnection) u.openConnection();
			} catch (ClassCastException e) {
				EPLog.e("Error ClassCastException", e.toString());
				e.printStackTrace();
				return false;
			}
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();
			EPLog.i("Start getInputStream ", "............");

			// The body is read through u.openStream(), apart from the connection c set up above.
			input = new BufferedInputStream(u.openStream());

			EPLog.i("End getInputStream ", "............");
			byte[] buffer = new byte[4096];

			int lenghtOfFile = 0;
			output = new FileOutputStream(destFile);

			try {
				while (true) {
					lenghtOfFile = input.read(buffer);
					EPLog.i(" | Data download .... ", "" + lenghtOfFile);
					// A read returns -1 at the end of the stream, and any value of 0 or below ends
					// the loop.
					if (lenghtOfFile <= 0) {
						break;
					}

					output.write(buffer, 0, lenghtOfFile);
				}

				isDone = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (output != null)
					output.close();

				if (input != null)
					input.close();
			}

		} catch (IOException ex) {
			EPLog.e("Error reading file", ex.toString());
			// Closes both streams and ignores any IOException, since the failure may have come
			// before the inner finally ran.
			null2Didonenull(output, input);

			return false;
		}

		null2Didonenull(output, input);

		return isDone;
	}

	/**
	 * Closes each non-null stream and ignores an IOException from either, so a failing close of
	 * output still lets input be closed.
	 */
	void null2Didonenull(FileOutputStream output, InputStream input) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean isNetworkAvailable(Context context) {

		{
			ConnectivityManager connMManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMManager == null) {
				EPLog.w("INTERNET", "couldn't get connectivity manager");
			} else {
				// From Android Q on, a network counts only if it has cellular or Wi-Fi transport
				// and the internet capability. Earlier versions accept any network reported as
				// CONNECTED.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					Network[] networks = connMManager.getAllNetworks();
					if(networks.length > 0) {
						for(int i = 0; i < networks.length; i++) {
							NetworkCapabilities cap = connMManager.getNetworkCapabilities(networks[i]);
							if(cap != null &&	(cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)){
								return true;
							}
						}
					}
					else {
						//networksを特定出来ない場合NetworkInfoを使わずWifi P2P接続状態のみ判定を行う
						if (WifiP2pUtils.getInstance(context).isConnectedWiFiP2P()) {
							return true;
						}
					}
					return	false;
				}
				else {
					NetworkInfo[] networkInfo = connMManager.getAllNetworkInfo();
					if (networkInfo != null) {
						for (int i = 0; i < networkInfo.length; i++) {
							if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}
	
	/** 
	 * 	3桁未満の数値を0埋めして3桁にする
	 */
	public String editNumber(int number) {
		// Pads to three digits: 7 gives "007", 42 gives "042", and 100 or more is left as it is,
		// so 1234 stays "1234".
		String ret = "";
		if (10 <= number && 100  > number) {
			ret = "0"+number;
			
		} else if (100 <= number) {
			ret = String.valueOf(number);
			
		} else {
			ret = "00"+number;
		}
		
		return ret;
	}
	
	
	/**
	 * Loads the drawable by resource id on each call. It darkens the drawable with a gray multiply
	 * filter on press and uses white, which leaves colors as they are, on release, then sizes it
	 * to its minimum dimensions.
	 */
	public Drawable onItemTouch(Context context,View v,MotionEvent event,int id) {
		Drawable button = context.getResources().getDrawable(id);

		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			button.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		} else 
		if(event.getAction() == MotionEvent.ACTION_UP) {
			button.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		}
		button.setBounds(0, 0, button.getMinimumWidth(), button.getMinimumHeight());
		
		
		return button;
		
	}
	
	/**
	 * Returns true only when the free bytes under DEFAULT_DIR exceed limitSize; with 1000 free
	 * blocks of 4096 bytes that is 4,096,000, so a limit of exactly 4,096,000 returns false.
	 */
	public boolean checkFreeSdcard(double limitSize) {
		boolean ret = false;

		StatFs statFs = new StatFs(DEFAULT_DIR);
		
		double sdAvailSize = (double)statFs.getAvailableBlocksLong()  * (double)statFs.getBlockSizeLong();

		if (sdAvailSize <= limitSize) {
			ret = true;
		}

		return !ret;
	}
	
	/**
	 * 	今日の日付と時刻を取得する
	 * @return 2999 03 29-123456
	 */
	public static String getDateAndTime() {
		
		Calendar c = Calendar.getInstance();
		// Formats the current local time as eight date digits, a hyphen, then six time digits.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss",Locale.getDefault());
		return sdf.format(c.getTime());

	}
	
	/**
	 * Does nothing when isHide is true, and otherwise acts only if Wi-Fi info access or P2P
	 * processing isn't allowed yet. It asks for location with request code 14 when
	 * BleWork.isStartBleProcess reports true, and otherwise forces that request only while Wi-Fi
	 * isn't validated.
	 */
	public static void requestLocationPermission(Activity activity, boolean isHide) {
		if (isHide) {
			return;
		}

		if (!ActivityRequestLocationPermission.canAccessWiFiInfo(activity, 20) ||
				!NearbyPermissionManagerActivity.canProcessP2P(activity)) {
			if (BleWork.isStartBleProcess(activity, false)) {
				ActivityRequestLocationPermission.requestLocationPermission(activity, 14);
				return;
			}

			WiFiNetworkManager w = WiFiNetworkManager.getInsetance(activity);
			if (!w.isWiFiValidated()) {
				ActivityRequestLocationPermission.requestLocationPermissionForce(activity, 14);
			}
		}
	}

	public static void requestNearbyPermission(Activity activity, boolean isHide) {
		// API 33(Android 13)以上の場合は申請が必要
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isHide) {
			// The forced request uses request code 16 and is also skipped when isHide is true.
			NearbyPermissionManagerActivity.requestPermissionForce(activity, NearbyPermissionManagerActivity.PermissionRequest.NEARBY_WIFI_DEVICES, 16);
		}
	}

	/** Makes the folder (and its parents) when it is missing. */
	public void createTempFolder(String folder) {
		new File(folder).mkdirs();
	}

	/** Deletes the files in the folder and in its sub-folders, keeping the folders. */
	public void clearTempFoler(String folder) {
		File[] children = new File(folder).listFiles();
		// listFiles returns null for a missing path or a plain file, which leaves nothing to
		// clear.
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					clearTempFoler(child.getPath());
				} else {
					child.delete();
				}
			}
		}
	}

	/** Deletes the folder with everything in it. */
	public void deleteTempFoler(String folder) {
		File file = new File(folder);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first because File.delete removes only an empty folder; a plain file
				// has no children and is deleted straight away.
				deleteTempFoler(child.getPath());
			}
		}
		file.delete();
	}
}
