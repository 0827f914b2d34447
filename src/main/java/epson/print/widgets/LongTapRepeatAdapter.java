package epson.print.widgets;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

/**
 * Makes a button repeat its click while it is held after a long tap.
 */
public class LongTapRepeatAdapter {
	private static final long REPEAT_INTERVAL_MS = 100;

	public static void bless(final Button button) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable repeat = new Runnable() {
			@Override
			public void run() {
				// The button stays pressed until the finger is lifted; a disabled button stops too.
				if (button.isPressed() && button.isEnabled()) {
					button.performClick();
					handler.postDelayed(this, REPEAT_INTERVAL_MS);
				}
			}
		};
		button.setOnLongClickListener(v -> {
			handler.post(repeat);
			return true;
		});
	}
}
