/*
 * Builds app and device menus from a JSON menu definition, loaded either from a saved backend copy
 * or from a bundled asset. parseJSONFile is the entry point: it loads the JSON, parses apps, then
 * functions, then the default capability, then per-device capabilities, and finally attaches each
 * function to its app. That order matters, because the capability parsers keep only app and
 * function IDs that exist in the already parsed apps and functions lists. The lookup methods and
 * MenuListfordeviceID read the shared apps, functions and capabilities fields, so they need
 * parseJSONFile to have run first, and setContext must be called before any asset is read.
 */
package epson.print;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import com.epson.iprint.backend.BackendCommonUtility;
import com.epson.iprint.backend.BackendSharedPreferences;

import epson.print.Util.EPLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenudataAdapter {
    public static final String SMART_PANEL_PACKAGE = "com.epson.epsonsmart";
    public static final String SMARTPANEL_PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=com.epson.epsonsmart";
    public static final String SMART_PANEL_PACKAGE_INTENT = "com.epson.epsonsmart.sharedActivity";
    /**
     * Holds the last loaded menu JSON; parseJSONFile replaces it on every call and uses an empty
     * object when nothing could be loaded.
     */
    JSONObject json;

    /**
     * Apps, functions and capabilities stay null until parseJSONFile runs; after that each is a
     * list, possibly empty.
     */
    ArrayList<MenuDataApp> apps;
    ArrayList<MenuDataFunction> functions;
    ArrayList<MenuDataCapability> capabilities;
    /**
     * Fallback capability for devices matched by no entry in capabilities, and also the base that
     * every parsed capability inherits from.
     */
    MenuDataCapability defaultCapability = null;
    /**
     * Used to open the bundled assets and to check installed packages, so it must be set before
     * getJSONFile or MenuListfordeviceID is called.
     */
    private Context mContext;

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Selects the menu source: SMART_PANEL_JSON may use the saved backend copy, while any other
     * value goes straight to the bundled iPrint asset.
     */
    public static final int SMART_PANEL_JSON = 10;
    public static final int IPRINT_JSON = 11;

    /**
     * For SMART_PANEL_JSON, the saved backend JSON is used only when it exists and
     * BackendCommonUtility.isServerLatest accepts its stored publish date. In every other case,
     * including a backend copy that fails to parse, the bundled asset is read instead, which may
     * still return null.
     */
    private JSONObject generateMenuData(int jsonType) {
        JSONObject jsonObject;
        if (jsonType == SMART_PANEL_JSON) {
            String published = BackendSharedPreferences.load("backend.menu.data.publish_date");
            String setting = BackendSharedPreferences.load("backend.menu.data.setting.file");
            if (setting != null && BackendCommonUtility.isServerLatest(published)) {
                try {
                    jsonObject = new JSONObject(setting);
                    return jsonObject;
                } catch (JSONException e) {
                    EPLog.d("Failed to fetching backend json.");
                }
            }
        }
        jsonObject = getJSONFile(jsonType);
        return jsonObject;
    }

    /**
     * Every call re-reads and re-parses the source and replaces all parsed state. The parse order
     * below is required, because parseCapabilities and parseDefaultCapabilities filter IDs against
     * apps and functions, and parseCapabilities merges in defaultCapability.
     */
    public void parseJSONFile(int jsonType) {
        EPLog.i("parseJSONFile", "Start");
        json = generateMenuData(jsonType);
        if (json == null) {
            // Replacing a null result with an empty object lets each parser find no arrays and
            // return empty lists, so later lookups never see null lists.
            json = new JSONObject();
        }
        this.apps = this.parseApps(this.json);
        this.functions = this.parseFunctions(this.json);
        this.defaultCapability = this.parseDefaultCapabilities(this.json);
        this.capabilities = this.parseCapabilities(this.json);
        // Links functions to apps by case-insensitive AppID match, so "iprint" and "iPrint" pair
        // up. A function whose AppID matches no app is attached to none, and every app is compared
        // with every function.
        for (int i = 0; i < this.apps.size(); i++) {
            for (int k = 0; k < this.functions.size(); k++) {
                if (this.apps.get(i).appID.equalsIgnoreCase(this.functions.get(k).appID)) {
                    this.apps.get(i).appfunctions.add(this.functions.get(k));
                }
            }
        }
        EPLog.i("parseJSONFile", "OK");
    }

    /**
     * Picks one of three bundled assets: the Smart Panel file for SMART_PANEL_JSON, otherwise the
     * unlimited or the standard file depending on IprintApplication.isReleaseUnlimited. Returns
     * null when the asset cannot be opened or its text is not valid JSON.
     */
    public JSONObject getJSONFile(int jsonType) {
        EPLog.i("getJSONFile", "OK");
        InputStream jsonObject;
        JSONObject jsonResponse = null;
        String jsonString = "";
        AssetManager am = this.mContext.getResources().getAssets();
        try {
            if (jsonType == SMART_PANEL_JSON) {
                jsonObject = am.open("menudata/SmartPanel-MenuData.json");
            } else if (IprintApplication.isReleaseUnlimited()) {
                jsonObject = am.open("menudata/MenuDataUnlimited.json");
            } else {
                jsonObject = am.open("menudata/MenuData.json");
            }
            EPLog.i("jsonRead", "jsonObject" + jsonObject);
        } catch (IOException e) {
            EPLog.i("jsonRead", "cannot read");
            return null;
        }
        // The stream is read with the platform default charset, and lines are joined without
        // separators. JSON treats line breaks only as whitespace, so joining them leaves the parse
        // result unchanged.
        BufferedReader reader = new BufferedReader(new InputStreamReader(jsonObject));
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            jsonString = sb.toString();
            jsonObject.close();
        } catch (IOException e2) {
            // After a read error the text gathered so far is still parsed; if it is incomplete or
            // empty, the JSONException below leaves jsonResponse null.
            EPLog.i("jsonRead", "error occur");
        }
        try {
            jsonResponse = new JSONObject(jsonString);
        } catch (JSONException e3) {
            EPLog.i("jsonRead", "error occur");
        }
        return jsonResponse;
    }

    /**
     * Re-parses the whole menu on each call, then reports whether any device-specific capability
     * lists the ID by exact, case-sensitive match. The default capability's DeviceIDs are not
     * checked here.
     */
    public boolean isPrinterSupported(String serialDeviceID, int jsonType) {
        parseJSONFile(jsonType);
        for (int j = 0; j < this.capabilities.size(); j++) {
            if (this.capabilities.get(j).deviceIDs.contains(serialDeviceID)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds one MenuDataApp per object in "Apps", keeping array order. An entry that is not an
     * object, has an empty or missing AppID, or throws while being read is logged and skipped, so
     * the result may be shorter than the array.
     */
    public ArrayList<MenuDataApp> parseApps(JSONObject inputJSON) {
        EPLog.i("parseApps", "Start");
        ArrayList<MenuDataApp> appList = new ArrayList<>();

        // Validate top-level Apps array
        JSONArray jsonArray = inputJSON.optJSONArray("Apps");
        if (jsonArray == null) {
            EPLog.e("parseApps", "Apps array missing or null");
            return appList; // Safe fallback: empty list
        }

        int totalCount = jsonArray.length();

        for (int i = 0; i < totalCount; i++) {
            JSONObject appObj = jsonArray.optJSONObject(i);
            if (appObj == null) {
                EPLog.e("parseApps", "App index " + i + " is null or invalid");
                continue;
            }

            try {
                // Safely extract fields with fallback
                MenuDataApp app = new MenuDataApp();
                // getSafeString turns missing or null keys into "", which is why the AppID check
                // below can call isEmpty without a null test.
                app.appID = getSafeString(appObj, "AppID", i);
                app.name = getSafeString(appObj, "Name", i);
                app.appDescription = getSafeString(appObj, "Description", i);
                app.googlePlayURL = getSafeString(appObj, "GooglePlayURL", i);
                app.PackageName = getSafeString(appObj, "AndroidPackageName", i);
                app.ClassName = getSafeString(appObj, "AndroidClassName", i);
                app.icon = getSafeString(appObj, "AndroidIconName", i);
                app.isRemoteAvailable = appObj.optBoolean("IsRemoteAvailable", false);
                // Starts empty here and is filled only by the linking loop in parseJSONFile.
                app.appfunctions = new ArrayList<>();

                // Basic validation: AppID should not be empty
                if (app.appID.isEmpty()) {
                    EPLog.e("parseApps", "Index " + i + ": missing critical AppID, skipped");
                    continue;
                }

                appList.add(app);
            } catch (Exception e) {
                EPLog.e("parseApps", "Error parsing app index " + i + ": " + e.getMessage(), e);
                // Continue processing others
            }
        }
        EPLog.i("parseApps", "OK - Parsed "+  appList.size() + " / " + totalCount);
        return appList;
    }

    /**
     * Same pattern as parseApps, but no field is required: an entry with an empty FunctionID or
     * AppID is still kept.
     */
    public ArrayList<MenuDataFunction> parseFunctions(JSONObject inputJSON) {
        EPLog.i("parseFunctions", "Start");
        ArrayList<MenuDataFunction> functionsList = new ArrayList<>();

        // Validate Functions array
        JSONArray jsonArray = inputJSON.optJSONArray("Functions");
        if (jsonArray == null) {
            EPLog.e("parseFunctions", "Functions array missing or null");
            return functionsList;
        }

        int totalCount = jsonArray.length();

        for (int i = 0; i < totalCount; i++) {
            JSONObject functionObj = jsonArray.optJSONObject(i);
            if (functionObj == null) {
                EPLog.e("parseFunctions", "Function index " + i + " is null or invalid");
                continue;
            }

            try {
                MenuDataFunction functionData = new MenuDataFunction();
                functionData.appID = getSafeString(functionObj, "AppID", i);
                functionData.functionID = getSafeString(functionObj, "FunctionID", i);
                functionData.name = getSafeString(functionObj, "Name", i);
                functionData.PackageName = getSafeString(functionObj, "AndroidPackageName", i);
                functionData.ClassName = getSafeString(functionObj, "AndroidClassName", i);
                functionData.icon = getSafeString(functionObj, "AndroidIconName", i);
                functionData.key = getSafeString(functionObj, "AndroidKey", i);
                functionData.isRemoteAvailable = functionObj.optBoolean("IsRemoteAvailable", false);

                functionsList.add(functionData);
            } catch (Exception e) {
                EPLog.e("parseFunctions", "Error parsing function index " + i + ": " + e.getMessage(), e);
            }
        }
        EPLog.i("parseFunctions", "OK - Parsed "+ functionsList.size() + " / " + totalCount);
        return functionsList;
    }

    /**
     * Result order follows the "Capabilities" array, and capabilityForDeviceID returns the first
     * entry that matches, so an earlier entry wins when two list the same device ID.
     * parseDefaultCapabilities returns a non-null object on every path, so the null guard only
     * stops this method when it is called on its own before defaultCapability is set.
     */
    public ArrayList<MenuDataCapability> parseCapabilities(JSONObject inputJSON) {
        EPLog.i("parseCapabilities", "Start");
        ArrayList<MenuDataCapability> capabilitiesList = new ArrayList<>();

        // Ensure defaultCapability is set before parsing others
        if (defaultCapability == null) {
            EPLog.e("parseCapabilities", "Default capability is null");
            return capabilitiesList;
        }

        // Validate Capabilities array
        JSONArray jsonArray = inputJSON.optJSONArray("Capabilities");
        if (jsonArray == null) {
            EPLog.e("parseCapabilities", "Capabilities array missing or null");
            return capabilitiesList;
        }

        int totalCount = jsonArray.length();

        for (int i = 0; i < totalCount; i++) {
            JSONObject capabilityObj = jsonArray.optJSONObject(i);
            if (capabilityObj == null) {
                EPLog.e("parseCapabilities", "Capability index " + i + " is null or invalid");
                continue;
            }

            try {
                MenuDataCapability capability = new MenuDataCapability();

                // Device IDs and flags
                capability.deviceIDs = JSONArrayToString(getSafeArray(capabilityObj, "DeviceIDs", i));
                capability.isPrinter = capabilityObj.optBoolean("IsPrinter", false);
                capability.isScanner = capabilityObj.optBoolean("IsScanner", false);

                // Inherit default First
                capability.appIDs.addAll(defaultCapability.appIDs);
                capability.functionIDs.addAll(defaultCapability.functionIDs);

                // Then add specific ones Apps and Function
                ArrayList<String> appIDsList = FilterApps(JSONArrayToString(getSafeArray(capabilityObj, "AppIDs", i)));
                capability.appIDs.addAll(appIDsList);
                ArrayList<String> functionList = FilterFunctions(JSONArrayToString(getSafeArray(capabilityObj, "FunctionIDs", i)));
                capability.functionIDs.addAll(functionList);

                // A missing FunctionIDsExcluded gives null, which setExcludedlist treats as
                // excluding nothing. A missing AppIDsExcluded gives an empty list, which has the
                // same effect.
                ArrayList<String> exclutedlist = getExcludedlist(capabilityObj);
                ArrayList<String> AppIDsExcluded= getExcludedApp(capabilityObj);

                // Then post-exclude functions and apps
                capability.functionIDs = setExcludedlist(capability.functionIDs, exclutedlist);
                capability.appIDs = filterExcludedApps(capability.appIDs, AppIDsExcluded);
                capabilitiesList.add(capability);
            } catch (Exception e) {
                EPLog.e("parseCapabilities", "Error parsing capability index " + i + ": " + e.getMessage(), e);
            }
        }
        EPLog.i("parseCapabilities", "OK - Parsed "+  capabilitiesList.size() + " / " + totalCount);
        return capabilitiesList;
    }

    /**
     * Always returns an object, with empty lists when the input, the "DefaultCapability" object or
     * a field is absent. Index -1 only marks this source in the warnings logged by getSafeArray.
     * If an exception occurs partway, the fields already assigned are kept.
     */
    public MenuDataCapability parseDefaultCapabilities(JSONObject inputJSON) {
        EPLog.i("parseDefaultCapabilities", "Start");

        MenuDataCapability capability = new MenuDataCapability();

        if (inputJSON == null) {
            EPLog.e("parseDefaultCapabilities", "Input JSON is null");
            return capability; // Return default empty object
        }

        JSONObject defaultObj = inputJSON.optJSONObject("DefaultCapability");
        if (defaultObj == null) {
            EPLog.e("parseDefaultCapabilities", "DefaultCapability object missing or null");
            return capability;
        }

        try {
            capability.deviceIDs = JSONArrayToString(getSafeArray(defaultObj, "DeviceIDs", -1));
            capability.isPrinter = defaultObj.optBoolean("IsPrinter", false);
            capability.isScanner = defaultObj.optBoolean("IsScanner", false);
            // FilterApps and FilterFunctions read this.apps and this.functions, so both must
            // already be parsed; IDs not found there are dropped.
            capability.appIDs = FilterApps(JSONArrayToString(getSafeArray(defaultObj, "AppIDs", -1)));
            capability.functionIDs = FilterFunctions(JSONArrayToString(getSafeArray(defaultObj, "FunctionIDs", -1)));
        } catch (Exception e) {
            EPLog.e("parseDefaultCapabilities", "Error parsing default capability: " + e.getMessage(), e);
            // Fallback: return partially filled defaults
        }

        EPLog.i("parseDefaultCapabilities", "OK");
        return capability;
    }

    /**
     * getJSONArray throws when the key is missing or is not an array, and either case returns null
     * rather than an empty list. Exclusion IDs are also filtered against the known functions.
     */
    ArrayList<String> getExcludedlist(JSONObject obj) {
        try {
            return FilterFunctions(JSONArrayToString(obj.getJSONArray("FunctionIDsExcluded")));
        } catch (JSONException jsonException) {
            return null;
        }
    }

    /**
     * Only IDs that belong to a parsed app are returned, in apps order. A missing key gives an
     * empty list, and a non-array value is logged and also gives an empty list.
     */
    ArrayList<String> getExcludedApp(JSONObject capabilityObj) {
        ArrayList<String> exculdedAppList = new ArrayList<>();
        try {
            if (capabilityObj.has("AppIDsExcluded")) {
                ArrayList<String> rawList = JSONArrayToString(capabilityObj.getJSONArray("AppIDsExcluded"));
                // Filter out non-existent app IDs
                exculdedAppList = filterExistingAppIDs(rawList);
            }
        } catch (JSONException e) {
            EPLog.e("Epson App", "Error excluding the app list", e);
        }
        return exculdedAppList;
    }

    /**
     * Keeps the order of all and drops every occurrence of an excluded ID; a null exclusion list
     * returns a copy of all.
     */
    ArrayList<String> setExcludedlist(ArrayList<String> all, ArrayList<String> exluded) {
        ArrayList<String> filtered = new ArrayList<String>();
        for (String fid : all) {
            if (exluded == null || !exluded.contains(fid)) {
                filtered.add(fid);
            }
        }
        return filtered;
    }


    /**
     * Same behaviour as setExcludedlist, applied to app IDs: order is kept, every excluded
     * occurrence is removed, and null excludes nothing.
     */
    public ArrayList<String> filterExcludedApps(ArrayList<String> allAppIDs, ArrayList<String> excludedAppIDs) {
        ArrayList<String> filteredAppIDs = new ArrayList<>();

        for (String appID : allAppIDs) {
            if (excludedAppIDs == null || !excludedAppIDs.contains(appID)) {
                filteredAppIDs.add(appID);
            }
        }

        return filteredAppIDs;
    }


    /**
     * Output order follows this.apps, not the input. For example, apps [iPrint, Creative] with
     * input [Creative, X, iPrint] give [iPrint, Creative], and X is dropped. A repeated input ID
     * appears once per matching app.
     */
    private ArrayList<String> FilterApps(ArrayList<String> extractedAppIDs) {
        ArrayList<String> finalAppIDs = new ArrayList<>();
        for (MenuDataApp app : this.apps) {
            if (extractedAppIDs.contains(app.appID)) {
                finalAppIDs.add(app.appID);
            }
        }
        return finalAppIDs;
    }


    /**
     * Works like FilterApps, using function IDs and the order of this.functions, with exact,
     * case-sensitive matching.
     */
    private ArrayList<String> FilterFunctions(ArrayList<String> extractedFunctionIDs) {
        ArrayList<String> finalFunctionIDs = new ArrayList<>();
        for (MenuDataFunction function : this.functions) {
            if (extractedFunctionIDs.contains(function.functionID)) {
                finalFunctionIDs.add(function.functionID);
            }
        }
        return finalFunctionIDs;
    }


    /**
     * Same result as FilterApps, but looks up membership in a HashSet, so each check is constant
     * time instead of a list scan.
     */
    private ArrayList<String> filterExistingAppIDs(List<String> appIDsList) {
        ArrayList<String> filteredAppIDs = new ArrayList<>();
        Set<String> appIDsSet = new HashSet<>(appIDsList);
        for (MenuDataApp app : this.apps) {
            if (appIDsSet.contains(app.appID)) {
                filteredAppIDs.add(app.appID);
            }
        }
        return filteredAppIDs;
    }


    /**
     * Converts each element to a String in array order. An element whose read throws JSONException
     * is logged and left out.
     */
    public ArrayList<String> JSONArrayToString(JSONArray json) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                list.add((String) json.get(i));
            } catch (JSONException e) {
                EPLog.i("JSON", "cannot JSONArrayToString");
            }
        }
        return list;
    }

    // Helper: Safe string extraction
    private String getSafeString(JSONObject obj, String key, int index) {
        if (!obj.has(key)) {
            EPLog.w("parseString", "Index " + index + ": missing key '" + key + "'");
            return "";
        }
        if (obj.isNull(key)) {
            EPLog.w("parseString", "Index " + index + ": key '" + key + "' is null");
            return "";
        }
        // optString converts non-string values to text, so a numeric AppID such as 5 becomes "5".
        return obj.optString(key, "");
    }

    // Helper: Safe JSON array extraction
    private JSONArray getSafeArray(JSONObject obj, String key, int index) {
        if (!obj.has(key)) {
            EPLog.w("parseArray", "Index " + index + ": missing key '" + key + "'");
            return new JSONArray(); // Return empty array, not null
        }
        if (obj.isNull(key)) {
            EPLog.w("parseArray", "Index " + index + ": key '" + key + "' is null");
            return new JSONArray();
        }
        JSONArray arr = obj.optJSONArray(key);
        if (arr == null) {
            EPLog.w("parseArray", "Index " + index + ": key '" + key + "' is not an array");
            return new JSONArray();
        }
        return arr;
    }

    /**
     * Resolves the device's capability, falling back to the default, and walks its apps in the
     * order of this.apps. An installed "iPrint" contributes one item per allowed function; any
     * other installed app contributes one item; an app that is not installed contributes a store
     * item. Resource IDs come from getIdentifier, which returns 0 when no resource with that name
     * exists.
     */
    public ArrayList<IconTextArrayItem> MenuListfordeviceID(String deviceID, int menutype,Context context) {
        ArrayList<IconTextArrayItem> menulist = new ArrayList<>();
        MenuDataCapability capability = this.capabilityForDeviceID(deviceID);
        Resources r = context.getResources();
        ArrayList<MenuDataApp> appsList = this.appsForAppIDs(capability.appIDs);

        for (int i = 0; i < appsList.size(); i++) {
            // Installation is checked with mContext, while resources are looked up with the
            // context argument.
            if (appsList.get(i).isInstalled(this.mContext).booleanValue()) {
                MenuDataCapability capabilitys = this.capabilityForDeviceID(deviceID);
                if ("iPrint".equals(appsList.get(i).appID)) {
                    for (MenuDataFunction function : appsList.get(i).appfunctions) {
                        // Functions come from the app's linked list but must also appear in the
                        // capability's functionIDs, so exclusions applied in parseCapabilities
                        // hide them here.
                        if (capabilitys.functionIDs.contains(function.functionID)) {
                            IconTextArrayItem printmenu = new IconTextArrayItem();
                            printmenu.appId = functionForFunctionID(function.functionID).appID;
                            printmenu.menuId = r.getIdentifier(this.functionForFunctionID(function.functionID).name, "string", context.getPackageName());
                            printmenu.ClassName = this.functionForFunctionID(function.functionID).ClassName;
                            printmenu.PackageName = this.functionForFunctionID(function.functionID).PackageName;
                            printmenu.isRemoteAvailable = this.functionForFunctionID(function.functionID).isRemoteAvailable;
                            printmenu.isInstall = true;
                            printmenu.key = this.functionForFunctionID(function.functionID).key;
                            String iconname = this.functionForFunctionID(function.functionID).icon;
                            printmenu.showMenu = true;
                            // For menutype 2, an iPrint function that is not remote-available gets
                            // its icon name with "_disabled" appended, for example "ic_scan"
                            // becomes "ic_scan_disabled", and is marked hidden.
                            if(menutype == 2 && printmenu.appId.equalsIgnoreCase("iPrint") && !printmenu.isRemoteAvailable){
                                iconname = this.functionForFunctionID(function.functionID).icon.concat("_disabled");
                                printmenu.showMenu = false;
                            }
                            printmenu.imageID = r.getIdentifier(iconname, "drawable", context.getPackageName());
                            menulist.add(printmenu);

                        }
                    }
                } else {
                    IconTextArrayItem printmenu = new IconTextArrayItem();
                    printmenu.appId = appsList.get(i).appID;
                    String iconname = appsList.get(i).icon;
                    printmenu.menuId = r.getIdentifier(appsList.get(i).name, "string", context.getPackageName());
                    printmenu.ClassName = appsList.get(i).ClassName;
                    printmenu.PackageName = appsList.get(i).PackageName;
                    printmenu.isRemoteAvailable = appsList.get(i).isRemoteAvailable;
                    printmenu.isInstall = true;
                    // Stripping "_notinstalled" lets an installed app reuse the icon name its JSON
                    // gives for the not-installed state.
                    iconname = iconname.replace("_notinstalled", "");
                    printmenu.key = "0";
                    // For menutype 2 or 3, the listed app IDs get the "_disabled" icon and are
                    // marked hidden. Matching is case-insensitive, and only this branch sets
                    // showMenu here.
                    if((menutype == 3 || menutype == 2) && (printmenu.appId.equalsIgnoreCase("Creative") || printmenu.appId.equalsIgnoreCase("3DFramePrint")
                            || printmenu.appId.equalsIgnoreCase("CameraCopy") || printmenu.appId.equalsIgnoreCase("MultiRollPrint")
                            || printmenu.appId.equalsIgnoreCase("CardPrint") || printmenu.appId.equalsIgnoreCase("Nenga"))){
                        iconname = iconname.concat("_disabled");
                        printmenu.showMenu = false;
                    }
                    printmenu.imageID = r.getIdentifier(iconname, "drawable", context.getPackageName());
                    menulist.add(printmenu);
                }

            } else {
                IconTextArrayItem printmenu = new IconTextArrayItem();
                printmenu.appId = appsList.get(i).appID;
                // An uninstalled "3DFramePrint" gets no item at all, while other uninstalled apps
                // get a store entry with a description resource and the Google Play URL.
                if (!printmenu.appId.equalsIgnoreCase("3DFramePrint")) {
                    String iconname = appsList.get(i).icon;
                    printmenu.imageID = r.getIdentifier(iconname, "drawable", context.getPackageName());
                    printmenu.menuId = r.getIdentifier(appsList.get(i).name, "string", context.getPackageName());
                    printmenu.ClassName = appsList.get(i).ClassName;
                    printmenu.PackageName = appsList.get(i).PackageName;
                    printmenu.isRemoteAvailable = appsList.get(i).isRemoteAvailable;
                    printmenu.AppDiscId = r.getIdentifier(appsList.get(i).appDescription, "string", context.getPackageName());
                    printmenu.isInstall = false;
                    printmenu.googleStoreUrl = appsList.get(i).googlePlayURL;
                    menulist.add(printmenu);
                }
            }
        }
        return menulist;
    }

    /**
     * Exact, case-sensitive search in list order, where the first capability containing the ID
     * wins and no match returns defaultCapability. This throws if parseJSONFile has not run,
     * because capabilities is still null then.
     */
    public MenuDataCapability capabilityForDeviceID(String deviceID) {
        MenuDataCapability returnobj = null;
        EPLog.i("capabilityForSerialHeader", "OK");
        int i = 0;
        while (true) {
            if (i >= this.capabilities.size()) {
                break;
            } else if (this.capabilities.get(i).deviceIDs.contains(deviceID)) {
                returnobj = this.capabilities.get(i);
                break;
            } else {
                i++;
            }
        }
        if (returnobj == null) {
            returnobj = this.defaultCapability;
        }
        return returnobj;
    }

    /**
     * Returns apps in the order of this.apps, not the order of appIDs, and ignores any ID that no
     * parsed app has.
     */
    public ArrayList<MenuDataApp> appsForAppIDs(ArrayList<String> appIDs) {
        EPLog.i("appsForAppIDs", "OK");
        ArrayList<MenuDataApp> array = new ArrayList<>();
        for (int i = 0; i < this.apps.size(); i++) {
            if (appIDs.contains(apps.get(i).appID)) {
                array.add(apps.get(i));
            }
        }
        return array;
    }

    public ArrayList<MenuDataFunction> functionsForFunctionIDs(ArrayList<String> functionIDs) {
        EPLog.i("functionsForFunctionIDs", "OK");
        ArrayList<MenuDataFunction> array = new ArrayList<>();
        for (int i = 0; i < this.functions.size(); i++) {
            if (functionIDs.contains(functions.get(i).functionID)) {
                array.add(functions.get(i));
            }
        }
        return array;
    }

    /**
     * Case-insensitive, first match wins, and returns null when no function has the ID.
     */
    public MenuDataFunction functionForFunctionID(String functionID) {
        for (int i = 0; i < this.functions.size(); i++) {
            if (functions.get(i).functionID.equalsIgnoreCase(functionID)) {
                return this.functions.get(i);
            }
        }
        return null;
    }

    class MenuDataApp {
        /**
         * Minimum version codes an installed package must reach before isInstalled reports that
         * app as installed.
         */
        private static final int VERSIONCODE_3D = 30100;
        private static final int VERSIONCODE_CREATIVE = 60000;
        private static final int VERSIONCODE_MEISHI = 1001000;
        private static final int VERSIONCODE_MROOL = 2020000;
        public static final int VERSIONCODE_NENGA = 201900000;

        String ClassName;
        String PackageName;
        String appDescription;
        String appID;
        ArrayList<MenuDataFunction> appfunctions;
        String googlePlayURL;
        String icon;
        Boolean isInstalled;
        boolean isRemoteAvailable;
        String name;


        MenuDataApp() {
        }

        /**
         * Returns false when the package is absent. It also returns false when a known app ID is
         * below its minimum; for example, "Creative" at version 59999 fails against 60000. Apps
         * without a threshold only need to be present.
         */
        public Boolean isInstalled(Context context) {
            EPLog.i("isInstalled", "OK");
            try {
                PackageInfo packagInfo = context.getPackageManager().getPackageInfo(this.PackageName, PackageManager.GET_META_DATA);
                String app = this.appID;
                int versionCode = packagInfo.versionCode;
                if ("Creative".equals(app) && VERSIONCODE_CREATIVE > versionCode) {
                    return false;
                }
                if ("3DFramePrint".equals(app) && VERSIONCODE_3D > versionCode) {
                    return false;
                }
                if ("CardPrint".equals(app) && VERSIONCODE_MEISHI > versionCode) {
                    return false;
                }
                if ("MultiRollPrint".equals(app)) {
                    if (VERSIONCODE_MROOL > versionCode) {
                        return false;
                    }
                }
                return true;
            } catch (PackageManager.NameNotFoundException exception) {
                return false;
            }
        }

    }

    class MenuDataFunction {
        String ClassName;
        String PackageName;
        String appID;
        String functionID;
        String icon;
        Boolean isInstalled;
        Boolean isRemoteAvailable;
        String key;
        String name;

        MenuDataFunction() {
        }
    }

    /**
     * Lists start empty rather than null, so a capability returned without parsing can still be
     * iterated.
     */
    class MenuDataCapability {
        ArrayList<String> appIDs = new ArrayList<>();
        ArrayList<String> deviceIDs = new ArrayList<>();
        ArrayList<String> functionIDs = new ArrayList<>();
        Boolean isPrinter = Boolean.valueOf(false);
        Boolean isScanner = Boolean.valueOf(false);

        MenuDataCapability() {
        }
    }

    /**
     * Returns true when the package manager finds the Smart Panel package and false when it throws
     * NameNotFoundException.
     */
    public static boolean isSmartPanelInstalled(Context context) {

        boolean isPackageInstalled;
        PackageManager mPackageManager = context.getPackageManager();
        try {
            PackageInfo info = mPackageManager.getPackageInfo(
                    SMART_PANEL_PACKAGE, PackageManager.GET_META_DATA);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                long versionCode = info.getLongVersionCode();
            } else {
                int versionCode = info.versionCode;
            }
            isPackageInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            isPackageInstalled = false;
        }
        return isPackageInstalled;
    }
}
