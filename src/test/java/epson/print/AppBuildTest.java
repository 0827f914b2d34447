/*
 * Checks that Robolectric creates the manifest's IprintApplication, that its static getInstance
 * returns that same object, and that getGoEpsonServerName matches the go_epson_servername string
 * resource.
 */
package epson.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application runs under the host and reads the app's own aapt-built resources. */
@RunWith(RobolectricTestRunner.class)
public class AppBuildTest {
    @Test
    public void manifestApplicationStartsWithItsResources() {
        IprintApplication app = (IprintApplication) RuntimeEnvironment.getApplication();
        assertSame(app, IprintApplication.getInstance());
        assertEquals(app.getString(R.string.go_epson_servername), app.getGoEpsonServerName());
    }
}
