/*
 * Answers whether a printer model is supported over a given interface type by passing the model
 * name and interface type to a new MenudataAdapter bound to the caller's context on each call. A
 * single lazily created shared instance serves all callers.
 */
package epson.common;

import android.content.Context;

import epson.print.MenudataAdapter;

public class CheckSupportedPrinterHelper {

    private static CheckSupportedPrinterHelper checkSupportedPrinterHelperInstance = null;

    private CheckSupportedPrinterHelper() {}

    public static CheckSupportedPrinterHelper getInstance() {
        if(checkSupportedPrinterHelperInstance == null){
            checkSupportedPrinterHelperInstance = new CheckSupportedPrinterHelper();
        }
        return checkSupportedPrinterHelperInstance;
    }

    public boolean isSupported(Context context, String ModelName, int interfaceType){
        MenudataAdapter menudataAdapter = new MenudataAdapter();
        menudataAdapter.setContext(context);
        return menudataAdapter.isPrinterSupported(ModelName,interfaceType);
    }
}
