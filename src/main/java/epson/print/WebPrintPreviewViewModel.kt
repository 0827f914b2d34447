/*
 * Turns web sharing off through IprintApplication while this ViewModel exists, and back on when
 * cleared.
 */
package epson.print

import androidx.lifecycle.ViewModel

class WebPrintPreviewViewModel : ViewModel() {
    init {
        IprintApplication.setWebAllowShared(false)
    }

    override fun onCleared() {
        IprintApplication.setWebAllowShared(true)
        super.onCleared()
    }
}
