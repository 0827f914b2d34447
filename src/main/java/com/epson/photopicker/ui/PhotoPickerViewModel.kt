package com.epson.photopicker.ui

import android.content.Context
import android.net.Uri
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.epson.photopicker.common.helper.tryEmitV2
import com.epson.photopicker.common.ui.CustomDialogManager
import com.epson.photopicker.common.ui.SelectionDialogCallback
import com.epson.photopicker.common.ui.SelectionDialogController
import com.epson.photopicker.data.helper.FileNameResolver
import com.epson.photopicker.data.helper.PhotoSelectionResult
import com.epson.photopicker.data.repository.PhotoSelectionRepository
import com.epson.photopicker.ui.helper.PhotoPickerEvent
import com.epson.photopicker.ui.helper.PhotoPickerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for managing photo picking and selection logic.
 * Handles flow state, event emission, selection result processing, and dialog coordination.
 */
internal class PhotoPickerViewModel(
    context: Context,
    private val repository: PhotoSelectionRepository,
    private val fileNameResolver: FileNameResolver
) : ViewModel() {

    // Flag indicating whether only one photo can be selected.
    var isSingleSelection: Boolean = PhotoPickerManager.isSingleSelection()

    // Controller for showing selection-related dialogs.
    val selectionDialogController = SelectionDialogController(context)

    // Accumulated final selection result returned on completion.
    val finalResult: LinkedHashMap<String, String> =
        LinkedHashMap(PhotoPickerManager.getSelectedPhotos())

    // SharedPreferences for storing SAF pre-selection preference.
    private val prefs = context.getSharedPreferences(
        PREFS_DIALOG_SHOW_ADD_MORE_PHOTOS,
        Context.MODE_PRIVATE
    )

    /**
     * With no replay and one slot of extra buffer, one event can wait for a collector that is not
     * yet subscribed; anything emitted before then is never replayed.
     */
    private val _event = MutableSharedFlow<PhotoPickerEvent>(replay = 0, extraBufferCapacity = 1)

    /**
     * Stream of one-time UI events for photo picking flow.
     */
    val event: SharedFlow<PhotoPickerEvent> = _event.asSharedFlow()

    /**
     * This block must stay below the `_event` declaration, because initializers run in order and
     * `emitEvent` would otherwise see an uninitialized flow.
     */
    init {
        // Start by checking whether the selection limit is already reached.
        if (PhotoPickerManager.isSelectionLimitReached()) {
            // When the limit is already reached, the picker is never requested and only the
            // "cannot add more" path runs.
            emitEvent(PhotoPickerEvent.CannotAddMorePhotos)
        } else {
            emitEvent(PhotoPickerEvent.TryToLaunchPhotoPicker)
        }
    }

    /**
     * Coroutine scope tied to this ViewModel.
     * Cancelled automatically in [onCleared].
     */
    val scope: CoroutineScope
        get() = viewModelScope

    /**
     * With no buffer, an `emit` made while nothing collects is dropped, so a view that subscribes
     * late misses the current loading state.
     */
    private val _isLoading = MutableSharedFlow<Boolean>()

    /**
     * Emits whether background selection/copy work is running.
     * View should use this only to show/hide loading UI.
     */
    val isLoading = _isLoading.asSharedFlow()

    private val _canceled = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)

    /**
     * Emits cancellation in one-time events.
     */
    val canceled = _canceled.asSharedFlow()

    private val _selectionResult = MutableSharedFlow<PhotoSelectionResult>(0, 1)

    /**
     * Emits final processed selection result in one-time events.
     */
    val selectionResult = _selectionResult.asSharedFlow()

    /**
     * Called when PhotoPicker cannot be used.
     * Falls back to SAF, showing the pre-selection notice first if needed.
     */
    fun onCannotRunPhotoPicker() {
        tryToLaunchSaf()
    }

    /**
     * Handles result from PhotoPicker and starts async processing.
     */
    fun onRetrievedUriResult(context: Context, imageUris: List<Uri>) {

        // An empty result counts as a cancel, so no loading state or selection result is emitted.
        if (imageUris.isEmpty()) {
            onCanceled()
            return
        }

        scope.launch {
            _isLoading.emit(true)

            // Names fall back from the resolver to the last path segment, then to "unknown".
            // Duplicate URIs collapse into one map entry.
            val imagesWithNames = imageUris.associateWith { uri ->
                fileNameResolver.resolve(uri) ?: uri.lastPathSegment ?: "unknown"
            }

            val result = repository.process(
                context = context,
                newUris = imagesWithNames,
                existingUris = emptyMap(),
                existingImages = PhotoPickerManager.getSelectedPhotos(),
                maxSelection = PhotoPickerManager.getSelectablePhotos()
            )

            // Update final result if new images added
            if (result.tempImagePaths.isNotEmpty()) {
                setFinalResult(result.tempImagePaths)
            }

            // Loading is cleared before the result goes out, so the spinner is hidden before any
            // result dialog appears.
            _isLoading.emit(false)
            _selectionResult.emit(result)
        }
    }

    /**
     * Called when user cancels selection flow
     */
    fun onCanceled() {
        _canceled.tryEmitV2(scope, Unit)
    }

    /**
     * Shows dialog indicating no supported files were selected.
     */
    fun showUnsupportedDialog(dialogManager: CustomDialogManager, supportedTypes: String) {
        selectionDialogController.showUnsupportedDialog(dialogManager, supportedTypes, object : SelectionDialogCallback {
            // OK only dismisses the dialog. Retry asks the view to launch the picker again.
            override fun onOk() {}
            override fun onRetry() {
                emitEvent(PhotoPickerEvent.TryToLaunchPhotoPicker)
            }
        })
    }
    /**
     * Shows dialog when some selected files are unsupported.
     */
    fun showPartialDialog(dialogManager: CustomDialogManager, result: PhotoSelectionResult, supportedTypes: String) {
        selectionDialogController.showPartialDialog(dialogManager, result, supportedTypes, returnResultCallback())
    }
    /**
     * Shows dialog when selection exceeds allowed limit.
     */
    fun showLimitDialog(dialogManager: CustomDialogManager, result: PhotoSelectionResult) {
        selectionDialogController.showLimitDialog(dialogManager, result, returnResultCallback())
    }
    /**
     * Shows dialog when some files are unsupported and limit is exceeded.
     */
    fun showPartialAndLimitDialog(dialogManager: CustomDialogManager, result: PhotoSelectionResult, supportedTypes: String) {
        selectionDialogController.showPartialAndLimitDialog(dialogManager, result, supportedTypes, returnResultCallback())
    }
    /**
     * Shows dialog when no more photos can be added.
     */
    fun showCannotAddMorePhotosDialog(dialogManager: CustomDialogManager) {
        selectionDialogController.showCannotAddMorePhotosDialog(dialogManager, returnResultCallback())
    }
    /**
     * Shows SAF pre-selection guidance dialog.
     */
    fun showSafPreSelectionDialog(dialogManager: CustomDialogManager) {
        selectionDialogController.showSAFPreSelectionDialog(
            dialogManager,
            PhotoPickerManager.getMaxSelectablePhotos(),
            PhotoPickerManager.getSelectablePhotos(),
            ::persistDontShowAgain,
            { emitEvent(PhotoPickerEvent.LaunchSaf) }
        )
    }
    /**
     * Callback that asks the view to return the selection result.
     */
    private fun returnResultCallback(): SelectionDialogCallback = object : SelectionDialogCallback {
        // Every dialog built with this callback returns the result on OK, and its retry does
        // nothing.
        override fun onOk() {
            emitEvent(PhotoPickerEvent.ReturnResult)
        }
        override fun onRetry() {}
    }
    /**
     * Decides whether SAF pre-selection guidance should be shown
     * before launching the Storage Access Framework.
     *
     * The dialog is skipped when:
     * - SAF is launched automatically on initial condition, or
     * - The user has previously selected "Don't show this again".
     */

    private fun tryToLaunchSaf() {
        if (shouldShowSafPreSelectionNotice()) {
            emitEvent(PhotoPickerEvent.SafSelectionNotice)
        } else {
            emitEvent(PhotoPickerEvent.LaunchSaf)
        }
    }

    private fun shouldShowSafPreSelectionNotice(): Boolean {
        // In the initial condition SAF launches directly, whatever the stored preference says.
        if (PhotoPickerManager.isInitialCondition()) {
            return false
        }
        // The default is false, so the notice keeps appearing until the user checks "Don't show
        // this again".
        return !prefs.getBoolean(CHECKBOX_RESULT, false)
    }
    /**
     * Persists the user’s preference for not showing the SAF guidance dialog again.
     */
    private fun persistDontShowAgain(checked: Boolean) {
        // `edit` without `commit = true` applies the change asynchronously.
        prefs.edit {
            putBoolean(CHECKBOX_RESULT, checked)
        }
    }
    /**
     * Merges temporarily added images into the final selection result
     * and updates [PhotoPickerManager.selectedPhotos].
     */
    private fun setFinalResult(addedImages: Map<String, String>) {
        // Keys that already exist keep their position and take the new value, while new keys go at
        // the end.
        finalResult.putAll(addedImages)
        // The whole accumulated map is handed over, not just the images from this pick.
        PhotoPickerManager.setSelectedPhotos(finalResult)
    }
    /**
     * Emits a one-time photo picker event to the UI layer.
     */
    private fun emitEvent(event: PhotoPickerEvent) {
        _event.tryEmitV2(scope, event)
    }

    companion object {
        /**
         * These strings are keys stored on the device, so renaming them drops any preference users
         * have already saved.
         */
        private const val CHECKBOX_RESULT = "checkbox_result"
        private const val PREFS_DIALOG_SHOW_ADD_MORE_PHOTOS = "prefs_dialog_show_add_more_photos"
    }
}
