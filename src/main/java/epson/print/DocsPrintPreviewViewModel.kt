/*
 * Keeps document sharing switched off through IprintApplication for as long as this ViewModel
 * lives. When Google Docs conversion reports a recoverable auth problem, it clears the stored
 * credential, logs an analytics event, and then either asks the screen to retry conversion or
 * shows the failure dialog. The screen reads the result through uiState.
 */
package epson.print

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.epson.iprint.prtlogger.di.ManualInjector
import com.epson.iprint.prtlogger.model.GDConversionSetupParams
import com.epson.iprint.storage.credential.CredentialLocalDataSource
import com.epson.mobilephone.common.EpLog

class DocsPrintPreviewViewModel: ViewModel() {
    private val dialogState: MutableLiveData<DocsPrintPreviewUiState.DialogState> = MutableLiveData()
    private val behaviorState: MutableLiveData<DocsPrintPreviewUiState.BehaviorState> = MutableLiveData()
    /**
     * Counts auth-recovery rounds for the whole ViewModel lifetime; nothing here resets it.
     */
    private var loginAttempt = 0

    init {
        IprintApplication.setDocumentAllowShared(false)
    }

    val uiState = DocsPrintPreviewUiState(dialogState, behaviorState)

    fun onAuthRecoverable(gDocConvertDocumentMode: String){
        // Counted before clearing, so the limit check below sees this round too.
        loginAttempt++
        CredentialLocalDataSource.clearCredential(viewModelScope).addOnCompleteListener { task1 ->
            if (task1.isSuccessful) {
                ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(ManualInjector.getGDConversionModel(
                    MyPrinter.getCurPrinter(),
                    gDocConvertDocumentMode,
                    GDConversionSetupParams.Process.Login,
                    null,
                    GDConversionSetupParams.Status.AuthIssueThenSignInAgain
                ))
                // With the limit of 1, the first call gives loginAttempt 1 and triggers a retry,
                // and the second call gives 2 and shows the failure dialog.
                if (loginAttempt <= MAX_UPLOAD_RETRY) {
                    behaviorState.value = DocsPrintPreviewUiState.BehaviorState.OnGDocConversion
                } else {
                    dialogState.value = DocsPrintPreviewUiState.DialogState.OnGDocConvertFailed
                }
            } else {
                EpLog.d(TAG, "Clear credential failed: ${task1.exception}")
                // A failed credential clear ends the flow at once, whatever loginAttempt is.
                dialogState.value = DocsPrintPreviewUiState.DialogState.OnGDocConvertFailed
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Restores the sharing flag that init turned off.
        IprintApplication.setDocumentAllowShared(true)
    }

    companion object {
        private const val TAG = "DocsPrintPreviewViewModel"
        private const val MAX_UPLOAD_RETRY = 1
    }
}
