/*
 * Plain to-do reminders: schedule sets one alarm per task at its reminder instant (RingRules.dueAt)
 * and cancels the alarm of a task that no longer has one ahead; ReminderReceiver then rings the
 * task through CallAlarm or posts a notification here. All notifications, broadcasts and alarms for
 * one task share requestCode(id) and differ by tag or intent action.
 */
package com.tornerex.task

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Reminders {
    private const val CHANNEL = "reminders"
    private const val TAG = "reminder"
    const val ACTION_DUE = "com.tornerex.task.REMINDER_DUE"

    fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** The request code of every notification, broadcast and alarm for task [id]. */
    fun requestCode(id: Long): Int = id.hashCode()

    /** Posts [text] as a plain reminder for [t]; tapping it opens the app on Today. */
    fun notify(context: Context, t: Task, text: String) {
        if (!canNotify(context)) return
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_HIGH),
        )
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(
                context, requestCode(t.id), it.putExtra("tab", "Today"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(t.title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(TAG, requestCode(t.id), notification)
        } catch (_: SecurityException) { }
    }

    /**
     * Sets each task's reminder alarm for its RingRules.dueAt, and cancels it for a task with no
     * reminder ahead (done, undated, untimed or past).
     */
    fun schedule(context: Context, tasks: List<Task>) {
        val manager = context.getSystemService(AlarmManager::class.java)
        val now = System.currentTimeMillis()
        for (t in tasks) {
            val intent = Intent(context, ReminderReceiver::class.java).setAction(ACTION_DUE).putExtra("id", t.id)
            val at = RingRules.dueAt(t, now)
            if (at == null) {
                PendingIntent.getBroadcast(
                    context, requestCode(t.id), intent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                )?.let { manager.cancel(it) }
                continue
            }
            val pending = PendingIntent.getBroadcast(
                context, requestCode(t.id), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Without exact-alarm permission on API 31+, the inexact fallback may fire later than at.
            if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        }
    }
}
