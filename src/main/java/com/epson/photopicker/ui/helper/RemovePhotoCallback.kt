/*
 * Receives the selected-photos map left after removePhotos drops the named entries.
 */
package com.epson.photopicker.ui.helper

fun interface RemovePhotoCallback {

    fun onFinished(selectedPhotos: Map<String, String>)
}
