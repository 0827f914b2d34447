/*
 * Drives the cloud-service registration that starts at MaintainActivity's remote print option,
 * using the Screens helper and the printer whose address StandInPrinter.address() gives. setUp
 * points HTTPS for other hosts at a closed loopback port and puts the admin password in a system
 * property, and tearDown clears both. One test follows a user's run to the unreachable-service
 * message. afterThePassedCheck rebuilds, from the printer's SOAP answer, the state a passed check
 * leaves in ECParameterValue and opens the admin login, which the password tests then answer.
 * printerStatus reads the printer's service state the same SOAP way, and the last test checks how
 * IAHttpClient treats self-signed certificates on two local servers.
 */
package epson.epsonconnectregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import epson.common.httpclient.IAHttpClient;
import epson.maintain.activity.MaintainActivity;
import epson.print.R;
import epson.print.Screens;
import standin.AndroidKeyStoreHost;
import standin.CloudService;
import standin.PrinterHost;
import standin.StandInPrinter;
import standin.WsConfigHandler;

/**
 * Registration of the stand-in printer with the cloud printing service, from the maintenance
 * screen's "Remote print settings". The service's own availability check can't be reached here, so
 * a user's run stops at the code's message for that; the steps after it (admin login, turning the
 * service on, the registration page) run against the printer from where a passed check hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterRegistrationJobTest {

    /**
     * Put into the system property in setUp; the tests type it as the right admin password and
     * "wrong-pass" as a wrong one.
     */
    private static final String PASSWORD = "right-admin-pass";

    /**
     * Each intent handed to the answer function, in order; the second test expects the first to be
     * the view intent for the registration page, and the third expects the list to stay empty.
     */
    private final List<Intent> browser = new ArrayList<>();
    /**
     * The answer function records the intent and answers null.
     */
    private final Screens screens = new Screens(intent -> {
        browser.add(intent);
        return null;
    });
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // HTTPS to other hosts (the cloud's check) goes to a port of this machine that nobody
        // answers, as when the service can't be reached; the printer is at 127.0.0.1, not proxied.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket was bound to a free loopback port and is closed when the try block ends,
            // so nothing listens on that port and connections made through this proxy are refused.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(s.getLocalPort()));
        }
        System.setProperty("standin.printer.admin.password", PASSWORD);
        // Runs before each test; the second test leaves printerStatus at
        // ERROR_PRINTER_EC_REGISTERED, while the first and third expect ERROR_NONE after their
        // run.
        AndroidKeyStoreHost.install();
        WsConfigHandler.reset();
        PrinterHost.choose(app);
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so the proxy and password settings are removed here or
        // they would reach later tests in the same JVM.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("standin.printer.admin.password");
    }

    /**
     * Returns the latest platform AlertDialog only while it is still showing, so a dismissed
     * dialog from an earlier step doesn't end a wait.
     */
    private static AlertDialog shownAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void registrationStopsAtTheMessageThatTheServiceCannotBeReached() throws Exception {
        screens.start(new Intent(app, MaintainActivity.class));
        // The option is clicked only after it is enabled, with up to 10 seconds allowed for that.
        assertTrue(screens.runUntil(10000, () -> screens.top().findViewById(R.id.epsonconnect_option).isEnabled()));

        screens.click("Remote print settings");
        // The 40-second limit covers the check's attempt to reach the cloud service through the
        // refused proxy before the alert appears.
        assertTrue(screens.runUntil(40000, () -> shownAlert() != null));

        // The alert belongs to ActivityECConfiguration, which the click opened over
        // MaintainActivity.
        assertTrue(screens.top() instanceof ActivityECConfiguration);
        AlertDialog dialog = shownAlert();
        assertEquals(app.getString(R.string.ec_registration_dialog_communication_error),
                ((TextView) dialog.findViewById(R.id.epsonconnect_msg_tv)).getText().toString());
        // The negative button leaves the registration screen for MaintainActivity, and the
        // printer's state must still be ERROR_NONE.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(screens.runUntil(5000, () -> screens.top() instanceof MaintainActivity));
        assertEquals(ECStatus.ERROR_NONE, printerStatus());
    }

    @Test
    public void theRightAdminPasswordTurnsTheServiceOnAndOpensTheRegistrationPage() throws Exception {
        ActivityECConfiguration activity = afterThePassedCheck();

        typeAdminPassword(activity, PASSWORD);
        // After the right password the next dialog is an appcompat AlertDialog, which shownAlert
        // doesn't return, so it is found through ShadowDialog.
        assertTrue(screens.runUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        androidx.appcompat.app.AlertDialog enabled = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ec_enabled_message),
                ((TextView) enabled.findViewById(android.R.id.message)).getText().toString());
        // Its positive button sends the registration page out as a view intent, which the answer
        // function records in browser.
        enabled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screens.runUntil(5000, () -> !browser.isEmpty()));

        Uri page = browser.get(0).getData();
        assertEquals(Intent.ACTION_VIEW, browser.get(0).getAction());
        // The page must lie under /nsetup/ and carry from=printerfinder in its query.
        assertTrue(page.getPath(), page.getPath().startsWith("/nsetup/"));
        assertEquals("printerfinder", page.getQueryParameter("from"));
        // the page's address as the browser reads it (Uri.Builder.authority encodes the port's ':')
        URL url = new URL(page.getScheme() + "://" + page.getAuthority() + page.getEncodedPath() + "?" + page.getEncodedQuery());
        // Fetches that page over the network; its HTML must contain the value
        // CloudService.printerMail() returns.
        String html = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains(CloudService.printerMail()));
        // The registration screen finishes once the page is sent, and the printer now reports
        // ERROR_PRINTER_EC_REGISTERED.
        assertTrue(activity.isFinishing());
        assertEquals(ECStatus.ERROR_PRINTER_EC_REGISTERED, printerStatus());
    }

    @Test
    public void aWrongAdminPasswordIsAskedForAgain() throws Exception {
        ActivityECConfiguration activity = afterThePassedCheck();

        typeAdminPassword(activity, "wrong-pass");
        // A failed login shows the password dialog again with the login_failed string as its TITLE
        // argument; passwordDialog is null while no such dialog shows, so it is checked before its
        // arguments are read.
        assertTrue(screens.runUntil(10000, () -> passwordDialog(activity) != null
                && app.getString(R.string.login_failed).equals(passwordDialog(activity).requireArguments().getString("TITLE"))));

        // Nothing changed on the printer and no page was opened.
        assertEquals(ECStatus.ERROR_NONE, printerStatus());
        assertTrue(browser.isEmpty());
    }

    @Test
    public void afterTheUserConfirmsThePrintersSelfSignedCertificateOnlyThatOneIsAccepted() throws Exception {
        HttpsServer printer = selfSignedServer();
        HttpsServer other = selfSignedServer();
        try {
            // the first try fails (the cause of the dialog); the retry after its OK reaches the printer
            assertThrows(SSLHandshakeException.class, () -> new IAHttpClient().execute(get(printer)));
            assertEquals(200, new IAHttpClient(true).execute(get(printer)).getResponseCode());
            // A second server's different self-signed certificate must still be refused by
            // IAHttpClient(true) after the first server's certificate was accepted.
            assertThrows(SSLHandshakeException.class, () -> new IAHttpClient(true).execute(get(other)));
        } finally {
            // Both servers stop with no delay, whether the asserts passed or not.
            printer.stop(0);
            other.stop(0);
        }
    }

    /** An HTTPS server on this machine with a new self-signed certificate (not for its address). */
    private static HttpsServer selfSignedServer() throws Exception {
        File keys = new File(Files.createTempDirectory("printer-cert").toFile(), "cert.p12");
        // keytool from the running JDK writes an RSA key pair with a self-signed certificate into
        // a PKCS12 file, and the store password "printer" also serves as the key password; exit
        // code 0 is required before the file is read.
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-dname", "CN=printer", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "printer").inheritIO().start().waitFor());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keys, "printer".toCharArray()), "printer".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // The key manager serves that certificate, while the null trust managers and random source
        // leave SSLContext on its defaults.
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes a free loopback port, read back later through getAddress; a backlog of 0
        // leaves the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // Every path answers 200 with length -1, which means no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static IAHttpClient.HttpGet get(HttpsServer server) {
        return new IAHttpClient.HttpGet("https://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Opens the registration screen, lets its check end (here at the unreachable service) and
     * goes on as a passed check does: with what the printer answers to the check's request, the
     * admin login it asks for.
     */
    private ActivityECConfiguration afterThePassedCheck() throws Exception {
        Activity top = screens.start(new Intent(app, ActivityECConfiguration.class));
        // The screen's own check runs first and ends at the communication-error alert, as in the
        // first test, and that alert is left as it is.
        assertTrue(screens.runUntil(40000, () -> shownAlert() != null));
        ActivityECConfiguration activity = (ActivityECConfiguration) top;

        Uri root = activity.getBaseUrl(false);
        SoapAUTHENTICATIONDataInfo auth = new SoapAUTHENTICATIONDataInfo();
        // SoapAUTHENTICATIONDataInfo reads admin mode, MAC address, random-password and SHA-256
        // support from the printer's reply to the check's GET request.
        auth.parseXml(new ByteArrayInputStream(getRequest(activity, root)));
        // getInstance returns a shared instance, so the fields a passed check would set are set
        // here, and HTTPS, the SSL-failure flag and the session id are reset so no earlier test's
        // values carry over.
        ECParameterValue value = ECParameterValue.getInstance();
        value.setRootUri(root);
        value.setAdminMode(auth.isAdminMode());
        value.setMacAddress(auth.getMacAddress());
        value.setRandomPassword(auth.isRandomPassword());
        value.setSupportSha256(auth.isSupportSha256());
        value.setHttpsRequired(false);
        value.setSslVerifyFailure(false);
        value.setAuthSessionId(null);
        // The printer must ask for an admin login, or the steps after it would not be reached.
        assertTrue(value.isAdminMode());

        // Hands on to the admin login as a passed check does, then waits for the password dialog
        // and checks its message.
        activity.mAdminLoginManager.willAdminLogin(value.isAdminMode());
        assertTrue(screens.runUntil(5000, () -> passwordDialog(activity) != null));
        assertEquals(app.getString(R.string.ec_adminpassword_uk_msg),
                ((TextView) passwordDialog(activity).requireDialog().findViewById(R.id.message_text_pass)).getText().toString());
        return activity;
    }

    /** The printer's answer to the check's request (SoapRequestFactory.createGetRequest). */
    private static byte[] getRequest(Activity activity, Uri root) throws Exception {
        // The endpoint is the root plus the configuration-service path, and the body is the same
        // SOAP GET the check builds, sent as SOAP content with a plain IAHttpClient.
        Uri endpoint = Uri.withAppendedPath(root, ECBaseTask.BASE_URI_CONFIG_SERVICE);
        IAHttpClient.HttpPost post = new IAHttpClient.HttpPost(endpoint.toString());
        post.setContentType(ECBaseTask.CONTENT_TYPE_SOAP);
        post.setEntity(SoapRequestFactory.createGetRequest(activity, endpoint).getBytes(StandardCharsets.UTF_8));
        IAHttpClient.HttpResponse response = new IAHttpClient().execute(post);
        // Any code other than 200 fails the test here, before the body reaches a parser.
        assertEquals(200, response.getResponseCode());
        return response.getEntity().toByteArray();
    }

    /** How the printer's cloud service stands, read as the check reads it. */
    private ECStatus printerStatus() throws Exception {
        // Any activity serves as the Context for the SOAP request; MaintainActivity is started
        // only when no screen is on top.
        Activity any = screens.top() != null ? screens.top() : screens.start(new Intent(app, MaintainActivity.class));
        SoapWEBSETUPDataInfo webSetup = new SoapWEBSETUPDataInfo();
        // Plain HTTP to StandInPrinter.address() rather than the registration screen's base URL,
        // so this also works after that screen has finished.
        webSetup.parseXml(new ByteArrayInputStream(getRequest(any, Uri.parse("http://" + StandInPrinter.address()))));
        return webSetup.checkECPrinterStatus();
    }

    private static DialogFragment passwordDialog(FragmentActivity activity) {
        // Returns the fragment only while its dialog is showing; the null otherwise is what the
        // waits read as "not yet".
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PASS_INPUT_DIALOG");
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    private void typeAdminPassword(FragmentActivity activity, String password) {
        // Requires the password dialog to be showing, because passwordDialog returns null
        // otherwise and this line then throws NullPointerException.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) passwordDialog(activity).requireDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_pass)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
