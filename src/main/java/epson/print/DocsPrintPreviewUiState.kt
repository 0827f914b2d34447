/*
 * Pairs the LiveData streams a docs print preview screen observes, one for dialogs and one for
 * behaviors, each emitting enum constants that carry a SingleEvent flag.
 */
package epson.print

import androidx.lifecycle.LiveData

import epson.common.SingleEvent

data class DocsPrintPreviewUiState(
    val dialogState: LiveData<DialogState>,
    val behaviorState: LiveData<BehaviorState>
) {

    enum class DialogState(val event: SingleEvent<Boolean> = SingleEvent(false)) {
        // GD Conversion
        OnGDocConvertFailed
    }

    enum class BehaviorState(val event: SingleEvent<Boolean> = SingleEvent(false)) {
        // GD Conversion
        OnGDocConversion
    }
}
