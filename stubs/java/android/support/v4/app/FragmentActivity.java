package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the old support library's FragmentActivity, which this AndroidX build leaves out. The served
 * Evernote SDK names it in an overload of EvernoteSession.authenticate, so javac needs the type to choose the
 * overload the app calls (authenticate(Activity)); the app never makes one.
 */
public class FragmentActivity extends Activity {
}
