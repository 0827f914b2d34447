/*
 * Reads the printer's firmware information off the main thread and passes a "main.network" version
 * string, or null on any failure, to a callback. doInBackground fills an EnumMap from the shared
 * MaintainPrinter2 instance, and onPostExecute delivers the result.
 */
package epson.maintain;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;

import epson.common.RxAsynctask;

import java.util.EnumMap;

public class FirmwareVersionTask extends RxAsynctask<Void, Void, String>  {

    public interface FirmwareVersionCallback {
        void version(String version);
    }

    private final FirmwareVersionCallback mCallback;

    public FirmwareVersionTask(FirmwareVersionCallback callback) {
        mCallback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        EpLog.d(getClass().getSimpleName() + " : doInBackground()");

        EnumMap<EscprLib.PrinterFirmInfoEx, String> info = new EnumMap<>(EscprLib.PrinterFirmInfoEx.class);
        int ret = MaintainPrinter2.getInstance().getFirmwareInfoEx(info);
        // A nonzero return means the query failed, so the callback receives null.
        if (ret != 0) {
            return null;
        }

        String main = info.get(EscprLib.PrinterFirmInfoEx.MainVer);

        // Some printers report no main or network firmware version
        if (main == null || info.get(EscprLib.PrinterFirmInfoEx.NetVer) == null) {
            return null;
        }

        // Joins the two parts with a dot; for example, main "A1" and network "B2" give "A1.B2".
        String version = String.format("%s.%s",
                info.get(EscprLib.PrinterFirmInfoEx.MainVer),
                info.get(EscprLib.PrinterFirmInfoEx.NetVer));

        if (version.isEmpty()) {
            return null;
        }

        return version;
    }

    @Override
    protected void onPostExecute(String version) {
        EpLog.d(getClass().getSimpleName() + " : onPostExecute()");

        // With no callback, the result is dropped.
        if (mCallback != null) {
            mCallback.version(version);
        }
    }
}
