package epson.print.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import epson.print.CommonDefine;
import epson.print.MyPrinter;
import epson.print.R;

import java.util.HashMap;
import java.util.Locale;

public class BuyInkUrl implements CommonDefine
{
	private static final String NOZZLE_CHECK_GUIDANCE_URL_FORMAT = "https://support.vendor.example/dvc_sn/?DeviceID=%s&PINF=support&EXE=iprint";

	/**
	 * get Nozzle Check Guidance URI
	 * @param context context
	 * @return URI
	 */
	public static Uri getNozzleCheckGuidanceUri(Context context) {
		final boolean latestRefresh = false;
		String deviceId = MyPrinter.getPrinterDeviceId(context, latestRefresh);
		if (deviceId == null) {
			deviceId = "";
		}

		// Removes a leading brand name (case-insensitive) and the spaces after it. The remaining
		// ID is encoded because it becomes a query parameter.
		String convDeviceId = deviceId.replaceFirst("(?i)" + context.getString(R.string.epson) + " +", "");
		String encDeviceId = Uri.encode(convDeviceId);

		return Uri.parse(String.format(Locale.US, NOZZLE_CHECK_GUIDANCE_URL_FORMAT, encDeviceId));
	}

	/**
	 * Get the current buy ink URI to match the printer's language
	 *
	 * @param context
	 * @return URI will differ by language
	 */
	public static Uri getBuyInkUri(Context context)
	{
		String	eUrl = null;
		eUrl = urlSupport(context, "buyink");

		return Uri.parse(eUrl);
	}

	/**
	 * Create support strings to open Browser
	 *
	 * @param context
	 * @param type	= buyink : page to purchase ink
	 *			 = iprt : FAQ page
	 *			 = eRegistration : page to register the printer serial number
	 *			 other values are passed through as the CTC parameter
	 * @return support URL string
	 */
	public static String urlSupport(Context context, String type)
	{
		boolean refresh = false;
		// Base part (including general parameters)
		StringBuilder strbulid	= new StringBuilder("https://go.vendor.example/redirect.aspx?LG2="+ getDeviceLanguage()+"&CN2="+Locale.getDefault().getCountry()+"&CTC=");
		// buy ink
		if (type.equals("buyink"))
		{
			strbulid.append(getPriunterLanguage(context));
			refresh = true;
		}
		else
		{
			strbulid.append(type);
		}
		strbulid.append("&PRN=");	// Printer Name

		strbulid.append(getPrinterName(context, refresh));
		strbulid.append("&OSC=ARD&OSV=");
		strbulid.append(getArdVer());
		strbulid.append("&OATR=");
		strbulid.append(Build.MODEL.replace(" ", "_"));

		// If type is eRegistration
		if(type.equals("eRegistration"))
		{
			String SID = MyPrinter.getCurPrinter(context).getSerialNo(); // Get the serial number
			strbulid.append("&SID=");	// serial number
			strbulid.append(SID);
		}

		// first 4 characters of the serial number for buyink
		if(type.equals("buyink"))
		{
			String SID = MyPrinter.getCurPrinter(context).getSerialNo(); // Get the serial number
			// Only the first 4 serial characters are sent, and only when there are at least 4.
			if(SID!=null && SID.length()>=4)
			{
				strbulid.append("&PSI4=");
				strbulid.append(SID.substring(0, 4));
			}
		}
		
  		if(type.equals("buyink"))
		{
			strbulid.append("&CLK");
			strbulid.append("=9");
		}
		
		return strbulid.toString();
	}

	/**
	 * Gets the printer name of the selected printer
	 * @param context
	 * @ return
	 */
	 private static String getPrinterName(Context context, boolean refresh)
	 {

		// Null, empty or the scan title all become "InkjetCommon".
		String printername = "";
		printername = MyPrinter.getPrinterDeviceId(context, refresh);
		printername = ((printername==null)?"InkjetCommon":printername);
		printername = ((printername.isEmpty())?"InkjetCommon":printername);
	
		if (printername.equals(context.getString(R.string.str_lbl_title_scan))) {
	        printername = "InkjetCommon";
	    }
	
		printername = printername.replace(" ", "_");
	    try {
	        // Drops a leading brand word before the first underscore. With no underscore, indexOf
	        // gives -1, substring throws, and the name is kept.
	        if (printername.substring(0, printername.indexOf("_")).equalsIgnoreCase(context.getString(R.string.epson))) {
	            printername = printername.substring(printername.indexOf("_") + 1);
	        }
	    }
	    catch (StringIndexOutOfBoundsException e) {
	        // Do not process
	    }
		
		return printername;
	 }

	 /**
		 *		Output URL language settings based on the UI settings of the printer
		 *		@param context
		 *		@ return Language Setting
		 */
	 private static String getPriunterLanguage(Context context)
	 {
	 	SharedPreferences sp = context.getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);
	 	// A missing setting counts as 1. Values 2 to 7 always give BUYLPSUPPLY; 1 does so only for
	 	// a listed CUPS printer.
	 	int lang = sp.getInt("LANG", 1);
	 	String retstring;
	 	switch(lang)
	 	{
	 		case 1:
                if (checkCubsPrinter(context)) {
                    retstring = "BUYLPSUPPLY";
                }
                else {
                    retstring = "buyink";
                }
	 			break;
	 		// languages supported by LPSUPPLY
	 		case 2:
	 		case 3:
	 		case 4:
	 		case 5:
	 		case 6:
	 		case 7:
	 			retstring = "BUYLPSUPPLY";
	 		    break;
	 		default:
	 			retstring = "buyink";
	 			break;
	 	}
	 	return retstring;
	 }

	 /**
	  * device language obtained
	  * @return
	  */
	 private static String getDeviceLanguage() {
		 String language = Locale.getDefault().getLanguage();
		 // convert "in" to "id"
		 if(language.equals("in")){
			 language = "id";
		 }
        return language;
	}

	/**
	 * Get os info from API
	 * @return sdk ver
	 */
	private static String getArdVer() {
		int	sdkVer = Build.VERSION.SDK_INT;		// API Version obtained in Int
		return "ARDAPI_1.0." + sdkVer;
	}

	public	static	String	getFaqUrlString(Context context){
		return urlSupport(context, "iprt");
	}


	public static	HashMap<String, String>	getSupportedLanguageHashMap(){
		HashMap<String, String>	hashmap	=	new	HashMap<String, String>();
		hashmap.put("de", "de");
		hashmap.put("es", "es");
		hashmap.put("fr", "fr");
		hashmap.put("in", "id");
		hashmap.put("id", "id");
		hashmap.put("ja", "ja");
		hashmap.put("ko", "ko");
		hashmap.put("nl", "nl");
		hashmap.put("pt", "pt");
		hashmap.put("ru", "ru");
		hashmap.put("zh", "CN".toLowerCase());
		hashmap.put("it", "it");
		return	hashmap;
	}

	/**
	 *	for Cups printer judgment.
	 */
	public static boolean checkCubsPrinter(Context context) {
		if (context != null) {
			String  printerName = BuyInkUrl.getPrinterName(context, true);

			String cpuPrinter[] = {"LP-S7180", "LP-S8180", "LP-M8180A", "LP-M8180F", "AL-C9500DN", "AL-C9400DN", "AL-M7150DN", "AL-M8150DN", "AL-M8250DN", "LP-S2290", "LP-S3290", "LP-S3590", "LP-S4290"};

			// This must match the length of cpuPrinter. Names are compared after getPrinterName
			// has normalized them.
			final int cupsLength = 13;

			for (int i = 0; i < cupsLength; i++) {
				if (printerName.equals(cpuPrinter[i])) {
					return true;
				}
			}
		}
		return false;
	}
}
