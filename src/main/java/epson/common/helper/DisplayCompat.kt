package epson.common.helper

import android.content.Context
import android.os.Build
import android.view.Display
import android.view.WindowManager

/**
 * Chooses the display source by SDK level so callers need no version check; the returned display
 * may be null.
 */
object DisplayCompat {
    @JvmStatic
    fun getDisplayCompat(
        windowManager: WindowManager,
        context: Context
    ): Display? {

        // Get display compat
        val display: Display? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A context's display must be accessed from an activity context for API30 or newer
                context.display
            } else {
                // for SDK Level below 30
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay
            }

        return display
    }
}
