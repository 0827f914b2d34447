/*
 * Fetches ink replenishment settings for one printer from a server URL and parses the JSON reply
 * into an InkRsInfo. getInkDsInfo builds the request URL from the given base path plus "sncheck"
 * and the Base64 serial, reads the reply as a string and hands it to convertString. Keys missing
 * from the reply keep the defaults set by the InkRsInfo constructor, and a reply that cannot be
 * parsed becomes null.
 */
package epson.print.inkrpln;

import android.net.Uri;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class InkRplnInfoClient {

	public static final
	int BUTTON_TYPE_INITIAL_VALUE_BUY_INK_ONLY             = 0;
	public static final
	int BUTTON_TYPE_READY_INK_ONLY                         = 1;
	public static final
	int BUTTON_TYPE_BUY_INK_AND_READY_INK                  = 2;
	public static final
	int BUTTON_TYPE_NOT_SUPPORT_BUY_INK_AND_READY_INK      = 3;

	private static final
	String INFO_PATH = "sncheck";

	private static final
	String KEY_LANDING_URL = "urlLandingPage";

	private static final
	String KEY_BUTTON_TYPE = "showButton";
	private static final
	String VALUE_BUTTON_TYPE_READY_INK_ONLY = "ReadyInk";
	private static final
	String VALUE_BUTTON_TYPE_BUY_INK_AND_READY_INK = "BuyInk_ReadyInk";

	private static final
	String KEY_SHOW_INVITATION = "showInvitation";
	private static final
	String KEY_APPEND_SERIAL = "appendSerial";

	public static class InkRsInfo {
		// This may be a very long URL.
		public String landingUrl;
		// One of BUTTON_TYPE_*.
		public int buttonType;
		public boolean showInvitation;
		public boolean appendSerial;

		/**
		 * appendSerial is not set here and keeps Java's default of false, so the serial is not
		 * appended unless the reply asks for it.
		 */
		public InkRsInfo() {
			super();
			landingUrl = null;
			buttonType = BUTTON_TYPE_INITIAL_VALUE_BUY_INK_ONLY;
			showInvitation = false;
		}
		/**
		 * A null source leaves this object unchanged.
		 */
		public void copy(InkRsInfo src) {
			if (src == null) {
				return;
			}
			landingUrl = src.landingUrl;
			buttonType = src.buttonType;
			showInvitation = src.showInvitation;
			appendSerial = src.appendSerial;
		}
		public boolean needToDisplayInvitationDialog() {
			// True only when an invitation is requested and there is a landing page to open.
			return showInvitation && landingUrl != null;
		}

		/**
		 * Outside the supported area, a stored 1 (READY_INK_ONLY) is reported as 3 (NOT_SUPPORT)
		 * and 2 (BUY_INK_AND_READY_INK) as 0 (BUY_INK_ONLY); 0 and 3 pass through unchanged, and
		 * the stored field is never modified.
		 */
		public int getButtonType() {
			if (InkReplenishSystem.isInSupportedArea()) {
				return buttonType;
			} else {
				// Outside the supported area, Ready Ink buttons are not offered.
				switch (buttonType){
					case BUTTON_TYPE_READY_INK_ONLY:
						return BUTTON_TYPE_NOT_SUPPORT_BUY_INK_AND_READY_INK;
					case BUTTON_TYPE_BUY_INK_AND_READY_INK:
						return BUTTON_TYPE_INITIAL_VALUE_BUY_INK_ONLY;
					default:
						break;
				}
				return buttonType;
			}
		}
	}


	/**
	 * Construct uri and request ink replenishment information from the server.
	 * @param serialNo printer's serial number
	 * @param initialUrl Epson server URI
	 * @return parsed server reply, or null if it could not be read
	 * @throws IOException
	 */
	public InkRsInfo getInkDsInfo(String serialNo, String initialUrl) throws IOException {
		URL url = getInkReplenishInfoUrl(initialUrl, serialNo);
		String json = SimpleHttpClient.getString(url);
		return convertString(json);
	}

	static URL getInkReplenishInfoUrl(String initialUrl, String serialNo) throws MalformedURLException {
		Uri.Builder b = new Uri.Builder();
		// initialUrl is taken as an already encoded path, while appendPath percent-encodes each
		// segment, so a '/' or '+' in the Base64 serial cannot split the path.
		b.encodedPath(initialUrl).appendPath(INFO_PATH)
				.appendPath(InkReplenishSystem.encodePrinterSerial(serialNo));
		return new URL(b.build().toString());
	}

	public static InkRsInfo convertString(String item) {
		InkRsInfo result = null;
		try {
			// A null reply yields null, the same as a parse failure.
			if (item == null) {
				return result;
			}
			result = new InkRsInfo();
			JSONObject json = new JSONObject(item);
			if (json.has(KEY_LANDING_URL)) {
				result.landingUrl = json.getString(KEY_LANDING_URL);
			}
			if (json.has(KEY_BUTTON_TYPE)) {
				// Any showButton text other than the two known values maps to 0.
				result.buttonType = BUTTON_TYPE_INITIAL_VALUE_BUY_INK_ONLY;
				String buttonType = json.getString(KEY_BUTTON_TYPE);
				if (VALUE_BUTTON_TYPE_READY_INK_ONLY.equals(buttonType)) {
					result.buttonType = BUTTON_TYPE_READY_INK_ONLY;
				} else if (VALUE_BUTTON_TYPE_BUY_INK_AND_READY_INK.equals(buttonType)) {
					result.buttonType = BUTTON_TYPE_BUY_INK_AND_READY_INK;
				}
			}
			if (json.has(KEY_SHOW_INVITATION)) {
				result.showInvitation = json.getBoolean(KEY_SHOW_INVITATION);
			}
			if (json.has(KEY_APPEND_SERIAL)) {
				result.appendSerial = json.getBoolean(KEY_APPEND_SERIAL);
			}
		} catch (NullPointerException | JSONException e) {
			// Malformed JSON or a wrongly typed value, such as showInvitation given as a number,
			// gives null rather than a partly filled object.
			return null;
		}
		return result;
	}
}
