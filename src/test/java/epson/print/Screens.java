/*
 * Plays the part of Android's activity stack for tests: start opens a first screen, and runUntil
 * keeps idling the main looper and calling step, which opens whatever intent was started and
 * closes the top screen once it finishes, passing its result down. The controller stack and the
 * deque of starting intents are pushed together in open and popped together in step, so the head
 * of one belongs to the head of the other. click, clickInDialog and find match a view's whole
 * text; shows matches contained text.
 */
package epson.print;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Test helper: follows the screens the app opens from a first one, as the app joins them. Started
 * activities are opened, finished ones are closed and their results handed to the screen below.
 * An intent that no screen of the app answers (another app, the system) goes to the answerer the
 * test gives, which returns the result intent or null for a cancel.
 */
public class Screens {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The intents the screens were started with, as their callers sent them. */
    private final Deque<Intent> started = new ArrayDeque<>();
    /**
     * Answers intents no screen of the app resolves; a null answer is delivered as
     * RESULT_CANCELED, anything else as RESULT_OK with that intent as data.
     */
    private final Function<Intent, Intent> otherApps;

    public Screens(Function<Intent, Intent> otherApps) {
        this.otherApps = otherApps;
    }

    public Activity start(Intent intent) {
        open(intent);
        return top();
    }

    /** Closes every screen still open, top first. */
    public void closeAll() {
        while (!stack.isEmpty()) {
            // Each screen is marked finishing first, so isFinishing is true while it pauses, stops
            // and is destroyed.
            stack.peek().get().finish();
            stack.pop().pause().stop().destroy();
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the app until the condition holds (or the time is up); returns whether it held. */
    public boolean runUntil(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Each pass idles the main looper, checks the condition, then lets step act on the
        // screens; the condition is checked once more after time runs out so a change in the last
        // pass still counts.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (!step()) {
                // Only when step found nothing to do: the pause gives background threads time to
                // post their work.
                Thread.sleep(20);
            }
        }
        return condition.getAsBoolean();
    }

    /** Clicks the visible view of the top screen that shows this text. */
    public void click(String text) {
        View v = find(top().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on " + top().getClass().getSimpleName());
        }
        // Climbs from the text view to its first clickable ancestor, stopping below an AdapterView
        // so a list row can be clicked as an item.
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        // A list row is clicked through performItemClick with its position and id, which reaches
        // the list's item click listener.
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    /** Clicks the button of the dialog on top that shows this text. */
    public void clickInDialog(String text) {
        View v = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog");
        }
        v.performClick();
    }

    /** Whether a visible text of the view (or its children) contains this text. */
    public static boolean shows(View v, String text) {
        // An invisible or gone view hides its whole subtree, so texts under it never count.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first in child order: returns the first visible TextView whose whole text equals the
     * given one, or null.
     */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean step() {
        if (stack.isEmpty()) {
            return false;
        }
        Activity top = top();
        // Starts made through the application context are taken before those of the top screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(top).getNextStartedActivity();
        }
        if (next != null) {
            // An intent the app cannot open goes to the answerer, and its answer comes back to the
            // top screen as the result for that intent.
            if (!open(next)) {
                Intent result = otherApps.apply(next);
                shadowOf(top).receiveResult(next, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            }
            return true;
        }
        if (top.isFinishing()) {
            // as Android does: the result is the one set when the screen finished
            int resultCode = shadowOf(top).getResultCode();
            Intent resultData = shadowOf(top).getResultIntent();
            // The result is read before the controller is destroyed, and the popped intent is the
            // one this screen was started with, so receiveResult can match it to the
            // startActivityForResult call that sent it.
            stack.pop().pause().stop().destroy();
            Intent sent = started.pop();
            if (!stack.isEmpty()) {
                // as on a device: restarted, then the result, then resumed
                stack.peek().restart();
                shadowOf(top()).receiveResult(sent, resultCode, resultData);
                stack.peek().resume();
            }
            return true;
        }
        return false;
    }

    private boolean open(Intent intent) {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            // An implicit intent is resolved through the package manager; no match means no screen
            // of the app answers it.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                return false;
            }
            name = info.activityInfo.name;
        }
        try {
            // A class missing from the test classpath counts like an unresolved intent and goes to
            // the answerer.
            Class<? extends Activity> c = Class.forName(name).asSubclass(Activity.class);
            // As on a device: the screen below pauses, the new one comes up, then the one below stops.
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null) {
                below.pause();
            }
            started.push(intent);
            // The new screen gets a copy of the intent, so changes it makes to its own intent
            // leave the one kept in started as sent.
            stack.push(Robolectric.buildActivity(c, new Intent(intent)).setup());
            if (below != null) {
                // the one below stops a moment later, its queued work done while it is only paused
                long end = System.currentTimeMillis() + 300;
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                below.stop();
            }
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (InterruptedException e) {
            // open is reached from start, which declares no checked exceptions, so an interrupted
            // wait is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
