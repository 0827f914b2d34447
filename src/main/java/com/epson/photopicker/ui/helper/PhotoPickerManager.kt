package com.epson.photopicker.ui.helper

import android.content.Context
import android.content.Intent

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.epson.photopicker.data.helper.AndroidTempFileCleaner
import com.epson.photopicker.data.helper.TempFileCleaner
import com.epson.photopicker.data.helper.Utils
import com.epson.photopicker.ui.PhotoPickerActivity
import com.epson.photopicker.ui.model.PhotoPickerParam

/**
 * Provides an interface for fetching photos from the user's device and reading them.
 *
 * Integration Process:
 * 1. Set [supportedMimeTypes] and [supportedExtensions]:
 *    - [supportedMimeTypes] specifies the supported image file types using MIME types
 *      (e.g., IMG_PNG, IMG_JPG).
 *      **Note**: Only included types are supported; ensure all your requirements are included.
 *    - [supportedExtensions] specifies which file extensions are enabled and determines their order.
 * 2. Initialize the launcher for [getPhotos] using [getLauncher].
 *      **Note**: Failure to [getLauncher] properly may result in images not being retrieved.
 * 3. Pass the [PhotoPickerActivity] result (in ActivityResult) to [getSelectedPhotos] to get photos.
 *
 * Helper:
 *      supportedMimeTypes = setOf(PhotoExtensions.IMG_PNG, PhotoExtensions.IMG_JPEG, PhotoExtensions.IMG_JPG)
 *      supportedExtensions = listOf(PhotoExtensions.PNG, PhotoExtensions.JPEG, PhotoExtensions.JPG)
 */
object PhotoPickerManager {

    /**
     * The stored key string differs from the constant's name, and callers must read the result
     * bundle under this exact value.
     */
    const val SELECTED_PHOTOS_KEY = "IMAGE_URI_RESULT_KEY"
    /**
     * How many photos the current picker launch may add; isSingleSelection checks whether this is
     * 1.
     */
    private var selectablePhotos = MAX_SELECTABLE_IMAGES_DEFAULT
    /**
     * Overall cap on selectedPhotos across launches, used by isSelectionLimitReached.
     */
    private var maxSelectablePhotos = MAX_SELECTABLE_IMAGES_DEFAULT

    private var supportedImageTypes: String = ""
    @JvmField
    var supportedImageMimeTypes: Set<String> = setOf()

    /**
     * Keyed by the same file names that removePhotos passes to tempFileCleaner.delete.
     */
    private var selectedPhotos: MutableMap<String, String> = mutableMapOf()
    private var tempFileCleaner: TempFileCleaner = AndroidTempFileCleaner()

    /**
     * Module will fetch images with a specified amount.
     *
     * @param params The parameters required for initiating the Photo Picker.
     */
    @JvmStatic
    fun getPhotos(params: PhotoPickerParam) {
        // A fresh session starts only when nothing is selected and the limit is not reached.
        // Otherwise earlier selections and their temp files are kept, and this launch adds to
        // them.
        val launchNewSelection = isInitialCondition()
        if (launchNewSelection) {
            // Must run before prepareSelection. resetData restores the defaults that
            // prepareSelection then overwrites, and HandleByPhotoPicker counts against the emptied
            // map.
            resetData(params.activity.applicationContext)
        }
        prepareSelection(params)
        // Launch comes last so the picker starts with the limits and types already set above.
        launchPickerActivity(params)
    }

    /**
     * Register a request to start an activity for result,
     * designated to be used at capturing image photopicker result.
     *
     * This method is registered in [ComponentActivity] and be suggested
     * to initialize and call this method in the lifecycle **[onCreate]**.
     *
     * @param activity The activity to register.
     * @param callback The callback to receive the result of the activity.
     * @return An ActivityResultLauncher instance that can be used to launch the activity.
     */
    @JvmStatic
    fun getLauncher(
        activity: ComponentActivity,
        callback: ActivityResultCallback<ActivityResult>
    ): ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), callback)


    /**
     * Register a request to start an activity for result,
     * designated to be used at capturing image photopicker result.
     *
     * This method is registered in [Fragment] and be suggested
     * to initialize and call this method in the lifecycle **[onCreate]**.
     *
     * @param fragment The fragment to register.
     * @param callback The callback to receive the result of the activity.
     * @return An ActivityResultLauncher instance that can be used to launch the activity.
     */
    @JvmStatic
    fun getLauncher(
        fragment: Fragment,
        callback: ActivityResultCallback<ActivityResult>
    ): ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), callback)


    /**
     * This method is designated to be used in conjunction with [getPhotos].
     * When using [getLauncher], any selected photos will be returned as ActivityResult.
     * Can utilize this method to process ActivityResult to get an image file name with Url as (MAP Object).
     *
     * @param result The result object returned by the activity.
     * @return A map containing the image file name with its Url, or null if no result is found.
     */
    @JvmStatic
    fun getSelectedPhotos(result: ActivityResult): Map<String, String>? =
        getSelectedPhotos(result.data)

    /**
     * This method is designated to be used in conjunction with [getPhotos].
     * When using [getLauncher], any selected photos will be returned as ActivityResult.
     * Can utilize this method to process Intent to get an image file name with Url as (MAP Object).
     *
     * @param intentResult The intent result object returned by the activity.
     * @return A map containing the image file name with its Url, or null if no result is found.
     */
    @JvmStatic
    fun getSelectedPhotos(intentResult: Intent?): Map<String, String>? {
        // A null intent or a missing bundle gives null, not an empty map.
        val bundle = intentResult?.getBundleExtra(SELECTED_PHOTOS_KEY)
        return bundle?.let {
            Utils.bundleToMap(it)
        }
    }

    /**
     * This method is designated to be used in conjunction with [getPhotos] like [removePhotos].
     * When using [getLauncher], any selected photos will be returned as ActivityResult.
     * Can utilize this method to process ActivityResult to remove an image file name from a map of selected photos
     * and invokes the provided callback with the updated map.
     *
     * @param loadImageFileName The file name of the photo to be removed.
     * @param callback The callback to be invoked after removing the photo. The callback receives the updated map of selected photos.
     */
    @JvmStatic
    fun removePhoto(
        loadImageFileName: String,
        callback: RemovePhotoCallback
    ) {
        removePhotos(listOf(loadImageFileName), callback)
    }

    /**
     * This method is designated to be used in conjunction with [getPhotos] like [removePhoto].
     * When using [getLauncher], any selected photos will be returned as ActivityResult.
     * Can utilize this method to process ActivityResult to remove an image file name list from a map of selected photos
     * and invokes the provided callback with the updated map.
     *
     * @param loadImageFileNames The collection of file names of the photos to be removed.
     * @param callback The callback to be invoked after removing the photo. The callback receives the updated map of selected photos.
     */
    @JvmStatic
    fun removePhotos(
        loadImageFileNames: Collection<String>,
        callback: RemovePhotoCallback
    ) {
        // Works on a new map, so a reference taken earlier from getSelectedPhotos is not changed
        // by this removal.
        selectedPhotos = selectedPhotos
            .toMutableMap()
            .apply {
                loadImageFileNames.forEach { loadImageFileName ->
                    if (this.remove(loadImageFileName) != null) {
                        tempFileCleaner.delete(loadImageFileName)
                    }
                }
            }
        // Called synchronously every time, even when nothing was removed.
        callback.onFinished(selectedPhotos)
    }

    /**
     * Resets the data for traced selection of photos.
     * Clear data after apply select photo files.
     */
    @JvmStatic
    fun resetData(context: Context) {
        selectablePhotos = MAX_SELECTABLE_IMAGES_DEFAULT
        maxSelectablePhotos = MAX_SELECTABLE_IMAGES_DEFAULT
        selectedPhotos = mutableMapOf()
        // Temp files are removed along with the in-memory state.
        tempFileCleaner.clearAll(context)
    }

    internal fun getSelectablePhotos() = selectablePhotos

    internal fun getMaxSelectablePhotos() = maxSelectablePhotos

    internal fun getSupportedImageTypes() = supportedImageTypes

    /**
     * This function returns a reference to the selectedPhotos map, not a copy.
     * This means that any modifications made to the returned map will be reflected
     * in the original selectedPhotos map.
     * Care should be taken to avoid unintended changes.
     *
     * @return A MutableMap<String, String> containing URIs and their corresponding keys.
     */
    internal fun getSelectedPhotos() = selectedPhotos

    internal fun setSelectedPhotos(selectedPhotos: MutableMap<String, String>) {
        this.selectedPhotos = selectedPhotos
    }

    internal fun getTempFileCleaner() = tempFileCleaner

    internal fun setTempFileCleaner(tempFileCleaner: TempFileCleaner) {
        this.tempFileCleaner = tempFileCleaner
    }

    /**
     * Uses >= so a cap lowered below the current count still reads as reached. With a cap of 0
     * this is true even when nothing is selected, so getPhotos then never resets.
     */
    internal fun isSelectionLimitReached() = selectedPhotos.size >= maxSelectablePhotos

    internal fun isSingleSelection() = selectablePhotos == 1

    /**
     * True when the previous session was cleared or nothing was picked yet.
     */
    internal fun isInitialCondition() = selectedPhotos.isEmpty() && !isSelectionLimitReached()

    private fun prepareSelection(photoPickerParam: PhotoPickerParam) {
        calculateSelectablePhotos(
            maxSelectablePhotos = photoPickerParam.maxSelectablePhotos,
            selectablePhotos = photoPickerParam.selectablePhotos,
        )
        supportedImageTypes = photoPickerParam.getExtensionString()
        // Replaces the public field on every getPhotos call, so the last launch's types win.
        supportedImageMimeTypes = photoPickerParam.getMimeTypes()
    }

    private fun calculateSelectablePhotos(
        maxSelectablePhotos: Int,
        selectablePhotos: SelectablePhotos
    ) {
        // Set before the when, so HandleByPhotoPicker uses the new cap.
        this.maxSelectablePhotos = maxSelectablePhotos
        this.selectablePhotos = when (selectablePhotos) {
            SelectablePhotos.HandleByPhotoPicker -> {
                // Remaining capacity, for example cap 10 with 3 selected gives 7.
                maxSelectablePhotos - this.selectedPhotos.size
            }

            is SelectablePhotos.Define -> {
                // Taken as given, without regard to how many photos are already selected.
                selectablePhotos.value
            }
        }
    }

    private fun launchPickerActivity(photoPickerParam: PhotoPickerParam) {
        // The intent carries no extras, and the selection settings are held in this object's
        // fields.
        val intent = Intent(photoPickerParam.activity, PhotoPickerActivity::class.java)
        photoPickerParam.launcher.launch(intent)
    }

    const val MAX_SELECTABLE_IMAGES_DEFAULT = 1
}
