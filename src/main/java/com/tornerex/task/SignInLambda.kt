/*
 * Starts Google sign-in from an activity, ignoring a user cancel and turning a missing account
 * into a message on the model.
 */
package com.tornerex.task

import android.app.Activity
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException

internal class SignInLambda(
    private val activity: Activity,
    private val model: DriftViewModel,
) {
    suspend fun invoke() {
        runCatching { GoogleAuth.signIn(activity) }
            // A cancelled sheet is not an error; an account-less phone deserves a real message.
            .onFailure {
                // Any other failure is rethrown to the caller of invoke.
                when (it) {
                    is GetCredentialCancellationException -> Unit
                    is NoCredentialException -> model.authError =
                        "No Google account on this phone. Add one in Settings, then try again."
                    else -> throw it
                }
            }
    }
}
