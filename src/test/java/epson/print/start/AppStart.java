/*
 * Runs the app from its launcher intent inside Robolectric and plays a user's session step by
 * step. start() first prepares the host: real bound services, the standin servers, a Wi-Fi network
 * with internet, no Wi-Fi Direct or credential service, and optional Bluetooth LE. It then runs
 * act, settle and show for each action in start.actions. The stack and sent deques mirror the back
 * stack: open pushes a controller with its starting intent, and settle pops finished screens,
 * passing their results down with the matching request. settle also stands in for Android: it
 * opens recorded starts, runs services, answers pickers and permission requests, and reports
 * loaded pages to WebViewClients.
 */
package epson.print.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's start under Robolectric (the host here): launches the manifest's launcher activity, follows the
 * activities and services it starts, prints what each screen shows and saves a screenshot PNG of it in app/target/start/.
 * Not a test: the README's start command runs it on its own (-Dtest=AppStart); the test run leaves it out.
 *
 * -Dstart.actions=A;B;... are done one after another, as a user would:
 *   a text (a button, row or menu label on the screen) clicks it; "back" presses back (a disabled control is not clicked);
 *   "type:TEXT" types into the first empty text field (none empty: replaces the first one's text); "wait:MS" waits;
 *   "item:N" taps the N-th item (from 1) of the list or grid on screen;
 *   "pick:FILE,FILE" answers the system photo picker with these files (the document picker with the first).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w320dp-h960dp", shadows = standin.PlayServices.class) // a tall phone with Google Play services: home shows its whole menu
public class AppStart {
    /**
     * The head of the deque is the screen in front: push and peek both work at the head, so
     * stack.peek() is always the screen that actions go to.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The intents the screens on the stack were started with, as their callers sent them. */
    private final Deque<Intent> sent = new ArrayDeque<>();
    private final File out = new File("target/start");
    /**
     * Screenshot counter, incremented before each save, so the first file is screen-01.png.
     */
    private int shot;
    /**
     * The picker request waiting for a pick: action. It is null when no picker is open and is
     * reset once answered, so a second pick: does nothing.
     */
    private Intent photoPickerRequest;
    /** The page each web view last told the app about. */
    private final java.util.Map<android.webkit.WebView, String> pages = new java.util.WeakHashMap<>();

    @Test
    public void start() throws Exception {
        out.mkdirs();
        // bound services (the print service) run for real, as on a device
        System.setProperty("robolectric.bindRealServices", "true");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        standin.PrinterServer.start();
        System.setProperty("standin.goepson.server", standin.InkServer.start()); // the vendor's redirect and ink servers
        standin.StorageHost.install();
        standin.AndroidKeyStoreHost.install();
        // the device is on Wi-Fi (the host's default network has no type name, which the logger reads)
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // its Wi-Fi network reaches the internet, as on a phone online
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        // Capabilities are built through the shadow and attached to the active network, so both
        // NetworkInfo and NetworkCapabilities checks see connected, validated Wi-Fi with internet.
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).setLinkUpstreamBandwidthKbps(10000);
        shadowOf(wifi).setLinkDownstreamBandwidthKbps(50000);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // no other Wi-Fi access point in range
        shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.WIFI_SERVICE)).setScanResults(new java.util.ArrayList<>());
        // the phone has no Wi-Fi Direct
        ((org.robolectric.shadows.ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication()
                .getBaseContext())).removeSystemService(android.content.Context.WIFI_P2P_SERVICE);
        // and no credential provider (Robolectric's never answers), so the app's reset of its Google sign-in fails at once
        ((org.robolectric.shadows.ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication()
                .getBaseContext())).removeSystemService(android.content.Context.CREDENTIAL_SERVICE);
        // -Dstart.ble=SSID: the phone is on the Wi-Fi network SSID, with Bluetooth LE and location on, and the
        // stand-in printer beside it (standin.printer.wlan= : on no network yet) answers its Wi-Fi setup over Bluetooth
        if (System.getProperty("start.ble") != null) {
            // The network, location and BLE host are set up only when start.ble is given;
            // otherwise they stay at Robolectric's defaults.
            com.epson.mobilephone.common.wifidirect.WifiHostAccess.join(System.getProperty("start.ble"), "0a:00:00:00:00:01");
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).setLocationEnabled(true);
            com.epson.mobilephone.common.ble.BleHost.install();
        }
        // The launcher gets 3 s to settle, longer than the 2 s between actions, and its first
        // screen is shown before any action runs.
        open(launcher);
        settle(3000);
        show();
        String actions = System.getProperty("start.actions", "");
        for (String action : actions.split(";")) {
            // Splitting on ';' leaves empty pieces for a trailing or doubled separator, and an
            // unset property gives one empty piece; these are skipped.
            if (action.trim().isEmpty()) continue;
            System.out.println("\n>>> " + action);
            act(action.trim());
            settle(2000);
            show();
        }
    }

    private void open(Intent intent) throws Exception {
        String cls;
        // An explicit component names the class directly; an implicit intent is resolved through
        // the package manager, which resolves it only to this app's activities.
        if (intent.getComponent() != null) {
            cls = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            // With nothing to resolve the intent, some system screens are played here, but only
            // when a screen on the stack can take the answer. The folder picker answers at once
            // with StorageHost's folder.
            if (info == null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction()) && !stack.isEmpty()) {
                Intent picked = standin.StorageHost.pickedFolder();
                System.out.println("[start] the system's folder picker answers " + picked.getData());
                shadowOf(stack.peek().get()).receiveResult(intent, Activity.RESULT_OK, picked);
                return;
            }
            // Document and photo pickers are left open: the request is kept until a pick: action
            // answers it.
            if (info == null && Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) && !stack.isEmpty()) {
                photoPickerRequest = intent;
                System.out.println("[start] the system document picker is open: answer with pick:FILE");
                return;
            }
            if (info == null && android.provider.MediaStore.ACTION_PICK_IMAGES.equals(intent.getAction()) && !stack.isEmpty()) {
                photoPickerRequest = intent;
                System.out.println("[start] the system photo picker is open: answer with pick:FILE,FILE");
                return;
            }
            if (info == null && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && !stack.isEmpty()) {
                // the system's permission dialog: the user allows
                Activity asking = stack.peek().get();
                org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
                System.out.println("[start] the system asks for " + java.util.Arrays.toString(asked.requestedPermissions) + ": allowed");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // A new int array holds 0, PackageManager.PERMISSION_GRANTED, for every
                // permission, matching the grant made to the application just before.
                int[] granted = new int[asked.requestedPermissions.length];
                asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                return;
            }
            // Any other unresolved intent is dropped with a message, and the current screen stays
            // on top.
            if (info == null) {
                System.out.println("[start] nothing here answers " + intent + " (another app or the system)");
                return;
            }
            cls = info.activityInfo.name;
        }
        Class<? extends Activity> c;
        try {
            // A class that cannot be loaded is reported and skipped, so the run goes on with the
            // current screen.
            c = Class.forName(cls).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] " + cls + " is not built yet (build-tools/left-out.txt)");
            return;
        }
        System.out.println("[start] opens " + cls);
        // The lifecycle follows Android's order: the covered screen pauses, the new one is
        // created, started, resumed and focused, and then the covered one stops.
        ActivityController<? extends Activity> covered = stack.peek();
        if (covered != null) covered.pause();
        // sent is pushed together with stack so the two keep the same depth; settle pops them
        // together.
        sent.push(intent);
        // The activity gets a copy of the intent, so the request kept in sent is not changed by
        // the screen.
        stack.push(Robolectric.buildActivity(c, new Intent(intent)).setup().windowFocusChanged(true)); // as on a device, the new screen gets the window focus
        if (covered != null) covered.stop(); // the screen it covers is stopped
    }

    /** Runs the main looper for up to ms, opening started activities and closing finished ones. */
    private void settle(long ms) throws Exception {
        // The deadline is wall-clock time, while each idle pass also moves the looper clock 50 ms.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Everything due on the main looper runs first, so the checks below see what it
            // started or finished.
            shadowOf(Looper.getMainLooper()).idle();
            // An empty stack means the app has closed, and nothing is left to drive.
            if (stack.isEmpty()) return;
            Activity top = stack.peek().get();
            // Starts recorded on the application are taken before those on the top activity. Each
            // one is opened and the loop starts over, so a chain of starts is followed one per
            // pass.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                open(next);
                continue;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // (Robolectric lists a bound service there too; one bound for real, such as the print service, runs already)
            java.util.Map<?, ?> bound = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(
                    shadowOf(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
            if (service != null && !bound.containsKey(service.getComponent())) {
                // as Android does, the started service runs (an IntentService handles the intent on its own worker thread)
                System.out.println("[start] starts service " + service.getComponent().getClassName());
                // startCommand(0, 1) passes no flags and start id 1 to the newly created service.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
                        .create().startCommand(0, 1);
                continue;
            }
            android.webkit.WebView web = first(top.getWindow().getDecorView(), android.webkit.WebView.class);
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            // Only the first shown WebView is checked. pages.put returns the previous URL, so the
            // callbacks fire once for each new URL rather than on every pass.
            if (url != null && !url.equals(pages.put(web, url)) && shadowOf(web).getWebViewClient() != null) {
                // as a phone's web engine does, the app hears that the page it loaded started and finished
                shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                continue;
            }
            if (top.isFinishing()) {
                // as Android does: the result is the one set when the screen finished
                int resultCode = shadowOf(top).getResultCode();
                Intent resultData = shadowOf(top).getResultIntent();
                stack.pop().close();
                Intent request = sent.pop();
                System.out.println("[start] closed " + top.getClass().getName());
                // A screen beneath that is itself finishing gets no result here; the next pass
                // closes it in turn.
                if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                    // the screen under it comes back (onRestart, onStart), gets the result, and is resumed unless that finished it
                    Activity under = stack.peek().restart().get();
                    shadowOf(under).receiveResult(request, resultCode, resultData);
                    // A screen that finishes in onActivityResult is not resumed; the next pass
                    // pops it.
                    if (!under.isFinishing()) stack.peek().resume();
                }
                continue;
            }
            // With nothing to do, the loop sleeps 50 ms of real time and moves the looper 50 ms,
            // so delayed posts become due about as on a device. For example, a 500 ms post runs
            // after about ten idle passes.
            Thread.sleep(50);
            // the main looper's clock goes on with real time, as on a device (screens post delayed work)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    private void act(String action) throws Exception {
        // Actions that arrive after the app has closed are ignored.
        if (stack.isEmpty()) return;
        Activity top = stack.peek().get();
        if (action.equals("back")) {
            // back goes to the top activity's onBackPressed, not to a dialog showing over it.
            top.onBackPressed();
        } else if (action.startsWith("wait:")) {
            // wait:MS settles for MS on top of the 2 s settle that start() runs after each action.
            // A value that is not a number throws NumberFormatException and ends the run.
            settle(Long.parseLong(action.substring(5)));
        } else if (action.startsWith("pick:") && photoPickerRequest != null) {
            // the system photo picker answers with these files
            String[] files = action.substring(5).split(",");
            // The first file creates the ClipData and each further file is added as another item,
            // all as file: URIs.
            android.content.ClipData clip = android.content.ClipData.newRawUri("", android.net.Uri.fromFile(new File(files[0])));
            for (int i = 1; i < files.length; i++) clip.addItem(new android.content.ClipData.Item(android.net.Uri.fromFile(new File(files[i]))));
            Intent picked = new Intent();
            picked.setClipData(clip);
            // For the document picker, the first file is copied into DocumentTreeProvider's
            // folder, replacing a file of the same name, and is answered as a document URI under
            // the primary: prefix of that provider.
            if (Intent.ACTION_OPEN_DOCUMENT.equals(photoPickerRequest.getAction())) {
                // the document picker hands out the file from the phone's shared storage
                File shared = new File(standin.DocumentTreeProvider.folder(), new File(files[0]).getName());
                java.nio.file.Files.copy(new File(files[0]).toPath(), shared.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                picked.setData(android.provider.DocumentsContract.buildDocumentUri(standin.DocumentTreeProvider.AUTHORITY, "primary:" + shared.getName()));
            }
            // The answer goes to the current top screen with the kept request, and the request is
            // then cleared.
            shadowOf(top).receiveResult(photoPickerRequest, Activity.RESULT_OK, picked);
            photoPickerRequest = null;
        } else if (action.startsWith("item:")) {
            // taps the N-th item (from 1) of the list or grid on screen, such as a picture without text
            android.widget.AdapterView<?> list = first(topView(), android.widget.AdapterView.class);
            // N counts from 1 across the whole adapter, while getChildAt counts only attached
            // rows, so the first visible position is subtracted. For example, item:5 with rows
            // shown from position 3 taps child 1. An off-screen item or a missing list gives null
            // and only a message.
            int pos = Integer.parseInt(action.substring(5)) - 1;
            View v = list == null ? null : list.getChildAt(pos - list.getFirstVisiblePosition());
            if (v == null) System.out.println("[start] no item " + (pos + 1) + " on screen");
            else list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else if (action.startsWith("type:")) {
            // An empty field is preferred, so successive type: actions fill a form's fields in
            // order; once all are filled, the first field is replaced.
            EditText e = findEmptyEdit(topView(), true);
            if (e == null) e = findEmptyEdit(topView(), false); // none empty: the user replaces the first field's text
            if (e == null) System.out.println("[start] no text field");
            else e.setText(action.substring(5));
        } else {
            // Three passes widen the match from push buttons (not check boxes or switches) to
            // clickable views to any view, so a button wins over a tab or title with the same
            // words.
            View v = findText(topView(), action, 0); // a push button first (a tab may say the same), then a clickable view
            if (v == null) v = findText(topView(), action, 1); // (a screen's title label may say the same)
            if (v == null) v = findText(topView(), action, 2);
            android.view.Menu menu = shadowOf(top).getOptionsMenu();
            // The options menu is searched only when no view matched.
            android.view.MenuItem item = v == null && menu != null ? find(menu, action) : null;
            if (item != null && item.isEnabled()) {
                top.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item); // as the system does: the fragments' items too
            } else if (item != null) {
                System.out.println("[start] \"" + action + "\" is disabled"); // a user can't tap it
            } else if (v == null) {
                System.out.println("[start] no \"" + action + "\" on screen");
            } else {
                while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
                if (!v.isEnabled()) {
                    System.out.println("[start] \"" + action + "\" is disabled"); // a user can't tap it
                } else if (v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                } else {
                    v.performClick();
                }
            }
        }
    }

    private static android.view.MenuItem find(android.view.Menu menu, String title) {
        // Returns the first item whose title equals the text, ignoring case; only the menu's
        // top-level items are searched, not submenus.
        for (int i = 0; i < menu.size(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        return null;
    }

    /** The view a user sees on top: the showing dialog, else the top activity's window. */
    private View topView() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog is used only while it is showing and has a window; a dismissed dialog
        // stays recorded and is passed over.
        if (d != null && d.isShowing() && d.getWindow() != null) return d.getWindow().getDecorView();
        // Callers reach this point only with a screen on the stack.
        Activity top = stack.peek().get();
        if (top instanceof FragmentActivity) {
            // The dialogs of support DialogFragments are checked in fragment manager order, and
            // the first one showing wins.
            for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    return ((DialogFragment) f).getDialog().getWindow().getDecorView();
                }
            }
        }
        return top.getWindow().getDecorView();
    }

    /** level 0: push buttons only; 1: clickable views only; 2: any view. */
    private static View findText(View v, String text, int level) {
        // Views that are not visible are skipped together with all their children, so hidden text
        // never matches.
        if (v.getVisibility() != View.VISIBLE) return null;
        // && binds tighter than ||, so this reads: level 2, or level 1 with a clickable view, or a
        // push button at any level. CompoundButton is left out so check boxes and switches do not
        // count as buttons.
        if (level == 2 || level == 1 && v.isClickable() || v instanceof android.widget.Button && !(v instanceof CompoundButton)) {
            // Text is trimmed and compared ignoring case; a content description lets icon-only
            // views match too.
            if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
            if (text.equalsIgnoreCase(String.valueOf(v.getContentDescription()))) return v;
        }
        // The search is depth first in child order, so the earliest match in layout order wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findText(((ViewGroup) v).getChildAt(i), text, level);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The first shown view of this kind (a list or grid, a web view). */
    private static <T extends View> T first(View v, Class<T> kind) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // The view itself is checked before its children, so nested lists return the outer one.
        if (kind.isInstance(v)) return kind.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = first(((ViewGroup) v).getChildAt(i), kind);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static EditText findEmptyEdit(View v, boolean empty) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // With empty false, any shown EditText matches, which gives the first field in layout
        // order.
        if (v instanceof EditText && (!empty || ((EditText) v).getText().length() == 0)) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText r = findEmptyEdit(((ViewGroup) v).getChildAt(i), empty);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Prints the top screen's texts and controls and saves its screenshot. */
    private void show() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("[start] the app has closed");
            return;
        }
        Activity top = stack.peek().get();
        View root = topView();
        // The header marks when the dumped root is a dialog rather than the activity's window.
        System.out.println("=== " + top.getClass().getName() + " \"" + top.getTitle() + "\""
                + (root != top.getWindow().getDecorView() ? " (dialog on top)" : ""));
        dump(root, "  ");
        // A root that has not been laid out has zero size, and createBitmap rejects that, so such
        // screens are printed without a screenshot.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // %02d pads the number to two digits, so the third shot is screen-03.png; from 100 on,
            // the number takes three digits.
            File f = new File(out, String.format("screen-%02d.png", ++shot));
            try (FileOutputStream o = new FileOutputStream(f)) {
                // PNG is lossless, so the quality argument of 100 changes nothing.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("[start] screenshot " + f.getAbsolutePath());
        }
    }

    private static void dump(View v, String indent) {
        // Hidden views and their subtrees are left out of the printout.
        if (v.getVisibility() != View.VISIBLE) return;
        String kind = v.getClass().getSimpleName();
        // CompoundButton and EditText are TextViews too, so they are tested first, to print check
        // state or the quoted field text. A plain TextView prints only when it has text, marked
        // with its class when clickable.
        if (v instanceof CompoundButton) {
            System.out.println(indent + "[" + kind + (((CompoundButton) v).isChecked() ? " on" : " off") + "] "
                    + ((TextView) v).getText());
        } else if (v instanceof EditText) {
            System.out.println(indent + "[" + kind + "] \"" + ((EditText) v).getText() + "\"");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + (v.isClickable() ? "[" + kind + "] " : "") + ((TextView) v).getText());
        } else if (v instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) v).getLastLoadedUrl() != null) {
            // Robolectric draws no web page: the address of the page loaded stands for it
            System.out.println(indent + "[" + kind + "] " + shadowOf((android.webkit.WebView) v).getLastLoadedUrl());
        } else if (v.isClickable() && v.getContentDescription() != null) {
            System.out.println(indent + "[" + kind + "] " + v.getContentDescription());
        }
        if (v instanceof ViewGroup) {
            // Children keep the same indent, so the printout is a flat list in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
