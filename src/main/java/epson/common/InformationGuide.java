/*
 * Reads a JSON list of guide pages from the app assets and keeps the entries for the current
 * language as file URLs into the asset Guide folder. It also records the list's version in a
 * static field.
 */
package epson.common;

import android.app.Application;
import android.content.Context;

import epson.print.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationGuide extends Application {

	public static int GUIDE_VER = 0;

	private static Context mContext = null;
	private String mJsonpath = "Guide/list.json";
	private ArrayList<String> mhtml = new ArrayList<String>();

	public InformationGuide(Context context){

		// The context is held in a static field, so the latest instance's context is used by every
		// instance.
		mContext = context;
		readGuideHtml();
	}

	public void readGuideHtml(){

		// The list is replaced, not appended to. On a JSON error it stays empty or partly filled.
		mhtml = new ArrayList<String>();

		try {

			JSONObject obj = new JSONObject(loadJSONFromAsset());

			// GUIDE_VER is static, so the most recent successful read sets it for all callers.
			GUIDE_VER = obj.getJSONObject("Guide").getInt("Version");

			JSONArray jarry =obj.getJSONObject("Guide").getJSONObject("Lang").getJSONArray(getGuideLaunguage());

			for (int i = 0; i < jarry.length(); i++) {
					mhtml.add("file:///android_asset/Guide/" + jarry.getString(i));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}


	}


	/**
	 * The whole asset is read into a buffer sized by available() and decoded as UTF-8. Returns
	 * null on an I/O error.
	 */
	public String loadJSONFromAsset() {
		String json = null;
		try {
			InputStream is = mContext.getAssets().open(mJsonpath);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}


	public String getGuideLaunguage(){
		// The language key comes from a string resource, so it follows the locale-specific
		// resource set the app loads.
		String str = mContext.getString(R.string.guide_language);
		return str;
	}

	public ArrayList<String> getHtmlPath(){
		return mhtml;
	}

}
