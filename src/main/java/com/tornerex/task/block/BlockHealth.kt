/*
 * Gathers the device permissions and service states that blocking relies on. check reads each flag
 * from its system service once. canBlock and canBudget combine those flags so callers can tell
 * which features can work right now.
 */
package com.tornerex.task.block

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import com.tornerex.task.usage.UsageRepo

data class BlockHealth(
    val accessibility: Boolean,
    // the accessibility service is enabled and currently connected
    val accessibilityBound: Boolean,
    val usageAccess: Boolean,
    val notifications: Boolean,
    val batteryUnrestricted: Boolean,
    val exactAlarms: Boolean,
) {
    val canBlock: Boolean get() = accessibility && accessibilityBound
    /**
     * Budget blocking needs everything plain blocking needs, plus usage access.
     */
    val canBudget: Boolean get() = canBlock && usageAccess

    companion object {
        fun check(context: Context): BlockHealth {
            val pm = context.getSystemService(PowerManager::class.java)
            val alarms = context.getSystemService(AlarmManager::class.java)
            // Exact alarms count as granted below Android 12 (API S), where canScheduleExactAlarms
            // is not available to ask.
            return BlockHealth(
                accessibility = BlockService.enabledInSettings(context),
                accessibilityBound = BlockService.connected(context),
                usageAccess = UsageRepo(context).hasAccess(),
                notifications = NotificationManagerCompat.from(context).areNotificationsEnabled(),
                batteryUnrestricted = pm.isIgnoringBatteryOptimizations(context.packageName),
                exactAlarms = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms(),
            )
        }
    }
}
