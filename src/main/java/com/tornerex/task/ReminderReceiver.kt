/*
 * Receives a task's reminder alarms and the call alarm's actions, all carrying the task id in the
 * extra "id". A due reminder, or a snoozed call ringing again, alerts as RingRules.alertFor says
 * for the task as stored: a call-style ring, a plain notification, or nothing for a missing or
 * done task. Decline, Snooze and Missed go to CallAlarm.onAction.
 */
package com.tornerex.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra("id", 0L)
        when (intent.action) {
            Reminders.ACTION_DUE, CallAlarm.ACTION_AGAIN -> {
                val t = Store(context).tasks().firstOrNull { it.id == id }
                when (RingRules.alertFor(t, Prefs(context).ringLikeCall)) {
                    RingRules.Alert.RING -> CallAlarm.ring(context, t!!)
                    RingRules.Alert.NOTIFY -> Reminders.notify(context, t!!, "It's time to start")
                    RingRules.Alert.NONE -> Unit
                }
            }
            else -> CallAlarm.onAction(context, intent.action, id)
        }
    }
}
