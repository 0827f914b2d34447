/*
 * Moves photo selection processing and URI building off the calling thread by running two helper
 * calls on the IO dispatcher. It keeps no state, so callers pass every current and new selection
 * in.
 */
package com.epson.photopicker.data.repository

import android.content.Context
import android.net.Uri
import com.epson.photopicker.data.helper.ImageCopier
import com.epson.photopicker.data.helper.PhotoSelectionManager
import com.epson.photopicker.data.helper.PhotoSelectionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoSelectionRepository(
    private val photoManager: PhotoSelectionManager,
    private val imageCopier: ImageCopier
) {
    // Main-safe — Dispatchers.IO internamente.
    suspend fun process(
        context: Context,
        newUris: Map<Uri, String>,
        existingUris: Map<Uri, String>,
        existingImages: Map<String, String>,
        maxSelection: Int
    ): PhotoSelectionResult = withContext(Dispatchers.IO) {
        // All inputs and the limit go to the manager unchanged, so any selection rules live in
        // that helper.
        photoManager.process(context, newUris, existingUris, existingImages, maxSelection)
    }

    // Main-safe — Dispatchers.IO internamente.
    suspend fun buildUris(
        photos: Map<String, String>,
        context: Context
    ): Map<Uri, String> = withContext(Dispatchers.IO) {
        // Any exception the copier throws comes back out of withContext to the caller.
        imageCopier.buildUris(photos, context)
    }
}
