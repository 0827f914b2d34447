package com.epson.photopicker.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.epson.photopicker.common.ui.CustomDialog
import com.epson.photopicker.common.ui.CustomDialogManager
import com.epson.photopicker.data.helper.IntentImageExtractor
import com.epson.photopicker.data.helper.PhotoSelectionResult
import com.epson.photopicker.data.helper.Utils
import com.epson.photopicker.ui.helper.PhotoPickerEvent
import com.epson.photopicker.ui.helper.PhotoPickerManager
import kotlinx.coroutines.launch

/**
 * Activity for selecting images.
 *
 * Selection method
 * - If the Android Photo Picker is available (API 33+), it is used.
 * - Otherwise, it falls back to SAF (Storage Access Framework).
 *
 * Return value (success)
 * - `RESULT_OK` is returned with the final result serialized as a `Bundle` under `IMAGE_URI_RESULT_KEY`.
 *
 * Return value (cancel)
 * - `RESULT_CANCELED`.
 *
 * Dialogs are built through [CustomDialog.DialogCallback.onCreateDialog], which delegates to the
 * view model's selection dialog controller.
 */
class PhotoPickerActivity : AppCompatActivity(), CustomDialog.DialogCallback {

    companion object {
        private const val MIME_TYPE_IMAGE = "image/*"
    }

    private val viewModel: PhotoPickerViewModel by viewModels {
        PhotoPickerViewModelFactory(applicationContext)
    }

    private lateinit var dialogManager: CustomDialogManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enables Edge-to-Edge display for this activity window.
        enableEdgeToEdge()

        // This must be assigned before init(), because every collector uses dialogManager and the
        // lateinit would otherwise throw.
        dialogManager = CustomDialogManager.initDialog(this)

        init()
    }

    private fun init() {
        lifecycleScope.launch {
            // Collectors run only while STARTED, so no dialog is shown or dismissed while the
            // activity is stopped. They resubscribe when it starts again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.isLoading.collect { isLoading ->
                        if (isLoading) {
                            viewModel.selectionDialogController.showLoadingDialog(dialogManager)
                        } else {
                            viewModel.selectionDialogController.dismissLoadingDialog(dialogManager)
                        }
                    }
                }
                launch {
                    viewModel.canceled.collect {
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                }
                launch {
                    viewModel.event.collect { event ->
                        when (event) {
                            // Both this event and the SUCCESS status at 97 end the activity with
                            // the same finalResult.
                            PhotoPickerEvent.ReturnResult -> onFinalResult()
                            PhotoPickerEvent.CannotAddMorePhotos -> viewModel.showCannotAddMorePhotosDialog(dialogManager)
                            PhotoPickerEvent.TryToLaunchPhotoPicker -> tryToLaunchPhotoPicker()
                            PhotoPickerEvent.SafSelectionNotice -> viewModel.showSafPreSelectionDialog(dialogManager)
                            is PhotoPickerEvent.LaunchSaf -> launchPhotoPickerSaf()
                        }
                    }
                }
                launch {
                    viewModel.selectionResult.collect { result: PhotoSelectionResult ->
                        when (result.status) {
                            PhotoSelectionResult.Status.SUCCESS -> onFinalResult()
                            PhotoSelectionResult.Status.ALL_INVALID -> {
                                viewModel.showUnsupportedDialog(dialogManager, PhotoPickerManager.getSupportedImageTypes())
                            }
                            PhotoSelectionResult.Status.PARTIAL_INVALID -> {
                                viewModel.showPartialDialog(dialogManager, result, PhotoPickerManager.getSupportedImageTypes())
                            }
                            PhotoSelectionResult.Status.LIMIT_EXCEEDED -> {
                                viewModel.showLimitDialog(dialogManager, result)
                            }
                            PhotoSelectionResult.Status.PARTIAL_INVALID_AND_LIMIT_EXCEEDED -> {
                                viewModel.showPartialAndLimitDialog(dialogManager, result, PhotoPickerManager.getSupportedImageTypes())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Launchers are registered as property initializers because AndroidX requires registration
     * before the activity reaches STARTED; registering later throws.
     */
    private val pickSingleMedia = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            viewModel.onRetrievedUriResult(applicationContext, listOf(uri))
        } else {
            viewModel.onCanceled()
        }
    }

    /**
     * PickMultipleVisualMedia rejects a maxItems below 2, so a selectablePhotos of 1 or less still
     * lets the picker return two items. The LIMIT_EXCEEDED status then has to catch the excess.
     * The limit is read once, when this activity instance is constructed.
     */
    private val pickMultipleMedia = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(
            /**
             * maxItems:
             * - Must be at least 2 for multiple selection. [2 <= maxItems]
             */
            maxItems = PhotoPickerManager.getSelectablePhotos().coerceAtLeast(2)
        )
    ) { uris: List<@JvmSuppressWildcards Uri> ->
        if (uris.isNotEmpty()) {
            viewModel.onRetrievedUriResult(applicationContext, uris)
        } else {
            viewModel.onCanceled()
        }
    }

    /**
     * A SAF cancel or an empty extraction finishes without setResult, so the caller gets the
     * default RESULT_CANCELED. It does not go through viewModel.onCanceled as the picker paths do.
     */
    private val safLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) {
            finish()
            return@registerForActivityResult
        }

        val uris = IntentImageExtractor.extract(result.data)
        if (uris.isNotEmpty()) {
            viewModel.onRetrievedUriResult(applicationContext, uris)
        } else {
            finish()
        }
    }

    //-----------------------------------------------------------------------------
    // saf / mediastore / interface
    //-----------------------------------------------------------------------------
    /**
     * Launches the Android Photo Picker for images, or notifies the view model when it cannot run.
     * Uses single or multiple selection depending on the view model.
     */
    private fun tryToLaunchPhotoPicker() {
        // Without a usable picker, no launcher is started here; the view model is told, and any
        // SAF fallback arrives as later events.
        if (!isPhotoPickerRunnable(this)) {
            viewModel.onCannotRunPhotoPicker()
            return
        }

        // Restrict the picker to images.
        val pickerRequest = PickVisualMediaRequest(
            mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly
        )

        // The early return keeps both launchers from starting for one request.
        if (viewModel.isSingleSelection) {
            pickSingleMedia.launch(pickerRequest)
            return
        }

        pickMultipleMedia.launch(pickerRequest)
    }

    /**
     * Checks whether the photo picker is runnable (API 33+ and available on the device).
     */
    private fun isPhotoPickerRunnable(context: Context): Boolean {
        // isPhotoPickerAvailable alone can report true on some releases below API 33, so the
        // explicit SDK check sends those devices down the SAF path instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)
    }

    /**
     * Launches Intent as a fallback action when the Photo Picker is not available.
     */
    private fun launchPhotoPickerSaf() {
        // Openable images only; multiple selection unless single selection is requested.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = MIME_TYPE_IMAGE
            // This limits results to URIs that can be opened as a content stream.
            addCategory(Intent.CATEGORY_OPENABLE)
            // With multiple selection, the items may come back as ClipData rather than the
            // intent's data URI.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !viewModel.isSingleSelection)
        }

        safLauncher.launch(intent)
    }

    /**
     * Returns the final result to the caller and finishes the Activity.
     */
    private fun onFinalResult() {
        // The caller must read the Bundle under this exact literal key.
        val intent = Intent().apply {
            // serial Bundle
            putExtra(
                "IMAGE_URI_RESULT_KEY",
                Utils.mapToBundle(viewModel.finalResult)
            )
        }
        // Set result that returns to calling Activity.
        setResult(RESULT_OK, intent)
        // setResult must come before finish for the result to reach the caller.
        finish()
    }

    //-----------------------------------------------------------------------------
    // -- [Dialog] -- Callback of CustomDialog
    //-----------------------------------------------------------------------------
    override fun onCreateDialog(tag: String): CustomDialog.Builder? {
        // Delegate to the controller.
        return viewModel.selectionDialogController.onCreateDialog(tag)
    }
}
