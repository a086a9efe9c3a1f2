/*
 * Delegates to GoogleAuth's emulator sign-in with no extra handling.
 */
package com.tornerex.task

internal class SignInEmulatorLambda {
    suspend fun invoke() {
        GoogleAuth.signInEmulator()
    }
}
