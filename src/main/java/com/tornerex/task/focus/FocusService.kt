/*
 * Applies notification actions to FocusController, then mirrors the resulting state: a running
 * session stays in the foreground with a main-thread reconcile scheduled just after the countdown
 * should end; otherwise the notification is detached, or removed when no state remains, and the
 * service stops itself. Every command initializes the controller first.
 */
package com.tornerex.task.focus

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import com.tornerex.task.Prefs

/**
 * Carries the foreground notification of a session and little else: all state
 * lives in FocusController.
 */
class FocusService : Service() {

    /**
     * At most one check is pending, because each running command removes the previous one first.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val check = Runnable { FocusController.reconcile() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FocusController.init(this)
        when (intent?.action) {
            ACTION_PAUSE -> FocusController.pause()
            ACTION_RESUME -> FocusController.resume()
            // During a break, END discards the break instead of ending a
            // focus session.
            ACTION_END ->
                if (FocusController.state.value?.phase.let { it != null && it != Phase.FOCUS }) {
                    FocusController.discard()
                } else {
                    FocusController.endEarly()
                }
            // Ignored while any session exists, so a repeated START never replaces one.
            ACTION_START -> if (FocusController.state.value == null) {
                FocusController.start(
                    FocusMode.TIMER,
                    Prefs(this).focusMin,
                    null,
                )
            }
        }
        val s = FocusController.state.value
        // The special-use type exists only from API 34; earlier versions pass 0.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        if (s != null && s.running) {
            ServiceCompat.startForeground(this, FocusController.NOTIFY_ID, FocusController.notification(s), fgsType)
            handler.removeCallbacks(check)
            // Re-check shortly after the countdown is expected to end.
            FocusEngine.endsAtWall(s, FocusController.clock())?.let {
                // Example: an end 10_000 ms away posts the check after 10_250 ms; an end already
                // past posts it after 250 ms.
                handler.postDelayed(check, (it - System.currentTimeMillis()).coerceAtLeast(0) + 250)
            }
            return START_STICKY
        }
        if (s != null) {
            // Post the final notification so it can be detached and left in
            // place; a failure here is ignored.
            runCatching { ServiceCompat.startForeground(this, FocusController.NOTIFY_ID, FocusController.notification(s), fgsType) }
        }
        // Detaching leaves the final notification visible after the service stops.
        ServiceCompat.stopForeground(this, if (s != null) ServiceCompat.STOP_FOREGROUND_DETACH else ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Keeps the pending check from reconciling after the service is destroyed.
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.tornerex.task.focus.START"
        const val ACTION_PAUSE = "com.tornerex.task.focus.PAUSE"
        const val ACTION_RESUME = "com.tornerex.task.focus.RESUME"
        const val ACTION_END = "com.tornerex.task.focus.END"
    }
}
