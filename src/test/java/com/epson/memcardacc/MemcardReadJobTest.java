package com.epson.memcardacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import epson.print.MyPrinter;
import standin.PrinterServer;
import standin.StandInPrinter;

/**
 * Reading photos from the printer's memory card (the card is the stand-in's folder).
 */
@RunWith(RobolectricTestRunner.class)
public class MemcardReadJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File card;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        card = tmp.newFolder("card");
        System.setProperty("standin.memcard.dir", card.getPath());
        new MyPrinter(StandInPrinter.name(), PrinterServer.start(), StandInPrinter.id(), StandInPrinter.serial(),
                null, MyPrinter.PRINTER_LOCAL).setCurPrinter(context);
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.memcard.dir");
        System.clearProperty("standin.memcard.user");
        System.clearProperty("standin.memcard.password");
    }

    /** checkStorage reports a login failure, and with the right password the 1-based number of the first storage with a card. */
    @Test
    public void storageCheckReportsLoginFailureThenTheStorageWithACard() {
        new File(card, "USBSTORAGE").mkdirs();
        System.setProperty("standin.memcard.user", "epson");
        System.setProperty("standin.memcard.password", "secret");
        CifsAccess.setSmbAuthInfo(new SmbAuthInfo("epson", "wrong"));
        CifsAccess cifs = CifsAccess.getInstance();
        assertNotEquals(0, cifs.initDefault(context, CifsAccess.STORAGE_SET_TYPE_GENERIC_MEMCARD_COPY));
        try {
            assertEquals(CifsAccess.CHECK_STORAGE_ERROR, cifs.checkStorage());
            assertEquals(CifsAccess.CIFS_ERROR_LOGIN_FAILURE, cifs.getErrorCode());
            CifsAccess.setSmbAuthInfo(new SmbAuthInfo("epson", "secret"));
            assertEquals(2, cifs.checkStorage());
        } finally {
            cifs.free();
        }
    }
}
