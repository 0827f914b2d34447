/*
 * Lets the user pick photos, then forwards them to printing or to memory-card writing and closes
 * itself. onCreate passes the caller's isForPhotoPrint extra (default true) to the ViewModel and
 * starts the picker. The picker result goes to the ViewModel, which sends a navigation event. The
 * activity collects that event while started, points the event's intent at ActivityViewImageSelect
 * or ConfirmWriteMemcard, and launches it. Whatever result comes back from that screen, the
 * activity finishes.
 */
package epson.print.activity

import android.content.Intent
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.epson.iprint.prtlogger.model.PrintLog
import com.epson.memcardacc.ConfirmWriteMemcard
import com.epson.photopicker.ui.helper.PhotoPickerManager

import epson.common.imageselect.AFolderPhotoViewModel
import epson.common.imageselect.ImageSelectUtil
import epson.common.imageselect.PhotoSelectionEvent
import epson.print.ActivityViewImageSelect

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

open class AFolderPhoto : AppCompatActivity() {
    val viewModel: AFolderPhotoViewModel by viewModels()

    /**
     * Both launchers are property initializers, so they are registered before the activity starts,
     * as the Activity Result API requires.
     */
    private val photoPickerLauncher = PhotoPickerManager.getLauncher(this) {
        proceedSelectedPhotos(it.data)
    }

    private val destinationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        finish()
    }

    private fun proceedSelectedPhotos(intent: Intent?) {
        // No result data, such as when the picker is dismissed, ends the activity.
        if (intent == null) {
            finish()
            return
        }
        viewModel.onPhotosPicked(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
        // After recreation the picker is not opened again, so a restored activity does not show a
        // second picker.
        if (savedInstanceState == null) {
            selectPhotos()
        }
    }

    private fun init() {
        val isForPhotoPrint = intent.getBooleanExtra(PARAMS_KEY_IS_FOR_PHOTO_PRINT, true)
        viewModel.init(isForPhotoPrint)

        lifecycleScope.launch {
            // Collection stops below STARTED and resumes on return, so navigation only happens
            // while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.photoSelectionEvent.collect { event ->
                    when (event) {
                        is PhotoSelectionEvent.NavigateToPrint -> navigateToPrint(event.intent)
                        is PhotoSelectionEvent.NavigateToMemoryCard -> navigateToMemoryCard(event.intent)
                    }
                }
            }
        }
    }

    private fun selectPhotos() {
        PhotoPickerManager.getPhotos(ImageSelectUtil.getPhotoPickerParam(this, photoPickerLauncher))
    }

    private fun navigateToPrint(intent: Intent) {
        intent.setClassName(this@AFolderPhoto, ActivityViewImageSelect::class.java.name)
        intent.putExtra("print_log", printLog)
        intent.putExtra("epson_color_mode", true)
        destinationLauncher.launch(intent)
    }

    private fun navigateToMemoryCard(intent: Intent) {
        intent.setClassName(this, ConfirmWriteMemcard::class.java.name)
        destinationLauncher.launch(intent)
    }

    companion object {
        const val PARAMS_KEY_IS_FOR_PHOTO_PRINT = "isForPhotoPrint"

        /**
         * The getter builds a new PrintLog with uiRoute 1 on each access.
         */
        val printLog: PrintLog
            get() = PrintLog().apply {
                uiRoute = 1
            }
    }
}
