package epson.common.imageselect

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.epson.photopicker.common.helper.tryEmitV2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * ViewModel designed for use within a Fragment to manage UI-related data
 * and handle communication between the UI and the Activity.
 */
class AFolderPhotoViewModel : ViewModel() {

    /**
     * Defaults to true, so picks made before init is called are routed to the print screen.
     */
    private var isForPhotoPrint = true

    // SharedFlow to emit events for the Activity to observe.
    // Private mutable version is used internally within the ViewModel.
    private val _photoSelectionEvent = MutableSharedFlow<PhotoSelectionEvent>()
    // Public read-only version is exposed to the Activity.
    val photoSelectionEvent: SharedFlow<PhotoSelectionEvent> = _photoSelectionEvent

    /**
     * Getter function for CoroutineScope method
     *
     * @return CoroutineScope object
     */
    fun getScope(): CoroutineScope {
        // Work launched in this scope is cancelled when the ViewModel is cleared.
        return viewModelScope
    }


    /**
     * Initializes the ViewModel with data passed from the Fragment.
     *
     * @param isForPhotoPrint A boolean indicating whether the flow is for photo printing.
     */
    fun init(isForPhotoPrint: Boolean) {
        // Only affects picks handled after this call; an event already emitted keeps the route it
        // was given.
        this.isForPhotoPrint = isForPhotoPrint
    }

    /**
     * Called by the Fragment after the user finishes picking photos.
     * It prepares the result Intent and emits an event to notify the Activity.
     *
     * @param intentResult The Intent containing the user's photo selection result.
     */
    fun onPhotosPicked(intentResult: Intent) {
        // Determine the appropriate event based on the flag.
        val event = if (isForPhotoPrint) {
            // The picker result Intent is forwarded unchanged inside the event.
            PhotoSelectionEvent.NavigateToPrint(intentResult)
        } else {
            PhotoSelectionEvent.NavigateToMemoryCard(intentResult)
        }
        // Emit the event so the Activity can handle the navigation.
        _photoSelectionEvent.tryEmitV2(getScope(),event)
    }
}
