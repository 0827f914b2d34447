package epson.common.imageselect

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.epson.photopicker.ui.helper.SelectablePhotos
import com.epson.photopicker.ui.model.PhotoPickerParam
import epson.common.MimeType

/**
 * All overloads end in the five-argument one, so the default limit and types are set only in this
 * object.
 */
object ImageSelectUtil {
    /**
     * Maximum number of photos can be selected with single shot operation
     */
    const val MAX_SELECTABLE_PHOTOS = 30

    /**
     * Set the photo types can be selected with the photo picker in the library<br>
     *
     * - IMAGE_TYPE:          ".jpg"/".jpeg"<br>
     * - IMAGE_TYPE_PNG:      ".png"<br>
     * - IMAGE_TYPE_BMP:      ".bmp"<br>
     * - IMAGE_TYPE_BMP_NEW:  ".bmp"<br>
     * - IMAGE_TYPE_HEIC:     ".heic"<br>
     */
    val supportedPhotoTypes =
        mapOf(
            MimeType.IMAGE_TYPE.toString() to "jpg/jpeg",
            MimeType.IMAGE_TYPE_PNG.toString() to "png",
            MimeType.IMAGE_TYPE_BMP.toString() to "bmp",
            MimeType.IMAGE_TYPE_BMP_NEW.toString() to "bmp",
            MimeType.IMAGE_TYPE_HEIC.toString() to "heic"
        )

    @JvmStatic
    fun getMimeTypes() : Set<String> {
        // Returns the MIME type keys only; both BMP types appear even though they share the
        // extension "bmp".
        return supportedPhotoTypes.keys.toSet()
    }

    /**
     * A function for creating a PhotoPickerParam
     *
     * @param activity The activity of the request photo picker
     * @param launcher An Activity launcher for Photo Picker
     * @return Return a new PhotoPickerParam object
     */
    @JvmStatic
    fun getPhotoPickerParam(
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>,
    ): PhotoPickerParam {
        // Uses HandleByPhotoPicker as the resolution rule, then falls through to the overload that
        // adds the 30-photo limit and the default types.
        return getPhotoPickerParam(
            activity,
            launcher,
            SelectablePhotos.HandleByPhotoPicker,
        )
    }

    /**
     * A function for creating a PhotoPickerParam
     *
     * @param activity The activity of the request photo picker
     * @param launcher An Activity launcher for Photo Picker
     * @param selectablePhotos The info of displayable resolution photos(public SelectablePhotos)
     * @return Return a new PhotoPickerParam object
     */
    @JvmStatic
    fun getPhotoPickerParam(
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>,
        selectablePhotos: SelectablePhotos,
    ): PhotoPickerParam {
        // With the default map, PhotoPickerParam.getExtensionString() gives "jpg/jpeg, png, bmp,
        // heic", because distinct() merges the two "bmp" values.
        return getPhotoPickerParam(
            activity,
            launcher,
            selectablePhotos,
            MAX_SELECTABLE_PHOTOS,
            supportedPhotoTypes
        )
    }

    /**
     * A function for creating a PhotoPickerParam
     *
     * @param activity The activity of the request photo picker
     * @param launcher An Activity launcher for Photo Picker
     * @param selectablePhotos The info of displayable resolution photos(public SelectablePhotos)
     * @param maxSelectablePhotos The max selectable photos count.
     * @param supportedTypes The map which are displayed by the photo picker.
     * e.g.) Map< MimeType, ExtensionName>
     * @return Return a new PhotoPickerParam object
     */
    @JvmStatic
    fun getPhotoPickerParam(
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>,
        selectablePhotos: SelectablePhotos,
        maxSelectablePhotos: Int,
        supportedTypes: Map<String, String>
    ): PhotoPickerParam {
        // Values are passed through unchecked, so a zero limit or an empty type map is stored as
        // given.
        return PhotoPickerParam(
            activity,
            launcher,
            selectablePhotos,
            maxSelectablePhotos,
            supportedTypes
        )
    }
}
