/*
 * Owns the single focus-timer session, exposed through a StateFlow and rebuilt from
 * SharedPreferences on init. Every change goes through set, which updates the flow, writes the
 * JSON form, and calls sync. sync then matches the alarm, the foreground service and the ongoing
 * notification to the new state. reconcile is the re-entry point after a restart or a due alarm:
 * it asks FocusEngine to recover the state, and it completes the session with a backdated time
 * when the planned time has already run out. Finished sessions become FocusRecords, which go to
 * Cloud when signed in and otherwise queue locally until flushPending.
 */
package com.tornerex.task.focus

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.tornerex.task.Cloud
import com.tornerex.task.MainActivity
import com.tornerex.task.Prefs
import com.tornerex.task.R
import com.tornerex.task.widget.TodayWidget
import com.google.firebase.auth.FirebaseAuth

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * The one place a focus session lives. The foreground service and the alarm
 * talk through it, so they can never disagree about what is running.
 *
 * State is persisted on every change, so the timer survives process death.
 */
object FocusController {

    const val NOTIFY_ID = 4201
    const val CHANNEL_RUN = "focus"
    const val CHANNEL_DONE = "focus_done"

    /**
     * Holds the application context, so the object never keeps an activity alive; every other
     * member needs init to have run first.
     */
    private lateinit var app: Context

    private val prefs by lazy {
        app.getSharedPreferences("tornerex_focus", Context.MODE_PRIVATE)
    }

    private val _state = MutableStateFlow<FocusState?>(null)
    val state: StateFlow<FocusState?> = _state.asStateFlow()

    /** The record of the last finished session, for the screen to show. */
    val lastCompleted = MutableStateFlow<FocusRecord?>(null)

    /**
     * Repeat calls return at once and keep the first context. Saved JSON that fails to parse
     * yields null, so a corrupt save drops the session instead of crashing. resync = true forces
     * sync even when nothing changed, which puts the alarm and notification back after a restart.
     */
    fun init(context: Context) {
        if (::app.isInitialized) return
        app = context.applicationContext
        channels()
        val saved = prefs.getString("state", null)
        _state.value = if (saved != null) runCatching { fromJson(JSONObject(saved)) }.getOrNull() else null
        reconcile(resync = true)
    }

    /**
     * Reads wall time, elapsed time and boot count together, so FocusEngine can compare them as
     * one snapshot.
     */
    fun clock() = Clock(System.currentTimeMillis(), SystemClock.elapsedRealtime(), bootCount())

    /**
     * [Settings.Global.BOOT_COUNT] increments on every boot, which is all we
     * need to know that the elapsed timebase was thrown away.
     */
    private fun bootCount(): Int =
        Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, 0)

    /**
     * False when there is no session, when it is paused, or during a break.
     */
    val active: Boolean get() = _state.value?.let { it.running && it.phase == Phase.FOCUS } == true

    // Actions

    fun start(mode: FocusMode, minutes: Int, taskId: Long?) {
        // Example: a 45-minute custom timer gives 45 * 60,000 = 2,700,000 ms. Input of 0 is raised
        // to 1 minute, and 1000 is capped at 600. A stopwatch plans 0, which the notification
        // treats as open-ended.
        val planned = when (mode) {
            FocusMode.STOPWATCH -> 0L
            FocusMode.POMODORO -> FocusEngine.POMODORO_FOCUS
            else -> minutes.coerceIn(1, 600) * 60_000L
        }
        set(FocusEngine.start(mode, planned, taskId, clock()))
    }

    fun pause() = _state.value?.let { set(FocusEngine.pause(it, clock())) }

    fun resume() = _state.value?.let { set(FocusEngine.resume(it, clock())) }

    fun setTask(taskId: Long?) = _state.value?.let { set(it.copy(taskId = taskId)) }

    /** End the session now. Counts whatever was done. */
    fun endEarly() {
        val s = _state.value ?: return
        // A stopwatch has no planned end, so ending it is a normal completion with an
        // announcement; other modes are logged as ended early with no alert.
        val outcome = if (s.mode == FocusMode.STOPWATCH) Outcome.COMPLETED else Outcome.ENDED_EARLY
        complete(s, clock(), outcome, announce = s.mode == FocusMode.STOPWATCH)
    }

    /** Discard without logging. */
    fun discard() = set(null)

    fun startNextFocus() = _state.value?.let {
        // Only acts during a break; during focus this does nothing.
        if (it.phase != Phase.FOCUS) set(FocusEngine.nextFocus(it, clock()))
    }

    // Reconciliation

    fun reconcile(resync: Boolean = false) {
        // With no session, only a stale alarm can remain, so it is cancelled.
        val s = _state.value ?: run {
            cancelAlarm()
            return
        }
        val now = clock()
        val fixed = FocusEngine.recover(s, now)

        if (FocusEngine.isDue(fixed, now)) {
            // Date the completion back to the moment the planned time ran out.
            val raw = rawElapsed(fixed, now)
            // Example: 25 minutes planned is 1,500,000 ms. With a raw elapsed of 1,620,000 ms,
            // missed is 120,000. Both clocks then step back two minutes, so the record ends when
            // time ran out, not when this ran.
            val missed = (raw - fixed.plannedMs).coerceAtLeast(0L)
            val at = Clock(
                wall = now.wall - missed,
                elapsed = now.elapsed - (now.wall - (now.wall - missed)),
                boot = now.boot,
            )
            complete(fixed, at, Outcome.COMPLETED, announce = true)
            return
        }

        // If recovery changed the state, set saves it and syncs it. An unchanged state only
        // resyncs when asked.
        if (fixed != s) {
            set(fixed) // recovery changed the state
            return
        }
        if (resync) sync()
    }

    /**
     * Example: accumulated 600,000 ms plus a live segment started at elapsed 4,700,000 and read at
     * 5,000,000 gives 900,000 ms. A paused state has no segElapsed and adds 0.
     */
    private fun rawElapsed(s: FocusState, now: Clock) =
        s.accumulatedMs + (s.segElapsed?.let { (now.elapsed - it).coerceAtLeast(0L) } ?: 0L)

    private fun complete(s: FocusState, at: Clock, outcome: Outcome, announce: Boolean) {
        // finish may return no record, so nothing is logged. It may also return a next state, such
        // as a following break, which set then puts in place.
        val (record, next) = FocusEngine.finish(s, at, outcome)
        if (record != null) {
            save(record)
            lastCompleted.value = record
        }
        set(next)
        if (announce) notifyDone(s, record, next)
    }

    // Persistence

    private fun save(r: FocusRecord) {
        // Signed in, the record goes straight to Cloud. Otherwise it is added to a JSON array
        // under "pending", whose keys must match what flushPending reads.
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid != null) Cloud(uid).add(r) else {
            val arr = JSONArray(prefs.getString("pending", "[]"))
            arr.put(
                JSONObject()
                    .put("endedAt", r.endedAt).put("minutes", r.minutes)
                    .put("taskId", r.taskId ?: JSONObject.NULL)
                    .put("startedAt", r.startedAt).put("mode", r.mode.name)
                    .put("plannedMin", r.plannedMin).put("outcome", r.outcome.name)
                    .put("restarted", r.restarted)
            )
            prefs.edit { putString("pending", arr.toString()) }
        }
    }

    /** Push anything that was waiting on a sign-in. */
    fun flushPending(cloud: Cloud) {
        // Records are replayed in stored order, and the queue is removed only after the loop ends.
        val arr = JSONArray(prefs.getString("pending", "[]"))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            cloud.add(
                FocusRecord(
                    endedAt = o.getLong("endedAt"), minutes = o.getInt("minutes"),
                    taskId = if (o.isNull("taskId")) null else o.getLong("taskId"),
                    startedAt = o.getLong("startedAt"),
                    mode = FocusMode.valueOf(o.getString("mode")),
                    plannedMin = o.getInt("plannedMin"),
                    outcome = Outcome.valueOf(o.getString("outcome")),
                    restarted = o.getBoolean("restarted"),
                )
            )
        }
        prefs.edit { remove("pending") }
    }

    /**
     * Order matters: the flow updates first, then the persisted copy, then the side effects, so
     * the notification always reflects what a restart would reload. Widget failures are swallowed.
     */
    private fun set(s: FocusState?) {
        _state.value = s
        prefs.edit {
            if (s == null) remove("state") else putString("state", toJson(s).toString())
        }
        sync()
        runCatching { TodayWidget.update(app) }
    }

    // Side effects

    private fun sync() {
        val s = _state.value
        val nm = NotificationManagerCompat.from(app)

        if (s == null) {
            cancelAlarm()
            app.stopService(Intent(app, FocusService::class.java))
            nm.cancel(NOTIFY_ID)
            return
        }

        // A running session keeps a due alarm and the foreground service. A paused one cancels
        // both and leaves a static notification with a Resume action.
        if (s.running) {
            scheduleAlarm(s)
            // The service is what keeps the countdown on screen. If the
            // platform refuses to start it, post the notification directly.
            runCatching { ContextCompat.startForegroundService(app, Intent(app, FocusService::class.java)) }
                .onFailure { postNotification(nm, s) }
        } else {
            cancelAlarm()
            app.stopService(Intent(app, FocusService::class.java))
            postNotification(nm, s)
        }
    }

    /**
     * Does nothing when the user has turned notifications off.
     */
    private fun postNotification(nm: NotificationManagerCompat, s: FocusState) {
        if (!nm.areNotificationsEnabled()) return
        // A failed post is ignored rather than allowed to crash.
        runCatching { nm.notify(NOTIFY_ID, notification(s)) }
    }

    fun notification(s: FocusState): Notification {
        val now = clock()
        val title = when (s.phase) {
            Phase.FOCUS -> if (s.mode == FocusMode.STOPWATCH) "Focusing" else "Focus · ${s.mode.label}"
            Phase.SHORT_BREAK -> "Short break"
            Phase.LONG_BREAK -> "Long break"
        }
        val b = NotificationCompat.Builder(app, CHANNEL_RUN)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setContentIntent(openApp())
            .setOngoing(s.running)

        if (s.running) {
            // The chronometer counts down toward now + remaining. The open-ended branch sets the
            // base to now - elapsed, so the system shows the elapsed time rising without app
            // updates.
            if (s.plannedMs > 0) {
                // A countdown drawn by the system chronometer.
                b.setUsesChronometer(true).setChronometerCountDown(true)
                    .setWhen(now.wall + FocusEngine.remaining(s, now))
                    .setShowWhen(true)
                b.setContentText(
                    "Ends at " + DateFormat.getTimeInstance(DateFormat.SHORT)
                        .format(Date(now.wall + FocusEngine.remaining(s, now)))
                )
            } else {
                b.setUsesChronometer(true).setWhen(now.wall - FocusEngine.elapsed(s, now))
                    .setShowWhen(true).setContentText("Open-ended session")
            }
            b.addAction(0, "Pause", action(FocusService.ACTION_PAUSE))
        } else {
            // A paused countdown shows the time left, and a stopwatch shows the time spent,
            // formatted by FocusEngine.clock.
            val shown = if (s.plannedMs > 0) FocusEngine.remaining(s, now) else FocusEngine.elapsed(s, now)
            b.setContentText("Paused · ${FocusEngine.clock(shown)}")
            b.addAction(0, "Resume", action(FocusService.ACTION_RESUME))
        }
        // The same END action serves to end focus or to skip a break; only the label changes.
        b.addAction(0, if (s.phase == Phase.FOCUS) "End" else "Skip break", action(FocusService.ACTION_END))
        return b.build()
    }

    private fun notifyDone(s: FocusState, r: FocusRecord?, next: FocusState?) {
        val text = when {
            s.phase != Phase.FOCUS -> "Break's over. Ready when you are."
            // Example: a next break with plannedMs of 300,000 reads as a 5 minute break. A missing
            // record shows 0 minutes.
            next != null -> "${r?.minutes ?: 0} minutes of focus. Enjoy a ${next.plannedMs / 60_000} minute break."
            else -> "${r?.minutes ?: 0} minutes of focus, saved to your history."
        }

        // Repeat index -1 plays the pattern once without looping.
        if (Prefs(app).haptics) {
            app.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 120, 90, 260), -1))
        }

        val nm = NotificationManagerCompat.from(app)
        if (!nm.areNotificationsEnabled()) return
        runCatching {
            // Uses its own id, apart from NOTIFY_ID, so this alert is not replaced when the
            // ongoing notification is cancelled or reposted.
            nm.notify(
                4202, NotificationCompat.Builder(app, CHANNEL_DONE)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(if (s.phase == Phase.FOCUS) "Focus complete" else "Break finished")
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(openApp())
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .build()
            )
        }
    }

    private fun openApp() = PendingIntent.getActivity(
        app, 0,
        Intent(app, MainActivity::class.java).putExtra("tab", "Focus")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * The request code comes from the action string's hash, giving each button its own
     * PendingIntent.
     */
    private fun action(a: String) = PendingIntent.getService(
        app, a.hashCode(), Intent(app, FocusService::class.java).setAction(a),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    // Alarm

    private fun alarmIntent() = PendingIntent.getBroadcast(
        app, 77, Intent(app, FocusReceiver::class.java).setAction(FocusReceiver.ACTION_DUE),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun scheduleAlarm(s: FocusState) {
        // When FocusEngine gives no end time, any alarm that already exists is cancelled instead.
        val at = FocusEngine.endsAtWall(s, clock()) ?: return cancelAlarm()
        val am = app.getSystemService(AlarmManager::class.java)
        // Exact when the app may schedule exact alarms; otherwise an inexact
        // alarm that still fires while idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            // The PendingIntent always has the same request code and action, so scheduling
            // replaces the previous alarm rather than adding another, and cancelAlarm matches it.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent())
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent())
        }
    }

    private fun cancelAlarm() {
        app.getSystemService(AlarmManager::class.java).cancel(alarmIntent())
    }

    private fun channels() {
        // The running channel is low importance with no badge, so the ticking notification stays
        // quiet. The done channel is high importance, so completions alert.
        val nm = app.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_RUN, "Focus timer", NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = "The running focus session, with pause and end controls"
                    setShowBadge(false)
                }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_DONE, "Focus complete", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "When a focus session or break ends" }
        )
    }

    // Persisted shape

    private fun toJson(s: FocusState) = JSONObject()
        .put("mode", s.mode.name).put("phase", s.phase.name)
        .put("planned", s.plannedMs).put("acc", s.accumulatedMs)
        .put("segE", s.segElapsed ?: JSONObject.NULL)
        .put("segW", s.segWall ?: JSONObject.NULL)
        .put("boot", s.boot).put("started", s.startedWall)
        .put("task", s.taskId ?: JSONObject.NULL).put("cycle", s.cycle)
        .put("restarted", s.restarted)

    /**
     * cycle and restarted are read with opt defaults of 0 and false, so saves without them still
     * load. A missing required key throws, and init's runCatching catches it.
     */
    private fun fromJson(o: JSONObject) = FocusState(
        mode = FocusMode.valueOf(o.getString("mode")),
        phase = Phase.valueOf(o.getString("phase")),
        plannedMs = o.getLong("planned"),
        accumulatedMs = o.getLong("acc"),
        segElapsed = if (o.isNull("segE")) null else o.getLong("segE"),
        segWall = if (o.isNull("segW")) null else o.getLong("segW"),
        boot = o.getInt("boot"),
        startedWall = o.getLong("started"),
        taskId = if (o.isNull("task")) null else o.getLong("task"),
        cycle = o.optInt("cycle"),
        restarted = o.optBoolean("restarted"),
    )
}
