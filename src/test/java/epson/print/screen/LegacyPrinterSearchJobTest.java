/*
 * Drives two older printer-search screens, each opened by its intent action through a Screens
 * helper, against the app's print service that printService registers. Each test starts a screen
 * and waits up to ten seconds for StandInPrinter's name to appear. It then taps the first list row
 * and checks the finished screen's result. The finder hands back the printer id and opens a view
 * intent on the printer's address, while the search screen hands back a parcelled MyPrinter. The
 * screens field is shared so the @After method can close whatever a test opened, even after a
 * failed assertion.
 */
package epson.print.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static epson.maintain.activity.PrinterSelectionJobTest.phone;
import static epson.maintain.activity.PrinterSelectionJobTest.runUntil;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import epson.print.MyPrinter;
import epson.print.Screens;
import epson.print.service.EpsonService;
import standin.StandInPrinter;

/**
 * The older printer searches, started by their actions: they search through the print service,
 * and a tap hands back the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyPrinterSearchJobTest {

    /** The system binds the app's print service for the screens, asked for by its action or its class. */
    static void printService(Application app) {
        // The same binder is registered for both the action intent and the explicit class intent,
        // so a screen reaches this one service instance whichever way it asks to bind.
        Intent byAction = new Intent("epson.print.service.launch_epson_service").setPackage(app.getPackageName());
        // The service is built directly so that its onBind binder can be handed to the shadow
        // application; a later bind returns that binder.
        EpsonService service = Robolectric.buildService(EpsonService.class, byAction).create().get();
        IBinder binder = service.onBind(byAction);
        ComponentName name = new ComponentName(app, EpsonService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(byAction, name, binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, EpsonService.class), name, binder);
    }

    private Screens screens;

    @After
    public void closeScreens() {
        // Null when a test failed before it assigned screens, for instance inside phone() or
        // printService().
        if (screens != null) {
            screens.closeAll();
        }
    }

    @Test
    public void printerFinderHandsBackThePrinterAndOpensItsCloudPrintPage() throws Exception {
        Application app = phone();
        printService(app);
        screens = new Screens(intent -> null);
        // The action alone picks the screen, with an empty PRINTER_NAME extra; the instanceof
        // check confirms the action resolved to PrinterFinder.
        Activity finder = screens.start(new Intent("com.epson.launch_printerfinder_scr").putExtra("PRINTER_NAME", ""));
        assertTrue(finder instanceof PrinterFinder);

        // runUntil polls the screens for up to 10000 ms; a view showing the printer's name means
        // the search through the service has filled the list.
        assertTrue(runUntil(screens, 10000, () -> Screens.find(finder.getWindow().getDecorView(), StandInPrinter.name()) != null));
        ListView printers = finder.findViewById(android.R.id.list);
        // Row 0 is tapped through performItemClick with its position and adapter id, as a user's
        // tap would be; the test relies on StandInPrinter being the first row.
        printers.performItemClick(printers.getChildAt(0), 0, printers.getItemIdAtPosition(0));

        assertTrue(runUntil(screens, 10000, finder::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        assertEquals(StandInPrinter.id(), shadowOf(finder).getResultIntent().getStringExtra("PRINTER_ID"));
        // Besides returning the id, the tap starts an ACTION_VIEW intent, which the shadow
        // application records rather than opening a browser; its URL is built from the printer's
        // address.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://" + StandInPrinter.address() + "/PRESENTATION/EPSONCONNECT"), browser.getData());
    }

    @Test
    public void findsTheStandInPrinterThroughThePrintService() throws Exception {
        Application app = phone();
        printService(app);
        screens = new Screens(intent -> null);
        Activity search = screens.start(new Intent("com.epson.launch_search_printer_scr"));
        assertTrue(search instanceof SearchPrinterScr);

        assertTrue(runUntil(screens, 10000, () -> Screens.find(search.getWindow().getDecorView(), StandInPrinter.name()) != null));
        ListView printers = search.findViewById(android.R.id.list);
        printers.performItemClick(printers.getChildAt(0), 0, printers.getItemIdAtPosition(0));

        assertTrue(runUntil(screens, 10000, search::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // This screen returns a whole MyPrinter under "myprinter" rather than a bare id, so the
        // name, IP and printer id are each compared.
        MyPrinter chosen = shadowOf(search).getResultIntent().getParcelableExtra("myprinter");
        assertEquals(StandInPrinter.name(), chosen.getName());
        assertEquals(StandInPrinter.address(), chosen.getIp());
        assertEquals(StandInPrinter.id(), chosen.getPrinterId());
    }
}
