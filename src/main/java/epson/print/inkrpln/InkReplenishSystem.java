package epson.print.inkrpln;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.epson.mobilephone.common.escpr.EPS_READYPRINTINFO;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.Utils;
import epson.print.R;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Ink Replenishment System interface
 *
 * Does a JSON transsaction with Epson server through an internet.
 */
public class InkReplenishSystem {
	private PrinterAdapter mPrinterAdapter;

	private static InkReplenishSystem sInkReplenishSystem;

	private InkRplnRepository mIrsRepository;

	private GoEpsonClient mGoEpsonClient;

	private InkRplnInfoClient mInkRsInfoClient;

	/**
	 * Package-private constructor so callers can supply their own clients. The public constructor
	 * below creates a default GoEpsonClient and InkRplnInfoClient.
	 */
	InkReplenishSystem(PrinterAdapter printerAdapter, InkRplnRepository irsRepository,
					   GoEpsonClient goEpsonClient, InkRplnInfoClient inkRsInfoClient) {
		mPrinterAdapter = printerAdapter;
		mIrsRepository = irsRepository;
		mGoEpsonClient = goEpsonClient;
		mInkRsInfoClient = inkRsInfoClient;
	}

	public InkReplenishSystem(PrinterAdapter printerAdapter, InkRplnRepository irsRepository) {
		mPrinterAdapter = printerAdapter;
		mIrsRepository = irsRepository;
		mGoEpsonClient = new GoEpsonClient();
		mInkRsInfoClient = new InkRplnInfoClient();
	}

	/**
	 * Country and language come from the device's default locale, not the printer. The serial may
	 * be null here and is passed on unchanged.
	 */
	GoEpsonClient.ReadyInkParams getGoEpsonParams(Context context) {
		GoEpsonClient.ReadyInkParams result = new GoEpsonClient.ReadyInkParams();
		Locale locale = java.util.Locale.getDefault();
		result.country = locale.getCountry();
		result.language = locale.getLanguage();
		result.printerSerial = mPrinterAdapter.getSerialNo(context);
		result.printerName = mPrinterAdapter.getNonRemotePrinterDeviceId(context);
		result.androidModel = Build.MODEL;

		return result;
	}

	/**
	 * get printer information from epson server
	 *
	 * Do a transsaction with epson server in sequence below.
	 *  1. API GoEpson to get RedirectLocation.
	 *  2. Store RedirectLocation into the repository.
	 *  3. Request to RedirectLocation to get printer information.
	 *
	 * Note:
	 * We must have a connectivity to an http access point.
	 * We must constrain this transsaction within a specific region. If the region is not within
	 * the constraint, InkRs dialog is not displayed.
	 * @param context context
	 * @return A result is succeeded or not.
	 * @throws IOException IOException
	 */
	public synchronized boolean tryRecordPrinterInfoFromServer(Context context) throws IOException {
		// Cleared before any check, so every early return below leaves no stale reply.
		// needsDisplayInvitationDialog then returns false.
		clearServerReplyPrinterInfo(context);
		if (!isInSupportedArea()) {
			return false;
		}

		if (!checkPrinterAndNetworkConnectivity(context)) {
			return false;
		}

		String serialNo = mPrinterAdapter.getSerialNo(context);
		if (serialNo == null) {
			return false;
		}

		EPS_READYPRINTINFO readyInkInfo = mPrinterAdapter.getReadyPrintInfo();
		if (readyInkInfo == null) {
			return false;
		}
		// Only a status of 0 continues. InkReplnHelper.isSubscription reports any non-zero status
		// as a subscription.
		if (readyInkInfo.subscriptionStatus != 0) {
			return false;
		}

		GoEpsonClient.ReadyInkParams params = getGoEpsonParams(context);
		boolean isTls = useGoEpsonTls(context);
		String destUrl = mGoEpsonClient.getRedirectLocation(params, isTls);

		// Saved before the null check, so a failed redirect stores null.
		// refreshReplenInfoAndGetJumpUrl then returns null.
		mIrsRepository.saveInkReplenishServerUrl(context, destUrl);

		if (destUrl == null) {
			return false;
		}

		// A null result means the reply could not be parsed, and the previously cleared data stays
		// empty.
		InkRplnInfoClient.InkRsInfo info = mInkRsInfoClient.getInkDsInfo(serialNo, destUrl);
		if (info == null) {
			return false;
		}
		mIrsRepository.saveData(context, info);
		return true;
	}

	/**
	 * All four must hold: Wi-Fi connected, not a Simple AP link, online, and a local (non-remote)
	 * printer.
	 */
	boolean checkPrinterAndNetworkConnectivity(Context context) {
		if (!Utils.isConnectedWifi(context)) {
			return false;
		}
		if (WiFiDirectManager.isSimpleAP(context)) {
			return false;
		}

		if (!Utils.isOnline(context)) {
			return false;
		}

		if (mPrinterAdapter.isRemotePrinter(context)) {
			return false;
		}

		return true;
	}

	/**
	 * Clean note information if exist.
	 * @param context context
	 */
	public synchronized void clearServerReplyPrinterInfo(Context context) {
		mIrsRepository.clearServerData(context);
	}

	/**
	 * Indicates if we should display InkRplnInvitation dialog.
	 * @param context context
	 * @return true if the dialog is not disabled and the saved server reply asks to display it.
	 */
	public synchronized boolean needsDisplayInvitationDialog(Context context) {
		// The user's opt-out takes priority over whatever the server reply asks for.
		if (mIrsRepository.getInvitationDialogDisabledValue(context)) {
			return false;
		}

		InkRplnInfoClient.InkRsInfo info = mIrsRepository.getInfo(context);
		return info != null && info.needToDisplayInvitationDialog();
	}

	public synchronized void setServerCheckDisabled(Context context) {
		mIrsRepository.saveInvitationDialogDisableValue(context, true);
	}

	/**
	 * Refresh note information and get an uri, where IPrint can access Epson server with selected
	 * language and region.
	 * @param context context
	 * @return If not null, this string indicates what, IPrint sends this serial number to, proper
	 * server, where a server knows about a centent and metadata and helps users purchase a new
	 * and compatible ink cartridge.
	 */
	public synchronized Uri refreshReplenInfoAndGetJumpUrl(Context context) {
		// Only a URL recorded by tryRecordPrinterInfoFromServer is used. Null means none was
		// recorded or the redirect failed.
		String initUrl = mIrsRepository.getInkReplenishServerUrl(context);
		if (initUrl == null) {
			return null;
		}
		String serialNo = mPrinterAdapter.getSerialNo(context);
		try {
			InkRplnInfoClient.InkRsInfo info = mInkRsInfoClient.getInkDsInfo(serialNo, initUrl);
			// Nothing is saved unless the fresh reply carries a landing URL.
			if (info == null || info.landingUrl == null || serialNo == null) {
				return null;
			}
			mIrsRepository.saveData(context, info);
			// The server reply decides, through appendSerial, whether the serial is added to the
			// landing page.
			if (!info.appendSerial) {
				serialNo = null;
			}
			return getReadyInkUri(info.landingUrl, serialNo);
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Get a Uri to get useful information around ink replnishment from information, which is saved
	 * in the repository.
	 * @param context context
	 * @return If not null, this is a page for ink replenishment.
	 */
	public synchronized Uri getReadyInkUriFromSavedData(Context context) {
		InkRplnInfoClient.InkRsInfo info = mIrsRepository.getInfo(context);
		if (info == null || info.landingUrl == null) {
			return null;
		}
		String serialNo = mPrinterAdapter.getSerialNo(context);
		if (!info.appendSerial) {
			serialNo = null;
		}
		return getReadyInkUri(info.landingUrl, serialNo);
	}

	/**
	 * Create uri about replnishing new ink cartridgee.
	 * @param landingUrl Landing url, which is recieved as a reply from epson server.
	 * @param serialNo printer serial number.
	 * @return uri, which will bring up a page to inform replenisble ink.
	 */
	Uri getReadyInkUri(String landingUrl, String serialNo) {
		Uri.Builder builder = Uri.parse(landingUrl).buildUpon();
		if (serialNo != null) {
			builder.appendQueryParameter("sn", encodePrinterSerial(serialNo));
		}
		return builder.build();
	}

	/**
	 * Encodes the printer serial number for use in server URLs.
	 * @param serialNo printer serial number.
	 * @return Base64 encoded serial number without line wrapping.
	 */
	static String encodePrinterSerial(String serialNo) {
		// "sn" arg: base64 of the printer's serial number.
		int base64Flug = Base64.NO_WRAP;
		// NO_WRAP keeps the result on one line, so no newline reaches the URL. Characters outside
		// US-ASCII are encoded as '?'. For example, "AB" gives "QUI=".
		return Base64.encodeToString(serialNo.getBytes(Charset.forName("US-ASCII")), base64Flug);
	}

	/**
	 * Return 'True' if phone region is under the control of Epson.
	 * @return if 'True' is returned, access to the reply server may succeed.
	 */
	public static boolean isInSupportedArea() {
		// Uses the phone's locale country, not the printer's or the network's location.
		String country = Locale.getDefault().getCountry();
		return isSupportedCountry(country);
	}

	static boolean isSupportedCountry(String country) {
		// Entries are upper-case two-letter codes as Locale.getCountry returns them. Matching is
		// exact, so a lower-case code does not match.
		final List<String> SUPPORTED_COUNTRIES = Arrays.asList(
				Locale.UK.getCountry(),
				Locale.FRANCE.getCountry(),
				Locale.ITALY.getCountry(),
				Locale.GERMANY.getCountry(),
				new Locale("", "ES").getCountry(),
				new Locale("", "PT").getCountry(),
				new Locale("", "NL").getCountry(),
				new Locale("", "CZ").getCountry(),
				new Locale("", "DK").getCountry(),
				new Locale("", "FI").getCountry(),
				new Locale("", "NO").getCountry(),
				new Locale("", "PL").getCountry(),
				new Locale("", "SE").getCountry(),
				new Locale("", "AT").getCountry(),
				new Locale("", "BE").getCountry(),
				new Locale("", "IE").getCountry(),
				new Locale("", "CH").getCountry());
		return SUPPORTED_COUNTRIES.contains(country);
	}

	static boolean isInkReplenishSystemEnabled(Context context) {
		// When false, InkRplnProgressDialog finishes without starting the server check.
		return context.getResources().getBoolean(R.bool.ink_replenish_system_enabled);
	}

	static boolean useGoEpsonTls(Context context) {
		// Selects whether GoEpsonClient is asked for a TLS request.
		return context.getResources().getBoolean(R.bool.ink_replen_go_epson_use_tls);
	}
}
