/*
 * Exercises memory-card reading and CIFS access. The card's contents are files under a temporary
 * folder, and the phone's shared storage is another, both set through standin.* system properties.
 * The UI tests walk MemcardTop → MemcardImageGrid → ConfirmReadMemcard → MemcardReadProgress by
 * building each next activity from the intent the previous one started. The static helpers poll
 * with a deadline, find views by text and locate grid cells and tagged dialogs. The last test
 * calls CifsAccess directly.
 */
package com.epson.memcardacc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.epson.mobilephone.common.wifidirect.ActivityConnectSimpleAP;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.print.R;
import standin.PrinterHost;
import standin.StorageHost;

/**
 * Reading photos from the printer's memory card to the phone: the card is the stand-in's folder,
 * the phone's shared storage the documents provider stand-in's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class MemcardReadJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File card;
    File phone;
    /**
     * One application context shared by all tests; setUp uses it to choose the printer.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        card = tmp.newFolder("card");
        phone = tmp.newFolder("phone");
        // The card and the phone storage are redirected to this test's folders; tearDown clears
        // these properties.
        System.setProperty("standin.memcard.dir", card.getPath());
        System.setProperty("standin.documents.dir", phone.getPath());
        PrinterHost.choose(context);
        StorageHost.install();
        // Granted so the read flow does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void tearDown() {
        // Also clears the user and password that two tests set, so later tests meet a card without
        // a password.
        for (String setting : new String[]{"dir", "user", "password"}) {
            System.clearProperty("standin.memcard." + setting);
        }
        System.clearProperty("standin.documents.dir");
    }

    /**
     * Polls with a 20 s deadline. Each round advances the main looper by 20 ms of virtual time and
     * sleeps 20 ms of real time so background threads can progress. A timeout fails the test with
     * the given description.
     */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A small JPEG of one colour gradient, written by the test. */
    static void photo(File file, int rgb) throws IOException {
        // Each pixel is rgb + x for its column, so the image is not one flat colour and files
        // written with different colours differ.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb + x);
            }
        }
        ImageIO.write(image, "jpg", file);
    }

    /** Clicks the view of the activity that shows this text, as a user would. */
    static void click(Activity activity, int textId) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
        // Fails when no view shows the text, or when performClick returns false because the view
        // has no click listener.
        assertTrue(activity.getString(textId) + " on screen", view != null && view.performClick());
    }

    /**
     * Depth-first search in child order; the first TextView whose whole text equals the string
     * wins, otherwise null.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next screen the activity started, opened as the app opens it. */
    static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> from, Class<T> screen)
            throws InterruptedException {
        // Waits for the start request, checks its target class and then consumes it.
        until(screen.getSimpleName(), () -> shadowOf(from.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Pausing and stopping the previous screen copies what the system does when a new activity
        // comes to the front.
        from.pause().stop();
        // The new screen is built from the very intent that was started, so its extras arrive as
        // the app sent them.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static int position(GridView grid, String name) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Index of the grid entry with this file name, or -1 while the grid has not loaded it.
            if (name.equals(((ImageFileListAdapter.FileInfoWithCheck) adapter.getItem(i)).getFileName())) {
                return i;
            }
        }
        return -1;
    }

    static void tap(GridView grid, String name) throws InterruptedException {
        // The grid fills in asynchronously, so the entry is first waited for.
        until(name, () -> position(grid, name) >= 0);
        int i = position(grid, name);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
    }

    /** The showing dialog of the DialogFragment with this tag, or null. */
    static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Null when the fragment is absent, has no dialog yet or its dialog is not showing, so
        // callers can poll with until.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void twoCardPhotosAreReadToThePhone() throws Exception {
        // Two photos at the top of DCIM and one in a subfolder, so reading has to cover a folder
        // opened in the grid.
        File dcim = new File(card, "MEMORYCARD/DCIM");
        photo(new File(dcim, "IMG_0001.JPG"), 0xff0000);
        photo(new File(dcim, "IMG_0002.JPG"), 0x00ff00);
        photo(new File(dcim, "100EPSON/IMG_0003.JPG"), 0x0000ff);

        ActivityController<MemcardTop> top = Robolectric.buildActivity(MemcardTop.class).setup();
        click(top.get(), R.string.memcard_read_button);
        ActivityController<MemcardImageGrid> gridScreen = next(top, MemcardImageGrid.class);
        GridView grid = gridScreen.get().findViewById(R.id.gridView1);
        // the photos carry no orientation tag: the cell shows the red photo, not the placeholder
        until("IMG_0001.JPG's thumbnail", () -> {
            int i = position(grid, "IMG_0001.JPG");
            Drawable shown = i < 0 ? null
                    : ((ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.thumbNail)).getDrawable();
            if (!(shown instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap cell = ((BitmapDrawable) shown).getBitmap();
            int centre = cell.getPixel(cell.getWidth() / 2, cell.getHeight() / 2);
            // Red high and blue low means the first photo's pixels are in the cell, not a
            // placeholder image.
            return Color.red(centre) > 200 && Color.blue(centre) < 100;
        });
        // Selects IMG_0001, opens the subfolder and selects IMG_0003; IMG_0002 stays unselected.
        tap(grid, "IMG_0001.JPG");
        tap(grid, "100EPSON");
        tap(grid, "IMG_0003.JPG");
        click(gridScreen.get(), R.string.str_next);

        ActivityController<ConfirmReadMemcard> confirmScreen = next(gridScreen, ConfirmReadMemcard.class);
        ConfirmReadMemcard confirm = confirmScreen.get();
        // the phone's folder is picked in the system's folder picker
        until("the folder question", () -> dialog(confirm, "dialog_saf_confirmation") != null);
        dialog(confirm, "dialog_saf_confirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the folder picker", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        // Answers the folder picker with StorageHost's picked folder, as the system picker would.
        shadowOf(confirm).receiveResult(shadowOf(confirm).getNextStartedActivity(), Activity.RESULT_OK, StorageHost.pickedFolder());
        // The size text contains "MB" only once the selected files have been measured, and only
        // then is copying started.
        until("the files' size", () -> ((TextView) confirm.findViewById(R.id.textFileSize)).getText().toString().contains("MB"));
        click(confirm, R.string.memcard_copy_button);

        ActivityController<MemcardReadProgress> progress = next(confirmScreen, MemcardReadProgress.class);
        until("the copy", progress.get()::isFinishing);
        assertEquals(MemcardReadProgress.RESULT_COMPLETE, shadowOf(progress.get()).getResultCode());
        // The copy creates a single folder under Pictures.
        File[] folders = new File(phone, "Pictures").listFiles();
        assertEquals(1, folders.length);
        // The subfolder's photo is stored as IMG_0000.JPG and IMG_0001 keeps its name, each byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(new File(dcim, "100EPSON/IMG_0003.JPG").toPath()),
                Files.readAllBytes(new File(folders[0], "IMG_0000.JPG").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(dcim, "IMG_0001.JPG").toPath()),
                Files.readAllBytes(new File(folders[0], "IMG_0001.JPG").toPath()));
        // Only the two selected photos were copied.
        assertEquals(2, folders[0].list().length);
    }

    @Test
    public void leavingTheConfirmationWhileThePrinterIsReconnectedCloses() {
        // the printer was last used on its own access point, which the phone is not on
        WiFiDirectManager.setConnectInfo(context, "DIRECT-AA", WiFiDirectManager.DEVICE_TYPE_PRINTER, "P");
        // The saved connection makes the confirmation screen start ActivityConnectSimpleAP for a
        // result at once.
        ActivityController<ConfirmReadMemcard> confirm = Robolectric.buildActivity(ConfirmReadMemcard.class).setup();
        assertEquals(ActivityConnectSimpleAP.class.getName(),
                shadowOf(confirm.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Taking the screen down while that reconnection is pending must complete without an
        // exception.
        confirm.pause().stop().destroy();
    }

    /** The password dialog of MemcardTop: its message, after filling in the user name and password and pressing OK. */
    static String answerPassword(FragmentActivity top, String user, String password) throws InterruptedException {
        // Waits for the dialog shown under the "password_dialog" tag.
        until("the password dialog", () -> {
            DialogFragment fragment = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("password_dialog");
            return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
        });
        android.app.AlertDialog dialog = (android.app.AlertDialog)
                ((DialogFragment) top.getSupportFragmentManager().findFragmentByTag("password_dialog")).getDialog();
        // The message is read before OK, so it describes why this prompt appeared.
        String message = ((TextView) dialog.findViewById(R.id.password_message)).getText().toString();
        ((TextView) dialog.findViewById(R.id.memcardUsername)).setText(user);
        ((TextView) dialog.findViewById(R.id.memcardPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the password dialog closed", () -> !dialog.isShowing());
        // Returns that earlier message; the caller learns the outcome of OK only from the next
        // prompt or screen.
        return message;
    }

    @Test
    public void aWrongCardPasswordIsAskedAgain() throws Exception {
        new File(card, "MEMORYCARD/DCIM").mkdirs();
        System.setProperty("standin.memcard.user", "epson");
        System.setProperty("standin.memcard.password", "secret");

        ActivityController<MemcardTop> top = Robolectric.buildActivity(MemcardTop.class).setup();
        click(top.get(), R.string.memcard_read_button);
        // The first prompt asks for input. After "wrong", the prompt reappears with the
        // incorrect-password message, and the right password opens the grid.
        assertEquals(context.getString(R.string.memcard_password_input_message), answerPassword(top.get(), "epson", "wrong"));
        assertEquals(context.getString(R.string.memcard_password_incorrect_message), answerPassword(top.get(), "epson", "secret"));
        next(top, MemcardImageGrid.class);
    }

    /** checkStorage reports a login failure, and with the right password the 1-based number of the first storage with a card. */
    @Test
    public void storageCheckReportsLoginFailureThenTheStorageWithACard() {
        new File(card, "USBSTORAGE").mkdirs();
        System.setProperty("standin.memcard.user", "epson");
        System.setProperty("standin.memcard.password", "secret");
        // The wrong password is set before init, so the first checkStorage logs in with it.
        CifsAccess.setSmbAuthInfo(new SmbAuthInfo("epson", "wrong"));
        CifsAccess cifs = CifsAccess.getInstance();
        // initDefault has to return nonzero before checkStorage is called here.
        assertNotEquals(0, cifs.initDefault(context, CifsAccess.STORAGE_SET_TYPE_GENERIC_MEMCARD_COPY));
        try {
            // With the wrong password checkStorage returns CHECK_STORAGE_ERROR, and getErrorCode
            // gives the login failure.
            assertEquals(CifsAccess.CHECK_STORAGE_ERROR, cifs.checkStorage());
            assertEquals(CifsAccess.CIFS_ERROR_LOGIN_FAILURE, cifs.getErrorCode());
            CifsAccess.setSmbAuthInfo(new SmbAuthInfo("epson", "secret"));
            // With the right password the USBSTORAGE folder's storage is reported as 2.
            assertEquals(2, cifs.checkStorage());
        } finally {
            // free runs in finally, so the shared instance is released even when an assertion
            // fails.
            cifs.free();
        }
    }
}
