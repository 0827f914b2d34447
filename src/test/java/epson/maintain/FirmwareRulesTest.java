/*
 * Tests FirmwareManager and FirmInfFile without a network. versionCheck gives getPrinterFWVer an
 * anonymous MaintainPrinterWrapper with fixed firmware fields and a chosen power source, then
 * returns the verdict. The INF tests give FirmInfFile text built by inf and read back its versions
 * and ROM addresses. The staging test changes the default preferences before FirmInfFile reads
 * them.
 */
package epson.maintain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.epson.mobilephone.common.escpr.EscprLib.PrinterFirmInfoEx;
import com.epson.mobilephone.common.maintain2.BatteryInfoEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;

import epson.maintain.FirmwareManager.FWUpdateProcResult;
import epson.print.MyPrinter;

/** The rules the firmware update rests on: which printers it is offered to, and how update info is read. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {

    /** The version check against a printer that reports these firmware fields and this power source. */
    private static FWUpdateProcResult versionCheck(String market, String urlVer, int powerSource) {
        // Both overrides return 0 after filling in their argument, and only the market, UrlVer and
        // power source change from call to call.
        FirmwareManager.MaintainPrinterWrapper printer = new FirmwareManager.MaintainPrinterWrapper() {
            @Override
            public int getFirmwareInfoEx(EnumMap<PrinterFirmInfoEx, String> info) {
                info.put(PrinterFirmInfoEx.MainVer, "ST01A0");
                info.put(PrinterFirmInfoEx.NetVer, "01.10");
                info.put(PrinterFirmInfoEx.MarketID, market);
                info.put(PrinterFirmInfoEx.UrlVer, urlVer);
                // HTTP as the update protocol, which lets the check reach its market and power
                // rules.
                info.put(PrinterFirmInfoEx.updateProtcol, FirmwareManager.EPS_FIRMUPDATE_HTTP);
                return 0;
            }

            @Override
            public int getBatteryInfoEx(BatteryInfoEx battery) {
                battery.powerSourceType = powerSource;
                return 0;
            }
        };
        FirmwareManager manager = new FirmwareManager(new MyPrinter("Model A", "127.0.0.1", "id", "serial"),
                RuntimeEnvironment.getApplication().getCacheDir() + "/fw.dat", printer);
        // getPrinterFWVer is given an activity through this field. buildActivity(...).get()
        // creates one without running its lifecycle.
        manager.activityWeakReference = new WeakReference<>(Robolectric.buildActivity(Activity.class).get());
        return manager.getPrinterFWVer();
    }

    @Test
    public void updateIsOfferedOnlyToKnownMarketsUrlVersionsAndMainsPower() {
        // With market EU and UrlVer 00, power sources -1 and 1 give Success and 0 gives NotAC.
        // Market NA, or UrlVer 02, gives NotSupport even with power source 1.
        assertEquals(FWUpdateProcResult.Success, versionCheck("EU", "00", -1));
        assertEquals(FWUpdateProcResult.Success, versionCheck("EU", "00", 1));
        assertEquals(FWUpdateProcResult.NotAC, versionCheck("EU", "00", 0));
        assertEquals(FWUpdateProcResult.NotSupport, versionCheck("NA", "00", 1));
        assertEquals(FWUpdateProcResult.NotSupport, versionCheck("EU", "02", 1));
    }

    @Test
    public void updateInfoDownloadForAPrinterWithoutAnUpdateProtocolEndsInAFailure() {
        // A null wrapper means the download has no update protocol to go by, and it must return
        // Fail instead of throwing.
        FirmwareManager manager = new FirmwareManager(new MyPrinter("Model A", "127.0.0.1", "id", "serial"),
                RuntimeEnvironment.getApplication().getCacheDir() + "/fw.dat", null);
        assertEquals(FWUpdateProcResult.Fail,
                manager.new LocalAsyncTask().download("https://fwupdate.example/M/UPDATE.INF", null, false));
    }

    @Test
    public void updateInfoUrlOfVersionOneIsMadeOfTheFyAndTheMainVersion() {
        EnumMap<PrinterFirmInfoEx, String> info = new EnumMap<>(PrinterFirmInfoEx.class);
        info.put(PrinterFirmInfoEx.MainVer, "ST01A0");
        // Without an FY entry there is no URL, so the result is null.
        assertEquals(null, FirmwareManager.getUpdateInfUrlV01(info));
        info.put(PrinterFirmInfoEx.FY, "FY21");
        // With FY21 added, the path carries the FY value and ST, the first two characters of
        // MainVer ST01A0.
        assertTrue(FirmwareManager.getUpdateInfUrlV01(info).endsWith("/FY21_ST_00/UPDATE.INF"));
    }

    /**
     * Puts HEAD in front of the field text and encodes it as ASCII, which is the form given to
     * checkInfFileVersion.
     */
    private static byte[] inf(String text) {
        return ("HEAD" + text).getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void updateInfoNeedsBothVersionsAndARomAndComparesVersionsByTheirLastFourCharacters() {
        FirmInfFile file = new FirmInfFile();
        // VERNET is missing, so the file is rejected even though it has VERMAIN and a ROM.
        assertFalse(file.checkInfFileVersion(inf("VERMAIN:ST02B0;\r\nURLROM1:http://h/ROM1;\r\n")));
        assertTrue(file.checkInfFileVersion(inf("VERMAIN:ST02B0;\r\nVERNET:01.10;\r\nURLROMEFU:http://h/E;\r\nURLROM1:http://h/ROM1;\r\n")));
        assertEquals(1, file.getInfFileVersion());
        assertEquals("http://h/ROM1", file.getRomUrl(1));
        // The file's VERMAIN is ST02B0. XX02B0 compares equal because only the last four
        // characters, 02B0, take part; ST01A0 gives a negative result and ST01C0 a positive one.
        assertTrue(file.compareVersion("ST01A0") < 0);
        assertTrue(file.compareVersion("XX02B0") == 0);
        assertTrue(file.compareVersion("ST01C0") > 0);
    }

    @Test
    public void stagingServerSettingPointsRomUrlsAtTheStagingHost() {
        // commit writes synchronously, so FirmInfFile already sees Staging when it is created
        // below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(FirmwareManager.PREFERENCE_FIRMWARE_UPDATE_SERVER_KEY, "Staging").commit();
        FirmInfFile file = new FirmInfFile();
        assertTrue(file.checkInfFileVersion(inf("VERMAIN:ST02B0;\r\nVERNET:01.10;\r\nURLROM1:https://fwupdate.example/M/ROM1;\r\n")));
        // The same ROM path is expected, but on the staging host instead of the one in the file.
        assertEquals("https://fwupdate-stg.example/M/ROM1", file.getRomUrl(1));
    }
}
