/*
 * Contract for removing one temporary file by path, or all of them.
 */
package com.epson.photopicker.data.helper

import android.content.Context

interface TempFileCleaner {
    fun delete(tempPath: String)
    fun clearAll(context: Context)
}
