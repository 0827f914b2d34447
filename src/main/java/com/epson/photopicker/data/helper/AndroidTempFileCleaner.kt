/*
 * Deletes temporary files in the background: either one given path, or every regular file in the
 * app cache directory whose name starts with the prefix. Both calls launch on the shared scope,
 * return at once, and swallow any failure.
 */
package com.epson.photopicker.data.helper

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AndroidTempFileCleaner(
    // File prefix
    private val tempFilePrefix: String = "tempfile_",
    // Only used to build the default scope.
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher),
) : TempFileCleaner {

    override fun delete(tempPath: String) {
        scope.launch {
            runCatching { File(tempPath).delete() }
        }
    }

    override fun clearAll(context: Context) {
        // Read before launching, so the coroutine captures only the directory and not the Context.
        val cacheDir = context.cacheDir
        scope.launch {
            runCatching {
                cacheDir.listFiles { file ->
                    file.isFile && file.name.startsWith(tempFilePrefix)
                }?.forEach {
                    runCatching { it.delete() }
                }
            }
        }
    }

}
