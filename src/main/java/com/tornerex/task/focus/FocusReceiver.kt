/*
 * Narrows broadcasts to the due alarm, boot completion and package replacement, then initializes
 * the controller and reconciles it.
 */
package com.tornerex.task.focus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the alarm that fires when a countdown is due, as well as boot and
 * package-update broadcasts; each of them triggers a reconcile.
 */
class FocusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns without touching the controller.
        if (intent.action !in setOf(
                ACTION_DUE,
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
            )
        ) return
        // A receiver can start the process on its own, so it initializes the
        // controller itself before reconciling.
        FocusController.init(context)
        // All three accepted broadcasts pass resync = true.
        FocusController.reconcile(resync = true)
    }

    companion object {
        const val ACTION_DUE = "com.tornerex.task.focus.DUE"
    }
}
