/*
 * Persists the app's settings in one private SharedPreferences file. Each property reads its key
 * with a default on every get and writes through an edit block on every set, so nothing is cached
 * in the object. Simple settings map straight to keys. The app-blocking configuration is turned
 * into a JSON string by the companion's blockTo and parsed back by blockFrom, and the getter falls
 * back to a fresh BlockConfig when parsing fails. A separate per-day JSON log, written by logBlock
 * and read by blockLog, counts block screens shown and overridden. clearAll wipes every key,
 * including the block config and the log.
 */
package com.tornerex.task

import android.content.Context
import androidx.core.content.edit
import com.tornerex.task.block.BlockConfig
import com.tornerex.task.block.BlockSchedule
import com.tornerex.task.block.BudgetGroup
import org.json.JSONArray
import org.json.JSONObject

/** On-device preferences: small toggles and flags. */
class Prefs(context: Context) {
    /**
     * Uses the application context so holding Prefs does not keep an Activity alive; every Prefs
     * instance opens the same file name and so sees the same stored values.
     */
    private val p = context.applicationContext
        .getSharedPreferences("tornerex_task_v2", Context.MODE_PRIVATE)

    var onboardingDone: Boolean
        get() = p.getBoolean("onboardingDone", false)
        set(v) = p.edit { putBoolean("onboardingDone", v) }

    /**
     * Stored as given with no range check; reads as 0 before any step is saved.
     */
    var onboardingStep: Int
        get() = p.getInt("onboardingStep", 0)
        set(v) = p.edit { putInt("onboardingStep", v) }

    /** Goals picked by the user. */
    var goals: Set<String>
        get() = p.getStringSet("goals", emptySet())!!.toSet()
        set(v) = p.edit { putStringSet("goals", v) }

    /** Focus length in minutes, kept between 1 and 600. */
    var focusMin: Int
        get() = p.getInt("focusMin", 25)
        set(v) = p.edit { putInt("focusMin", v.coerceIn(1, 600)) }

    /** Break length in minutes, kept between 1 and 60. */
    var breakMin: Int
        get() = p.getInt("breakMin", 5)
        set(v) = p.edit { putInt("breakMin", v.coerceIn(1, 60)) }

    /**
     * Stored as the enum ordinal, so reordering ThemeMode entries changes what saved values mean;
     * an ordinal outside the entries, such as 7 when there are three, reads back as SYSTEM.
     */
    var themeMode: ThemeMode
        get() = ThemeMode.entries.getOrElse(p.getInt("theme", 0)) { ThemeMode.SYSTEM }
        set(v) = p.edit { putInt("theme", v.ordinal) }

    /** Show the mascot. */
    var mascot: Boolean
        get() = p.getBoolean("mascot", true)
        set(v) = p.edit { putBoolean("mascot", v) }

    /** Accent colour key. */
    var accent: String
        get() = p.getString("accent", "MATCHA") ?: "MATCHA"
        set(v) = p.edit { putString("accent", v) }

    /** Wallpaper key. */
    var wallpaper: String
        get() = p.getString("wallpaper", "SOFT") ?: "SOFT"
        set(v) = p.edit { putString("wallpaper", v) }

    /** Agent provider; null until set. */
    var agentProvider: String?
        get() = p.getString("agentProvider", null)
        set(v) = p.edit { putString("agentProvider", v) }

    var haptics: Boolean
        get() = p.getBoolean("haptics", true)
        set(v) = p.edit { putBoolean("haptics", v) }

    /** Consent flag for cloud voice processing. */
    var voiceCloudConsent: Boolean
        get() = p.getBoolean("voiceCloud", false)
        set(v) = p.edit { putBoolean("voiceCloud", v) }

    /** Consent flag for app blocking. */
    var blockingConsent: Boolean
        get() = p.getBoolean("blockingConsent", false)
        set(v) = p.edit { putBoolean("blockingConsent", v) }

    /** Opt-in usage sharing; off by default. */
    var usageShare: Boolean
        get() = p.getBoolean("usageShare", false)
        set(v) = p.edit { putBoolean("usageShare", v) }

    /** Pause for tracking. */
    var trackingPaused: Boolean
        get() = p.getBoolean("trackingPaused", false)
        set(v) = p.edit { putBoolean("trackingPaused", v) }

    /** Packages treated as distracting. */
    var distracting: Set<String>
        get() = p.getStringSet("distracting", emptySet())!!.toSet()
        set(v) = p.edit { putStringSet("distracting", v) }

    /** Quiet hours (minutes since midnight). */
    var quietStart: Int
        get() = p.getInt("quietStart", 22 * 60)
        set(v) = p.edit { putInt("quietStart", v) }

    /**
     * With quietStart the defaults span 1320 (22:00) to 420 (07:00), so the end can be lower than
     * the start; both values are stored as given, without clamping.
     */
    var quietEnd: Int
        get() = p.getInt("quietEnd", 7 * 60)
        set(v) = p.edit { putInt("quietEnd", v) }

    var ringLikeCall: Boolean
        get() = p.getBoolean("ringLikeCall", true)
        set(v) = p.edit { putBoolean("ringLikeCall", v) }

    var limitWarnings: Boolean
        get() = p.getBoolean("limitWarnings", true)
        set(v) = p.edit { putBoolean("limitWarnings", v) }

    /** App-blocking configuration (schedules, daily budgets, overrides), stored as JSON.
     * Falls back to the default config when missing or unreadable. */
    var block: BlockConfig
        get() = runCatching { p.getString("block", null)?.let { blockFrom(JSONObject(it)) } }
            .getOrNull() ?: BlockConfig()
        set(v) = p.edit { putString("block", blockTo(v).toString()) }

    /** Per-day {shown, overrides} block tally. Entries older than 60 days are dropped. */
    fun logBlock(day: Long, overridden: Boolean) {
        // The whole log is one JSON object keyed by the day number as a string, read and rewritten
        // in full on each call.
        val all = JSONObject(p.getString("blockLog", "{}")!!)
        // A day logged for the first time starts with both counts at zero.
        val entry = all.optJSONObject("$day")
            ?: JSONObject().put("shown", 0).put("overrides", 0)
        // Each call bumps exactly one of the two counters, never both.
        if (overridden) entry.put("overrides", entry.optInt("overrides") + 1)
        else entry.put("shown", entry.optInt("shown") + 1)
        all.put("$day", entry)
        // Keys are copied into a list first so that removing entries does not disturb the
        // iteration over them.
        for (k in all.keys().asSequence().toList())
            // Keys below day - 60 are dropped: for day 100, day 40 stays and day 39 goes, so 61
            // days survive; a key that is not a number counts as 0 and is removed once day exceeds
            // 60.
            if ((k.toLongOrNull() ?: 0) < day - 60) all.remove(k)
        p.edit { putString("blockLog", all.toString()) }
    }

    /** Per-day (shown, overrides) block counts. */
    fun blockLog(): Map<Long, Pair<Int, Int>> {
        // Returns an empty map when nothing has been logged yet.
        val all = JSONObject(p.getString("blockLog", "{}")!!)
        return all.keys().asSequence().mapNotNull { k ->
            val e = all.optJSONObject(k) ?: return@mapNotNull null
            // Entries whose key is not a number or whose value is not an object are skipped; a
            // missing counter reads as 0.
            k.toLongOrNull()?.let { it to (e.optInt("shown") to e.optInt("overrides")) }
        }.toMap()
    }

    /** Removes every stored preference. */
    fun clearAll() = p.edit { clear() }

    companion object {
        // JSON (de)serialisers for BlockConfig.
        fun blockTo(c: BlockConfig): JSONObject = JSONObject()
            .put("focusApps", JSONArray(c.focusApps.toList()))
            .put(
                "schedules",
                JSONArray(
                    c.schedules.map {
                        // Each set becomes a JSON array, so its stored order follows set iteration
                        // and carries no meaning; blockFrom rebuilds these as sets.
                        JSONObject().put("id", it.id).put("title", it.title)
                            .put("days", JSONArray(it.days.toList())).put("start", it.startMin)
                            .put("end", it.endMin).put("apps", JSONArray(it.apps.toList()))
                            .put("enabled", it.enabled)
                    },
                ),
            )
            .put(
                "budgets",
                JSONArray(
                    c.budgets.map {
                        JSONObject().put("id", it.id).put("name", it.name)
                            .put("apps", JSONArray(it.apps.toList())).put("minutes", it.minutes)
                    },
                ),
            )
            .put("overrides", JSONObject(c.overrides.mapValues { it.value.toLong() }))
            .put("pausedUntil", c.pausedUntil).put("overrideMinutes", c.overrideMinutes)
            .put("graceSeconds", c.graceSeconds)

        /**
         * Required fields (schedule id, title, start, end; budget id, name, minutes) use the
         * throwing getters, so one malformed entry fails the whole parse and makes the block
         * getter return the default config; optional fields fall back to enabled true,
         * overrideMinutes 5, graceSeconds 10 and pausedUntil 0.
         */
        fun blockFrom(o: JSONObject): BlockConfig {
            // A missing array gives an empty set, and duplicate entries collapse into one.
            fun strs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }.toSet()
            fun ints(a: JSONArray?) =
                (0 until (a?.length() ?: 0)).map { a!!.getInt(it) }.toSet()
            return BlockConfig(
                focusApps = strs(o.optJSONArray("focusApps")),
                schedules = (0 until (o.optJSONArray("schedules")?.length() ?: 0)).map { i ->
                    val s = o.getJSONArray("schedules").getJSONObject(i)
                    // Arguments are positional and follow the order blockTo writes them: id,
                    // title, days, start, end, apps, enabled.
                    BlockSchedule(
                        s.getLong("id"),
                        s.getString("title"),
                        ints(s.optJSONArray("days")),
                        s.getInt("start"),
                        s.getInt("end"),
                        strs(s.optJSONArray("apps")),
                        s.optBoolean("enabled", true),
                    )
                },
                budgets = (0 until (o.optJSONArray("budgets")?.length() ?: 0)).map { i ->
                    val b = o.getJSONArray("budgets").getJSONObject(i)
                    // Positional arguments follow blockTo's budget fields in order: id, name,
                    // apps, minutes.
                    BudgetGroup(b.getLong("id"), b.getString("name"), strs(b.optJSONArray("apps")), b.getInt("minutes"))
                },
                overrides = o.optJSONObject("overrides")?.let { ov ->
                    ov.keys().asSequence().associateWith { ov.getLong(it) }
                } ?: emptyMap(),
                pausedUntil = o.optLong("pausedUntil"),
                overrideMinutes = o.optInt("overrideMinutes", 5),
                graceSeconds = o.optInt("graceSeconds", 10),
            )
        }
    }
}
