/*
 * Runs the share-to-app path end to end with Screens. share() writes a JPEG and wraps it in an
 * ACTION_SEND intent. The first test takes it through the licence and usage-data questions to a
 * one-page preview. The second opens a photo preview first and checks that a share arriving in its
 * own Screens is refused by ActivityViewImageSelectGate until that preview is closed.
 */
package com.epson.iprint.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import epson.print.ActivityViewImageSelect;
import epson.print.PhotoLibrary;
import epson.print.Screens;
import epson.print.activity.AFolderPhoto;

/** An image shared from another app goes through the share gate and the licence agreement to the photo preview. */
@RunWith(RobolectricTestRunner.class)
public class ImageShareJobTest {
    /**
     * Kept in a field so closeScreens can close whatever a test left open, even after a failed
     * assertion.
     */
    private Screens screens;

    @After
    public void closeScreens() {
        if (screens != null) {
            screens.closeAll();
        }
    }

    /** Another app's image, shared to this app. */
    private static Intent share() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A 300×200 solid magenta image, written as JPEG quality 95 to the cache directory.
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.MAGENTA);
        File file = new File(app.getCacheDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Uri uri = PhotoLibrary.uri(file);
        // The package is set so the intent resolves to this app's own share entry.
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
                .setPackage(app.getPackageName());
    }

    @Test
    public void sharedImageReachesThePreview() throws Exception {
        screens = new Screens(intent -> null);
        screens.start(share());
        // a shared photo is shown only after the licence agreement
        assertTrue(screens.runUntil(10000, () -> Screens.find(screens.top().getWindow().getDecorView(), "Agree") != null));
        screens.click("Agree");
        // then the usage data question: the user keeps the data to himself
        assertTrue(screens.runUntil(10000, () -> Screens.find(screens.top().getWindow().getDecorView(), "Sending usage data") != null));
        screens.click("Disagree");
        // The preview counts as ready only once its print button is enabled, not merely when the
        // activity is on top.
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof ActivityViewImageSelect
                && screens.top().findViewById(epson.print.R.id.btn_print).isEnabled()));
        assertEquals("1/1", ((TextView) screens.top().findViewById(epson.print.R.id.tv_page_num)).getText().toString());
    }

    @Test
    public void whileAPhotoPrintIsOpenASharedImageIsRefusedUntilItCloses() throws Exception {
        Intent share = share();
        // home's Photo: one photo picked, its preview open
        Uri photo = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // This Screens answers the photo picker with one picked item, the same URI that share()
        // created.
        screens = new Screens(intent -> {
            Intent picked = new Intent();
            picked.setClipData(ClipData.newRawUri("", photo));
            return picked;
        });
        screens.start(new Intent(RuntimeEnvironment.getApplication(), AFolderPhoto.class));
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof ActivityViewImageSelect
                && screens.top().findViewById(epson.print.R.id.btn_print).isEnabled()));
        ActivityViewImageSelect preview = (ActivityViewImageSelect) screens.top();

        // the share comes in its own task
        Screens sharing = new Screens(intent -> null);
        sharing.start(share);
        String refused = "A print is being prepared in this app. Finish or close it, then share again.";
        // Waits until the gate is on top and the latest dialog is showing with the refusal text.
        assertTrue(sharing.runUntil(10000, () -> sharing.top() instanceof ActivityViewImageSelectGate
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused)));
        sharing.clickInDialog("OK");
        // After OK the share's task has no screen left.
        assertTrue(sharing.runUntil(10000, () -> sharing.top() == null));
        // The refusal leaves the open preview in place and not finishing.
        assertTrue(screens.top() == preview && !preview.isFinishing());

        // once the preview is closed, sharing goes on to the licence agreement
        preview.onBackPressed();
        // Waits until the preview is gone from the top before starting over.
        assertTrue(screens.runUntil(10000, () -> !(screens.top() instanceof ActivityViewImageSelect)));
        screens.closeAll();
        // Fresh Screens, so the repeated share starts from an empty stack and now reaches the
        // licence agreement.
        screens = new Screens(intent -> null);
        screens.start(share);
        assertTrue(screens.runUntil(10000, () -> Screens.find(screens.top().getWindow().getDecorView(), "Agree") != null));
    }
}
