/*
 * Signs a user into Firebase with a Google account. idToken asks the Credential Manager for a
 * Google ID token scoped to the web client id, credential wraps that token as a Firebase
 * AuthCredential, and signIn chains the two. signOut ends the Firebase session first and then
 * clears the Credential Manager state. Every call except credential suspends and must run in a
 * coroutine, and the sign-in path needs an Activity for the Credential Manager's UI.
 */
package com.tornerex.task

import android.app.Activity
import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

/**
 * Session via the Credential Manager (Google ID) + Firebase. The ID token is
 * requested for the **web client id** (`default_web_client_id`) and then
 * exchanged for a Firebase sign-in.
 */
object GoogleAuth {

    /// id token → Firebase session.
    suspend fun signIn(activity: Activity) {
        val auth = FirebaseAuth.getInstance()
        val token = idToken(activity)
        // await suspends until the Firebase task finishes and rethrows its failure, so signIn
        // returns only once the session exists.
        auth.signInWithCredential(credential(token)).await()
    }

    /// Asks the Credential Manager for a Google ID token and returns it.
    suspend fun idToken(activity: Activity): String {
        val option = GetSignInWithGoogleOption
            .Builder(activity.getString(R.string.default_web_client_id)).build()
        // Suspends while the user chooses an account; cancelling or having no account ends in a
        // GetCredentialException rather than a return.
        val resp = CredentialManager.create(activity).getCredential(
            activity,
            GetCredentialRequest(listOf(option)),
        )
        val cred = resp.credential
        // Any other credential kind fails with IllegalStateException before its data is parsed.
        check(
            cred is CustomCredential &&
                cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) { "Unexpected credential" }
        return GoogleIdTokenCredential.createFrom(cred.data).idToken
    }

    /**
     * Only the ID token is passed; the access-token argument stays null.
     */
    fun credential(idToken: String): AuthCredential =
        GoogleAuthProvider.getCredential(idToken, null)

    /// QA emulator harness: signs in with a hand-built token for the fixed
    /// user "qa-user-1". The guard checks an empty constant, so as it stands
    /// this always throws before signing in.
    suspend fun signInEmulator() {
        check(BuildConfig.LOCAL_EMULATOR_HOST.isNotEmpty())
        val token =
            "{\"sub\":\"qa-user-1\",\"email\":\"qa.tester@example.com\",\"email_verified\":true,\"name\":\"QA Tester\"}"
        FirebaseAuth.getInstance()
            .signInWithCredential(GoogleAuthProvider.getCredential(token, null))
            .await()
    }

    suspend fun signOut(context: Context) {
        FirebaseAuth.getInstance().signOut()
        // Clearing the credential state may fail without undoing the Firebase sign-out that
        // already happened, and runCatching discards that failure.
        runCatching {
            CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
        }
    }
}
