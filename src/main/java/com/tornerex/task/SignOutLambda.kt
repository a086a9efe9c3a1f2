/*
 * Signs out through GoogleAuth using the given activity.
 */
package com.tornerex.task

import android.app.Activity

internal class SignOutLambda(
    private val activity: Activity,
) {
    suspend fun invoke() {
        GoogleAuth.signOut(activity)
    }
}
