package com.epson.mobilephone.util.imageselect.common.helper

import android.content.Context
import android.os.Build
import android.view.Display
import android.view.WindowManager

object DisplayCompat {
    // API 30 and later take the display from the context instead of the WindowManager
    @JvmStatic
    fun getDisplayCompat(windowManager: WindowManager, context: Context): Display? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ the context must be tied to a display, such as an Activity, or this call
            // throws.
            context.display
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        }
    }
}
