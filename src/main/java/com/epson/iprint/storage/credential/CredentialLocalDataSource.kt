/*
 * Runs Credential Manager calls in coroutines off the main thread and hands their outcomes back.
 * Credential lookups report a Result to a callback on the main dispatcher. Clearing stored
 * credential state is returned as a Play services Task. Both paths share one lazily created
 * manager.
 */
package com.epson.iprint.storage.credential

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.epson.iprint.storage.Result
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import epson.print.IprintApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic

object CredentialLocalDataSource {
    /**
     * The manager is built from the application instance on first use; only the lookup takes the
     * caller's activity context.
     */
    private val credentialManager: CredentialManager by lazy {
        CredentialManager.create(IprintApplication.getInstance())
    }

    fun getCredential(
        activityContext: Context,
        request: GetCredentialRequest,
        onFinished: (Result<GetCredentialResponse, GetCredentialException>) -> Unit
    ) {
        // Each call gets a fresh scope with its own Job, and nothing here cancels it.
        getCredential(
            activityContext = activityContext,
            coroutineScope = CoroutineScope(Dispatchers.IO + Job()),
            request = request,
            onFinished = onFinished
        )
    }

    private fun getCredential(
        activityContext: Context,
        coroutineScope: CoroutineScope,
        request: GetCredentialRequest,
        onFinished: (Result<GetCredentialResponse, GetCredentialException>) -> Unit
    ) {
        coroutineScope.launch {
            try {
                credentialManager.getCredential(
                    context = activityContext,
                    request = request
                ).also {
                    // The outcome is delivered on the main dispatcher so the callback can update
                    // UI.
                    withContext(Dispatchers.Main) {
                        onFinished(Result.Success(it))
                    }
                }
            } catch (e: GetCredentialException) {
                // Only GetCredentialException becomes a Failure; other exceptions never reach the
                // callback.
                withContext(Dispatchers.Main) {
                    onFinished(Result.Failure(e))
                }
            }
        }
    }

    @JvmStatic
    fun clearCredential(
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ): Task<Void> {
        // The Task is returned at once and completes later, when the clear call returns or throws.
        val source = TaskCompletionSource<Void>()

        scope.launch {
            try {
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
                source.setResult(null)
            } catch (e: Exception) {
                // Any exception fails the Task instead of escaping the coroutine.
                source.setException(e)
            }
        }

        return source.task
    }
}
