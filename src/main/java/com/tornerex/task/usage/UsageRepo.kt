/*
 * Android-side source of daily usage. It checks usage-stats access, reads events from
 * UsageStatsManager, keeps only the types the aggregator handles and passes them to
 * UsageAggregator. Finished days are cached per day and zone, and today is recomputed on each
 * call. todayMs adds a one-minute cache on top. Labels and icons come from PackageManager, falling
 * back to the package name and null.
 */
package com.tornerex.task.usage

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Process
import android.provider.Settings
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.min

/** Fachada Android das estatísticas de uso (usa o app context). */
class UsageRepo(context: Context) {
    private val ctx = context.applicationContext
    private val usm = ctx.getSystemService(UsageStatsManager::class.java)
    /**
     * Keyed by "epochDay:zoneId" and filled only for days whose next midnight has passed, so
     * entries never go stale.
     */
    private val cache = HashMap<String, UsageSummary>()
    /**
     * Computed once on first use: every launcher package plus system UI and the framework package,
     * whose app events aggregate drops.
     */
    private val ignored: Set<String> by lazy {
        val home = ctx.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0,
        ).map { it.activityInfo.packageName }
        (home + listOf("com.android.systemui", "android")).toSet()
    }
    private val labels = HashMap<String, String>()
    /**
     * Holds the time of the last refresh and its summary; the initial 0 forces the first todayMs
     * call to compute. todayKey is the day and paused flag that summary was computed for.
     */
    private var todayCache: Pair<Long, UsageSummary?> = 0L to null
    private var todayKey: Pair<Long, Boolean>? = null

    fun hasAccess(): Boolean {
        val mode = ctx.getSystemService(AppOpsManager::class.java).unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName,
        )
        // MODE_DEFAULT defers to the manifest permission check; any other mode is decided by the
        // app-op alone.
        return if (mode == AppOpsManager.MODE_DEFAULT)
            ctx.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
                PackageManager.PERMISSION_GRANTED
        else mode == AppOpsManager.MODE_ALLOWED
    }

    fun settingsIntent(): Intent =
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun day(day: Long, paused: Boolean, zone: ZoneId = ZoneId.systemDefault()): DayUsage {
        if (paused) return DayUsage(day, null, UsageStatus.PAUSED)
        if (!hasAccess()) return DayUsage(day, null, UsageStatus.NO_ACCESS)
        // day is an epoch day; from and nextMidnight are local midnights in zone, so a DST day
        // spans 23 or 25 hours.
        val from = LocalDate.ofEpochDay(day).atStartOfDay(zone).toInstant().toEpochMilli()
        val nextMidnight = LocalDate.ofEpochDay(day + 1).atStartOfDay(zone).toInstant().toEpochMilli()
        val now = System.currentTimeMillis()
        // For today the window ends now, so the summary covers only the part of the day already
        // past.
        val to = min(nextMidnight, now)
        val key = "$day:${zone.id}"

        val summary = (if (nextMidnight <= now) cache[key] else null) ?: run {
            // Pré-janela de 3 h para casar resumeds órfãos da borda.
            val events = read(from - 10_800_000L, to)
            val s = UsageAggregator.aggregate(events, from, to, zone, ignored)
            if (nextMidnight <= now) cache[key] = s   // não cacheia períodos que ainda vão fechar
            s
        }
        // NO_HISTORY is reported only for finished days; an empty today still reads OK.
        val status = if (!summary.hasData && nextMidnight <= now) UsageStatus.NO_HISTORY else UsageStatus.OK
        return DayUsage(day, summary, status)
    }

    private fun read(from: Long, to: Long): List<UsageEv> {
        val out = ArrayList<UsageEv>(4096)
        // A null result gives an empty list, which aggregates to a summary with no events.
        val es = usm.queryEvents(from, to) ?: return out
        val e = UsageEvents.Event()
        while (es.hasNextEvent()) {
            es.getNextEvent(e)
            when (e.eventType) {
                // Only the types the aggregator handles are kept, and null package or class names
                // become empty strings.
                EvType.RESUMED, EvType.PAUSED, EvType.STOPPED,
                EvType.SCREEN_INTERACTIVE, EvType.SCREEN_NON_INTERACTIVE,
                EvType.KEYGUARD_SHOWN, EvType.KEYGUARD_HIDDEN,
                EvType.DEVICE_SHUTDOWN, EvType.DEVICE_STARTUP,
                -> out.add(UsageEv(e.timeStamp, e.packageName ?: "", e.eventType, e.className ?: ""))
            }
        }
        return out
    }

    /**
     * Failures are cached too, so a package that cannot be resolved keeps showing its package
     * name.
     */
    fun label(pkg: String): String = labels.getOrPut(pkg) {
        try {
            ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkg, 0)).toString()
        } catch (e: Throwable) {
            pkg
        }
    }

    fun icon(pkg: String): Drawable? = try {
        ctx.packageManager.getApplicationIcon(pkg)
    } catch (e: Throwable) {
        null
    }

    // Milissegundos de uso do app no dia `today` (cache de 1 min).
    fun todayMs(pkg: String, today: Long, paused: Boolean): Long {
        val now = System.currentTimeMillis()
        // Refreshes when the cache is older than 60 s, was computed for another day or paused flag,
        // or the last summary was null because of a pause or missing access, so those states are
        // checked again on every call.
        if (now - todayCache.first > 60_000L || todayCache.second == null || todayKey != (today to paused)) {
            todayCache = now to day(today, paused).summary
            todayKey = today to paused
        }
        return todayCache.second?.perApp?.get(pkg) ?: 0L
    }
}
