/*
 * On start, the app optionally points Firebase Auth and Firestore at local emulators on one host,
 * then initializes FocusController.
 */
package com.tornerex.task

import android.app.Application
import com.tornerex.task.focus.FocusController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Application entry point. Routes Firebase at the local emulators when an
 * emulator host is configured.
 */
class TornerexApp : Application() {
  override fun onCreate() {
    super.onCreate()
    // The host is a compile-time constant, so one branch is unreachable in any build.
    @Suppress("UnreachableCode", "DEPRECATION", "KotlinUnreachableCode")
    val host = if (BuildConfig.LOCAL_EMULATOR_HOST.isNotEmpty()) {
      BuildConfig.LOCAL_EMULATOR_HOST
    } else null
    // Auth uses port 9099 and Firestore uses port 8080. Firebase needs useEmulator before any
    // other use of these instances, which is why this runs first in onCreate.
    if (host != null) {
      FirebaseAuth.getInstance().useEmulator(host, 9099)
      FirebaseFirestore.getInstance().useEmulator(host, 8080)
    }
    FocusController.init(this)
  }
}
