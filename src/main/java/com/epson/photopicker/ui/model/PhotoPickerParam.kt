package com.epson.photopicker.ui.model

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.epson.photopicker.ui.helper.SelectablePhotos

/**
 * A data class for specifying the parameters for launching a photo picker
 *
 * @property activity The activity of the request photo picker
 * @property launcher An Activity launcher for Photo Picker
 * @property selectablePhotos The info of displayable resolution photos(public SelectablePhotos)
 * @property maxSelectablePhotos The max selectable photos count.
 * @property supportedTypes The map which are displayed by the photo picker.
 * e.g.) Map< MimeType, ExtensionName>
 */
data class PhotoPickerParam(
    val activity: ComponentActivity,
    val launcher: ActivityResultLauncher<Intent>,
    val selectablePhotos: SelectablePhotos,
    val maxSelectablePhotos: Int,
    val supportedTypes: Map<String, String>,
) {

    /**
     * Extract file extensions from Mime type of supportedTypes
     *
     * @return Extracted file extensions
     */
    fun getExtensionString(): String =
        supportedTypes.values.distinct().joinToString(", ")

    /**
     * Extract Mime type of supportedTypes
     *
     * @return Mime type that can be displayed by photo picker
     */
    fun getMimeTypes(): Set<String> = supportedTypes.keys.toSet()
}
