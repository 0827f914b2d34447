/*
 * Passes Wi-Fi Direct printer list callbacks to a PrinterInfoBuilder: each object is cast to
 * MyPrinter, given the new id as its printer index, then appended or swapped in.
 */
package epson.print.widgets;

import com.epson.mobilephone.common.wifidirect.WiFiDirectPrinterListUtils;

import epson.print.MyPrinter;

public class ListControlHelper implements WiFiDirectPrinterListUtils.ListController{
	PrinterInfoBuilder builder;
	public ListControlHelper(PrinterInfoBuilder builder){
		this.builder = builder;
	}
	@Override
	public void addPrinter(Object obj, int printerId) {
		MyPrinter _printer = (MyPrinter)obj;
		_printer.setPrinterIndex(printerId);
		builder.addPrinter(_printer);
	}

	@Override
	public void replacePrinter(int oldPrinterId, Object obj, int newPrinterId) {
		MyPrinter _printer = (MyPrinter)obj;
		_printer.setPrinterIndex(newPrinterId);
		// oldPrinterId is used as the list position in the builder, so printer ids must match
		// positions in its data.
		builder.replacePrinter(_printer, oldPrinterId);
	}

}
