/*
 * STAND-IN for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
 * serves. It holds only the members the app calls. Signing in with a Google credential signs in, in
 * this process, the user the Google ID token names: the token's claims are read (a JWT's payload, or
 * the bare JSON claims the QA emulator path builds) but no Google or Firebase server checks them. ID
 * tokens are unsigned JWTs like the Firebase Auth emulator's, valid for an hour, which the server
 * stand-in (com.tornerex.server.ApiServer) reads and checks. Tasks come from play-services-tasks, so
 * kotlinx.coroutines.tasks.await() works on them; auth-state listeners are called on the main looper.
 */
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.Base64
import org.json.JSONObject

abstract class AuthCredential internal constructor(val provider: String)

internal class GoogleAuthCredential(val idToken: String?) : AuthCredential("google.com")

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) {
    private var token: String? = null
    private var expiresAt = 0L

    /** A cached token is reused until five minutes before it expires, unless a refresh is forced. */
    @Synchronized
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val now = System.currentTimeMillis() / 1000
        if (forceRefresh || token == null || now > expiresAt - 300) {
            expiresAt = now + 3600
            val claims = JSONObject().put("iss", "firebase-auth-stand-in").put("sub", uid).put("user_id", uid)
                .put("email", email).put("name", displayName).put("iat", now).put("exp", expiresAt)
            token = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(claims.toString()) + "."
        }
        return Tasks.forResult(GetTokenResult(token))
    }

    /** Succeeds only for a credential naming this same user. */
    fun reauthenticate(credential: AuthCredential): Task<Void> =
        if (FirebaseAuth.claims(credential)?.optString("sub") == uid) Tasks.forResult(null)
        else Tasks.forException(FirebaseException("The credential does not belong to the signed-in user."))

    /** Deletes the account: here that is the end of its session. */
    fun delete(): Task<Void> {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser === this) auth.signOut()
        return Tasks.forResult(null)
    }

    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
}

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = java.util.concurrent.CopyOnWriteArrayList<AuthStateListener>()

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val c = claims(credential)
        val sub = c?.optString("sub").orEmpty()
        if (sub.isBlank()) return Tasks.forException(FirebaseException("The supplied auth credential is malformed."))
        val user = FirebaseUser(sub, c!!.optString("email").ifBlank { null }, c.optString("name").ifBlank { null })
        currentUser = user
        listeners.forEach(::tell)
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        listeners.forEach(::tell)
    }

    /** Nothing to point elsewhere: this stand-in keeps its users in the app's process. */
    fun useEmulator(host: String, port: Int) {}

    /** Like Firebase, a new listener is told the current state at once, then of every change. */
    fun addAuthStateListener(l: AuthStateListener) {
        listeners += l
        tell(l)
    }

    fun removeAuthStateListener(l: AuthStateListener) {
        listeners -= l
    }

    private fun tell(l: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { if (l in listeners) l.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** The claims of a Google credential's ID token: a JWT's payload, or bare JSON claims. */
        internal fun claims(credential: AuthCredential): JSONObject? = runCatching {
            val t = (credential as GoogleAuthCredential).idToken!!.trim()
            JSONObject(if (t.startsWith("{")) t else String(Base64.getUrlDecoder().decode(t.split('.')[1])))
        }.getOrNull()
    }
}
