/*
 * Checks that SupportAboutActivity titles its action bar with tv_help_about, shows the up button,
 * shows the version text and finishes when the home item is selected.
 */
package epson.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import epson.print.R;

/** About shows the app's version under the action bar the shared base sets; its up button goes back. */
@RunWith(RobolectricTestRunner.class)
public class SupportAboutTest {
    @Test
    public void aboutShowsTheVersionAndUpClosesIt() {
        SupportAboutActivity activity = Robolectric.buildActivity(SupportAboutActivity.class).setup().get();
        assertEquals(activity.getString(R.string.tv_help_about), activity.getSupportActionBar().getTitle().toString());
        // DISPLAY_HOME_AS_UP is a bit among the display options, so it is tested by masking.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The expected text is fixed, so a change to the build's version or to the format of this
        // line fails the test.
        assertEquals("Version 1.0 (Release build 1)", ((TextView) activity.findViewById(R.id.version)).getText().toString());

        // android.R.id.home is the item the up button sends; the test calls onOptionsItemSelected
        // directly instead of going through the action bar.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
