package com.tornerex.task

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.tornerex.server.ApiServer
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** For tests: the server stand-in, started once with the app pointed at it, and Google sign-in. */
object StandIns {
    private val server by lazy { ApiServer().start() }

    fun server(): ApiServer = server.also { System.setProperty("tornerex.api", it.base) }

    /** Signs in through GoogleAuth.credential with a Google ID token (a JWT) naming the user. */
    fun signIn(sub: String, email: String, name: String) = runBlocking {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuth.credential(idToken(sub, email, name))).await()
    }

    /** A Google ID token (a JWT) naming the user, as Google's sign-in hands one to the app. */
    fun idToken(sub: String, email: String, name: String): String {
        val claims = JSONObject().put("sub", sub).put("email", email).put("name", name).toString()
        return listOf("{\"alg\":\"RS256\"}", claims)
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".sig"
    }

    /**
     * AndroidViewModelFactory.getInstance keeps the first Application it is given in a static, while
     * Robolectric gives each test its own; cleared, an activity started next gets this test's.
     */
    fun freshViewModels() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)

    /** Runs what the stand-ins posted to the main looper (snapshot listeners). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
