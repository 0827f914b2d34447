package com.epson.cameracopy.alt;

import android.widget.Button;

/**
 * Small view helpers of the camera copy screens.
 */
public class UiCommon {

	/**
	 * Enables or disables the button; a disabled one is shown dimmed.
	 */
	public static void setButtonEnabled(Button button, boolean enabled) {
		button.setEnabled(enabled);
		button.setAlpha(enabled ? 1.0f : 0.4f);
	}
}
