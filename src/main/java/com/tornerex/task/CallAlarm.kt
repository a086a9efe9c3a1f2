/*
 * Rings a to-do like an incoming phone call: a full-screen, insistent alarm notification plus a
 * one-minute missed-call alarm, with Decline, Snooze and Answer routed back through onAction or
 * answer. A task's id sits in a persisted ringing set from ring until stop, and stop's result
 * tells callers whether the call was still live. All notifications, broadcasts and alarms for one
 * task share Reminders.requestCode(id) and differ only by intent action, so stop can cancel
 * exactly the notification and the missed alarm.
 */
package com.tornerex.task

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.tornerex.task.focus.FocusController
import com.tornerex.task.focus.FocusMode

/**
 * "Calls" the user like a phone call when a to-do starts: a full-screen
 * "incoming call" notification with Decline, Snooze and Answer actions.
 */
object CallAlarm {
    private const val CHANNEL = "call_alarm"
    private const val TAG = "call"
    const val ACTION_DECLINE = "com.tornerex.task.CALL_DECLINE"
    const val ACTION_SNOOZE = "com.tornerex.task.CALL_SNOOZE"
    const val ACTION_MISSED = "com.tornerex.task.CALL_MISSED"
    const val ACTION_AGAIN = "com.tornerex.task.RING_AGAIN"

    /**
     * Below API 34 this is always true; from 34 the system decides whether full-screen intents are
     * allowed.
     */
    fun canFullScreen(context: Context): Boolean =
        Build.VERSION.SDK_INT < 34 ||
            context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    fun ring(context: Context, t: Task) {
        if (!Reminders.canNotify(context)) return
        val now = System.currentTimeMillis()
        // The id is marked ringing before anything is posted, so a missed alarm or action arriving
        // later finds it.
        ringing(context) { it + t.id.toString() }
        channel(context)
        val code = Reminders.requestCode(t.id)
        val full = PendingIntent.getActivity(
            context, code, IncomingCallActivity.intent(context, t, now),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Same request code as full, but the added action makes it a distinct PendingIntent, so
        // neither overwrites the other.
        val answer = PendingIntent.getActivity(
            context, code, IncomingCallActivity.intent(context, t, now)
                .setAction("com.tornerex.task.CALL_ANSWER"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(t.title)
            .setContentText("It's time to start")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setFullScreenIntent(full, true)
            .setContentIntent(full)
            .setDeleteIntent(broadcast(context, ACTION_DECLINE, t.id))
            .setTimeoutAfter(65_000L)
            .addAction(0, "Decline", broadcast(context, ACTION_DECLINE, t.id))
            .addAction(0, "Snooze 5 min", broadcast(context, ACTION_SNOOZE, t.id))
            .addAction(0, "Answer", answer)
            .build()
        // FLAG_INSISTENT repeats the channel's sound until the notification is cancelled or
        // answered.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        // A failed post is ignored; the missed alarm below is still scheduled.
        try {
            NotificationManagerCompat.from(context).notify(TAG, code, notification)
        } catch (_: SecurityException) { }
        alarm(context, ACTION_MISSED, t.id, now + RingRules.RING_MS)
    }

    fun isRinging(context: Context, id: Long): Boolean =
        ringing(context) { it }.contains(id.toString())

    /**
     * Returns whether the id was ringing before this call, so a second stop for the same call
     * returns false.
     */
    fun stop(context: Context, id: Long): Boolean {
        val active = isRinging(context, id)
        ringing(context) { it - id.toString() }
        NotificationManagerCompat.from(context).cancel(TAG, Reminders.requestCode(id))
        // Cancelling needs an equal PendingIntent, which broadcast rebuilds from the same code and
        // ACTION_MISSED.
        context.getSystemService(AlarmManager::class.java)
            .cancel(broadcast(context, ACTION_MISSED, id))
        return active
    }

    fun answer(context: Context, id: Long) {
        // Stopping first clears the ringing mark, so the pending missed alarm will find nothing to
        // report.
        stop(context, id)
        // Picking up joins the running focus; otherwise a timer starts at the
        // user's default focus length.
        if (FocusController.state.value != null) {
            FocusController.setTask(id)
        } else {
            FocusController.start(FocusMode.TIMER, Prefs(context).focusMin, id)
        }
    }

    fun snooze(context: Context, id: Long) {
        stop(context, id)
        // The call is stopped now and a fresh ACTION_AGAIN alarm is set for the time
        // RingRules.snoozedUntil computes.
        alarm(context, ACTION_AGAIN, id, RingRules.snoozedUntil(System.currentTimeMillis()))
    }

    fun missed(context: Context, id: Long) {
        // Only a call still ringing becomes a missed-alarm reminder; a call already answered,
        // declined or snoozed returns false here and posts nothing.
        if (stop(context, id)) {
            Store(context).tasks().firstOrNull { it.id == id }?.let {
                Reminders.notify(context, it, "Missed alarm · it was time to start")
            }
        }
    }

    /**
     * Any action other than the three listed does nothing here.
     */
    fun onAction(context: Context, action: String?, id: Long) {
        when (action) {
            ACTION_DECLINE -> stop(context, id)
            ACTION_SNOOZE -> snooze(context, id)
            ACTION_MISSED -> missed(context, id)
            else -> Unit
        }
    }

    /** Applies [change] to the persisted set of ringing task ids and returns the result. */
    private fun ringing(context: Context, change: (Set<String>) -> Set<String>): Set<String> {
        val prefs = context.getSharedPreferences("tornerex_call", Context.MODE_PRIVATE)
        // The stored set is copied, since a set returned by SharedPreferences must not be modified
        // in place.
        val current = prefs.getStringSet("ringing", emptySet())!!.toSet()
        val next = change(current)
        // Writes only on a real change, so isRinging, which passes the set unchanged, never
        // writes.
        if (next != current) {
            prefs.edit().putStringSet("ringing", next).apply()
        }
        return next
    }

    private fun channel(context: Context) {
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val manager = context.getSystemService(NotificationManager::class.java)
        // Runs on every ring; once the channel exists, Android keeps the user's settings for sound
        // and vibration rather than these values.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "To-do alarms", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Rings like a call when a to-do starts"
                setSound(Settings.System.DEFAULT_ALARM_ALERT_URI, audio)
                enableVibration(true)
                // No initial delay, then 1000 ms of vibration and 800 ms pause.
                vibrationPattern = longArrayOf(0, 1000, 800)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
    }

    private fun broadcast(context: Context, action: String, id: Long): PendingIntent =
        PendingIntent.getBroadcast(
            context, Reminders.requestCode(id),
            Intent(context, ReminderReceiver::class.java).setAction(action).putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun alarm(context: Context, action: String, id: Long, at: Long) {
        val manager = context.getSystemService(AlarmManager::class.java)
        val intent = broadcast(context, action, id)
        // Without exact-alarm permission on API 31+, the inexact fallback may fire later than at.
        if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        } else {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        }
    }
}
