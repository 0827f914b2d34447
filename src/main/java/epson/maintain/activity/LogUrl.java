/*
 * Gets a printer's print-log address from EcClientLib, built from stored values.
 * setContextDependValue should run before getUrl, otherwise null fields are passed. It JSON-quotes
 * each value except the client id.
 */
package epson.maintain.activity;

import android.content.Context;

import com.epson.mobilephone.common.EpLog;

import epson.print.MyPrinter;
import epson.print.ecclient.EcClientLib;
import epson.print.ecclient.EcClientLibUtil;
import epson.provider.SharedPreferencesProvider;

class LogUrl {

    public void setContextDependValue(Context context) {
        SharedPreferencesProvider preferencesProvider = SharedPreferencesProvider.getInstace(context);
        final String Z_PRINTER_CLIENT_ID = "PRINTER_CLIENT_ID";

        // Falls back to an empty id when none is stored.
        mClientId = preferencesProvider.getString(Z_PRINTER_CLIENT_ID, "");
        EpLog.d("▲clientId = " + mClientId);
        String accessKey;
        String printerName;
        String mailAddress;

        MyPrinter myPrinter = MyPrinter.getCurPrinter(context);
        accessKey = myPrinter.getRemotePrinterAccessKey(context);
        accessKey = EcClientLibUtil.quoteForJsonString(accessKey);
        printerName = myPrinter.getUserDefName(context);
        printerName = EcClientLibUtil.quoteForJsonString(printerName);
        mailAddress = myPrinter.getEmailAddress();
        mailAddress = EcClientLibUtil.quoteForJsonString(mailAddress);
        mAccessKey = accessKey;
        mPrinterName = printerName;
        mMailAddress = mailAddress;
    }

    public
    String getUrl() throws EccPrintLogException {
        EcClientLib lib = new EcClientLib();

        // An initialisation failure is reported as code 10, and a nonzero GetPrintLogUri result is
        // thrown with that same code.
        if(!lib.Initialize()){
            throw new EccPrintLogException(10);
        }

        int result = lib.GetPrintLogUri(mMailAddress, mAccessKey, mClientId, mPrinterName);

        if(result!=0){
            throw new EccPrintLogException(result);
        }

        // The address is read from the library before Terminate runs.
        String ret = lib.mLogUri;

        lib.Terminate();
        return ret;
    }

    String mMailAddress;
    String mAccessKey;
    String mClientId;
    String mPrinterName;
}
