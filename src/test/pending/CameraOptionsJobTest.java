package com.epson.cameracopy.ui;

import static com.epson.cameracopy.ui.CameraCopyJobTest.showing;
import static com.epson.cameracopy.ui.CameraCopyJobTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import epson.print.Screens;
import standin.StorageHost;

/**
 * Camera copy's options (the camera screen's settings): the save folder is picked in the system's
 * folder picker, and a picture size of the camera chosen; the next picture is saved there at that
 * size.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraOptionsJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context app;

    @Before
    public void setUp() throws Exception {
        File scene = folder.newFile("desk.png");
        ImageIO.write(CameraCopyJobTest.paperOnTable(), "png", scene);
        System.setProperty("standin.camera.image", scene.getPath());
        System.setProperty("standin.documents.dir", folder.newFolder("documents").getPath());
        StorageHost.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void theOptionsSetTheFolderAndThePictureSize() throws Exception {
        Screens screens = new Screens(intent -> StorageHost.pickedFolder());
        CameraPreviewActivity camera = (CameraPreviewActivity) screens.start(new Intent(app, CameraPreviewActivity.class));
        screens.runUntil(1000, () -> false);
        shadowOf(camera).clickMenuItem(epson.print.R.id.camera_setting);
        assertTrue(screens.runUntil(5000, () -> screens.top() instanceof CameraPreviewOptionActivity));
        CameraPreviewOptionActivity options = (CameraPreviewOptionActivity) screens.top();

        // no folder yet: the options ask for one at once, and show the picked one
        assertTrue(screens.runUntil(5000, () -> showing() != null));
        showing().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screens.runUntil(5000, () -> shown(options, "Pictures") != null));

        // Auto and the camera's sizes of a million pixels or more (not 640x480)
        screens.click(app.getString(epson.print.R.string.picture_size));
        assertTrue(screens.runUntil(5000, () -> showing() != null));
        ListView sizes = showing().getListView();
        assertEquals(3, sizes.getCount());
        int pick = 0;
        while (!" 1.2M 1280x960".equals(sizes.getItemAtPosition(pick).toString())) {
            pick++;
        }
        sizes.performItemClick(sizes.getChildAt(pick), pick, 0);
        assertTrue(screens.runUntil(5000, () -> shown(options, " 1.2M 1280x960") != null));
        shadowOf(options).clickMenuItem(epson.print.R.id.menuSettingsDone);
        assertTrue(screens.runUntil(5000, () -> screens.top() == camera));

        screens.click("Take picture");
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof ImagePreviewActivity));
        screens.click("Save");
        assertTrue(screens.runUntil(5000, () -> saved().length == 1));
        BufferedImage picture = ImageIO.read(saved()[0]);
        assertEquals(960, picture.getWidth());
        assertEquals(1280, picture.getHeight());
    }

    private File[] saved() {
        File[] files = new File(folder.getRoot(), "documents/Pictures").listFiles();
        return files == null ? new File[0] : files;
    }
}
