package epson.print.inkrpln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import epson.maintain.activity.MaintainBuyInkOnlineRegTask;
import epson.print.MyPrinter;
import epson.print.ThreeButtonDialog;
import standin.InkServer;
import standin.PrinterServer;
import standin.StandInPrinter;

/**
 * Ink offers from the maintenance screen with the stand-in printer selected, on a home Wi-Fi in a
 * country with ink delivery: after the printer is chosen the invitation for its serial opens the
 * landing page the ink server names; Buy Ink opens the store address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class InkOfferJobTest {
    /**
     * The tag under which the invitation activity adds its ThreeButtonDialog; finding the fragment
     * means the invitation is showing.
     */
    private static final String DIALOG_TAG = "three_button_dialog";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The value InkServer.start returns is put in this property, which tearDown clears.
        System.setProperty("standin.goepson.server", InkServer.start());
        String ip = PrinterServer.start();
        new MyPrinter(StandInPrinter.name(), ip, StandInPrinter.id(), StandInPrinter.serial()).setCurPrinter(context);
        // the phone on a home Wi-Fi with internet
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void invitationAfterChoosingThePrinterOpensTheLandingPage() throws Exception {
        InkRplnProgressDialog dialog = openInvitation();
        // button1 is the dialog's positive button.
        click(dialog, android.R.id.button1);

        Intent browser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals("/readyink/GB/landing", page.getPath());
        assertEquals(StandInPrinter.serial(),
                new String(Base64.decode(page.getQueryParameter("sn"), Base64.DEFAULT), "US-ASCII"));
    }

    @Test
    public void dontAskAgainEndsTheInvitations() throws Exception {
        InkRplnProgressDialog dialog = openInvitation();
        // button3 is the neutral button; pressing it finishes the activity at once.
        click(dialog, android.R.id.button3);
        assertTrue(dialog.isFinishing());

        InkRplnProgressDialog again = Robolectric.buildActivity(InkRplnProgressDialog.class,
                InkRplnProgressDialog.getStartIntent(context)).setup().get();
        // A second invitation finishes without adding the dialog, which shows the choice was kept
        // after the first activity ended.
        waitFor(() -> again.isFinishing() ? again : null);
        assertTrue(again.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null);
    }

    @Test
    public void readyInkOpensTheLandingPageTheServerNamesNow() throws Exception {
        // The invitation's button2 is pressed first; the landing page is then requested afresh
        // through JumpUrlProgressActivity.
        click(openInvitation(), android.R.id.button2);

        JumpUrlProgressActivity readyInk = Robolectric.buildActivity(JumpUrlProgressActivity.class,
                JumpUrlProgressActivity.getStartIntent(context)).setup().get();
        Intent browser = waitFor(() -> shadowOf(readyInk).getNextStartedActivity());
        assertEquals("/readyink/GB/landing", browser.getData().getPath());
    }

    @Test
    public void buyInkOpensTheStoreForThePrinter() throws Exception {
        MaintainBuyInkOnlineRegTask task = new MaintainBuyInkOnlineRegTask(RuntimeEnvironment.getApplication());
        // The task works in the background, so its result is polled from getUriEvent until a value
        // is set.
        task.loadData(MaintainBuyInkOnlineRegTask.URL_BUY_INK, PrinterServer.address());
        Uri store = waitFor(() -> task.getUriEvent().getValue() == null ? null : task.getUriEvent().getValue().getEventContent());

        assertEquals("go.vendor.example", store.getHost());
        assertEquals("buyink", store.getQueryParameter("CTC"));
        assertEquals("GB", store.getQueryParameter("CN2"));
        // The store link names the printer with its spaces turned into underscores and carries
        // only the first four characters of the serial.
        assertEquals(StandInPrinter.name().replace(" ", "_"), store.getQueryParameter("PRN"));
        assertEquals(StandInPrinter.serial().substring(0, 4), store.getQueryParameter("PSI4"));
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.goepson.server");
    }

    /** What the maintenance screen starts once the printer is chosen: the invitation shown. */
    private InkRplnProgressDialog openInvitation() throws Exception {
        InkRplnProgressDialog dialog = Robolectric.buildActivity(InkRplnProgressDialog.class,
                InkRplnProgressDialog.getStartIntent(context)).setup().get();
        // Returns once the dialog fragment has been added, which happens only after the activity's
        // background check.
        waitFor(() -> dialog.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG));
        return dialog;
    }

    private static void click(InkRplnProgressDialog dialog, int button) {
        ThreeButtonDialog three = (ThreeButtonDialog) dialog.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        three.getDialog().findViewById(button).performClick();
        // Idling after the click runs the work the button posted, so its effects are visible when
        // click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like a supplier but allowed to throw, so probes can call methods with checked exceptions.
     */
    private interface Probe<T> {
        T get() throws Exception;
    }

    /**
     * Up to 200 rounds of idling the main looper, probing and sleeping 50 ms, which is about ten
     * seconds; null means keep waiting, and the first non-null value is returned.
     */
    private static <T> T waitFor(Probe<T> probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static Intent waitForStarted(Activity activity) throws Exception {
        return waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }
}
