package epson.common.imageselect

import android.content.Intent

/**
 * Represents the communication event between the Fragment (ViewModel)
 * and the Activity. It's a sealed class to ensure type safety.
 */
sealed class PhotoSelectionEvent {
    // Event to navigate to the Print screen.
    data class NavigateToPrint(val intent: Intent) : PhotoSelectionEvent()
    // Event to navigate to the Memory Card screen.
    data class NavigateToMemoryCard(val intent: Intent) : PhotoSelectionEvent()
}
