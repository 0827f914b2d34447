/*
 * Reports home menu taps to analytics and classifies menu items that belong to companion apps. A
 * static table, filled once when the class loads, maps activity class names to analytics button
 * IDs. sendUiTapData looks up the tapped activity's name in that table and sends a button tap
 * event through ManualInjector. isOtherApps and the two count-up methods decide by comparing the
 * item's appId against six fixed IDs.
 */
package epson.print;

import android.content.Context;

import com.epson.cameracopy.ui.CameraPreviewActivity;
import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.memcardacc.MemcardPhotocopyTop;
import com.epson.memcardacc.MemcardTop;

import epson.print.activity.AFolderPhoto;
import epson.print.copy.CopyActivity;
import epson.scan.activity.ScanActivity;

import java.util.HashMap;

class IprintHomeMenuLogging {

    private final String CREATIVE_PRINT_APPID = "Creative";
    private final String THREE_D_PRINT_APPID = "3DFramePrint";
    private final String CAMERADECOPY_APPID = "CameraCopy";
    private final String MULTIROLLPRINT = "MultiRollPrint";
    private final String CARDPRINT = "CardPrint";
    private final String NENGA_SEC = "Nenga";
    public final String APP_INSTALLED = "Installed";
    public final String APP_NOT_INSTALLED = "Not Installed";
    public final String APP_DISABLED = "Disabled";

    /**
     * Keys are fully qualified names from Class.getName, so callers must pass names in that form
     * to get a match.
     */
    private static HashMap<String, String> sClassNameToButtonIdMap;
    static {
        setMap();
    }

    /**
     * Synchronized, with an early return, so the map is built only once even if this is called
     * again.
     */
    private static synchronized void setMap() {
        if (sClassNameToButtonIdMap != null) {
            return;
        }

        sClassNameToButtonIdMap = new HashMap<>();

        sClassNameToButtonIdMap.put(AFolderPhoto.class.getName(), AnalyticsData.ACTION_ID_HOME_PHOTO);
        sClassNameToButtonIdMap.put(fileBrower.class.getName(), AnalyticsData.ACTION_ID_HOME_DOCUMENT);
        sClassNameToButtonIdMap.put(WebviewActivity.class.getName(), AnalyticsData.ACTION_ID_HOME_WEB);
        sClassNameToButtonIdMap.put(ScanActivity.class.getName(), AnalyticsData.ACTION_ID_HOME_SCAN);
        sClassNameToButtonIdMap.put(CopyActivity.class.getName(), AnalyticsData.ACTION_ID_HOME_COPY);
        sClassNameToButtonIdMap.put(CameraPreviewActivity.class.getName(), AnalyticsData.ACTION_ID_HOME_CAMERA_COPY);
        sClassNameToButtonIdMap.put(MemcardTop.class.getName(), AnalyticsData.ACTION_ID_HOME_MEMORY_CARD_ACCESS);
        sClassNameToButtonIdMap.put(MemcardPhotocopyTop.class.getName(), AnalyticsData.ACTION_ID_HOME_PHOTO_TRANSFER);
    }

    public void sendUiTapData(final Context activity, final String activityName) {

        // A name missing from the map passes a null button ID to getButtonTapModel.
        ManualInjector.getAnalyticsInstance().sendButtonTap( ManualInjector.getButtonTapModel( sClassNameToButtonIdMap.get(activityName) ));
    }



    public void countupMoreApp(Context activity) {
    }

    /**
     * Be called when user selected other icon that already installed.
     */
    public void countUpInstalledOtherApps(Context activity, IconTextArrayItem item) {

        if(item.appId.equals(CREATIVE_PRINT_APPID)) {
            // Creative Print
        } else if(item.appId.equalsIgnoreCase(THREE_D_PRINT_APPID)) {
            // 3D print
        } else if(item.appId.equalsIgnoreCase(CAMERADECOPY_APPID)) {
            // CameraDecopy
        } else if(item.appId.equalsIgnoreCase(MULTIROLLPRINT)) {
            // MultiRollPrint
        } else if(item.appId.equalsIgnoreCase(CARDPRINT)) {
            // CardPrint
        } else if(item.appId.equalsIgnoreCase(NENGA_SEC)) {
            // Nenga SEC
        } else {
            // none
        }
    }

    /**
     * Be called when user selected other icon that not installed.
     */
    public void countUpNotInstalledOtherApps(Context activity, IconTextArrayItem item) {
        if(item.appId.equals(CREATIVE_PRINT_APPID)) {
            // Get Creative Print
        } else if(item.appId.equalsIgnoreCase(THREE_D_PRINT_APPID)) {
            // Get 3D print
        } else if(item.appId.equalsIgnoreCase(CAMERADECOPY_APPID)) {
            // Get CameraDecopy
        } else if(item.appId.equalsIgnoreCase(MULTIROLLPRINT)) {
            // Get MultiRollPrint
        } else if(item.appId.equalsIgnoreCase(CARDPRINT)) {
            // Get CardPrint
        } else if(item.appId.equalsIgnoreCase(NENGA_SEC)) {
            // Get Nenga SEC
        } else {
            // none
        }
    }

    public boolean isOtherApps(IconTextArrayItem item) {
        // Only the Creative ID is matched case-sensitively and the other five ignore case, so
        // "3dframeprint" counts but "creative" does not. A null appId throws NullPointerException.
        if(item.appId.equals(CREATIVE_PRINT_APPID)
                || item.appId.equalsIgnoreCase(THREE_D_PRINT_APPID)
                || item.appId.equalsIgnoreCase(CAMERADECOPY_APPID)
                || item.appId.equalsIgnoreCase(MULTIROLLPRINT)
                || item.appId.equalsIgnoreCase(CARDPRINT)
                || item.appId.equalsIgnoreCase(NENGA_SEC)) {
            return true;
        }
        return false;
    }
}
