/*
 * Sets the app up to use StandInPrinter: choose saves it as the current printer, and printInto
 * starts PrinterServer with the paths the print service needs.
 */
package standin;

import android.content.Context;

import epson.print.MyPrinter;

import java.io.File;

/**
 * The stand-in printer as the tests set it up: the printer the app has chosen, and the one its
 * print service prints to.
 */
public final class PrinterHost {
    private PrinterHost() {
    }

    /** The stand-in printer (its server running) is the app's current local printer. */
    public static void choose(Context context) {
        // The printer is built from StandInPrinter's name, address, id and serial, and
        // setCurPrinter saves it as the app's current printer in this context.
        new MyPrinter(StandInPrinter.name(), StandInPrinter.address(), StandInPrinter.id(), StandInPrinter.serial())
                .setCurPrinter(context);
    }

    /** The app's print service runs for real, and the stand-in printer (its server running) keeps the pages it prints in PAGES. */
    public static void printInto(File pages) {
        // Both properties are set before PrinterServer.start, so they are already in place when
        // the server and the print service read them.
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("standin.printer.pages", pages.getPath());
        PrinterServer.start();
    }
}
