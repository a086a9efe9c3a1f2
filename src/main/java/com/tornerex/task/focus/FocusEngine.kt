/*
 * Derives focus-session state from explicit clock readings: opening a segment, summing banked and
 * live time, banking on pause and rebasing after a reboot. Each transition returns a new
 * FocusState, so callers must keep the result. A plannedMs of 0 marks a stopwatch and disables
 * clamping, countdown and due checks.
 */
package com.tornerex.task.focus

/**
 * Pure session math. Every function takes the clock instead of reading it, so
 * the engine can be unit-tested without a device, and paused-time exclusion,
 * boot-change recovery and elapsed clamping live in one place.
 */
object FocusEngine {
    /**
     * Block lengths in milliseconds: 25, 5 and 15 minutes.
     */
    const val POMODORO_FOCUS = 25 * 60_000L
    const val POMODORO_SHORT = 5 * 60_000L
    const val POMODORO_LONG = 15 * 60_000L
    const val CYCLES_BEFORE_LONG = 4

    fun start(mode: FocusMode, plannedMs: Long, taskId: Long?, c: Clock): FocusState {
        // 60_000..36_000_000 ms is 1 to 600 minutes; a stopwatch skips the check and stores
        // plannedMs 0.
        require(mode == FocusMode.STOPWATCH || plannedMs in 60_000..36_000_000) { "Duration must be 1–600 minutes" }
        return FocusState(
            mode = mode,
            phase = Phase.FOCUS,
            plannedMs = if (mode == FocusMode.STOPWATCH) 0 else plannedMs,
            accumulatedMs = 0L,
            segElapsed = c.elapsed,
            segWall = c.wall,
            boot = c.boot,
            startedWall = c.wall,
            taskId = taskId,
        )
    }

    /**
     * Banked time plus the live segment. Within the same boot the monotonic
     * clock is used; after a reboot the segment is measured on the wall clock.
     * The segment delta is clamped >= 0 so a clock set backwards can never
     * subtract time already earned, and the total never exceeds the plan.
     */
    fun elapsed(s: FocusState, c: Clock): Long {
        // Example, same boot: accumulatedMs 600_000, segElapsed 1_000, c.elapsed 61_000 gives
        // 660_000. A null segElapsed counts no live time; across boots a missing segWall also
        // yields 0.
        val seg = when {
            s.segElapsed == null -> 0L
            s.boot == c.boot -> c.elapsed - s.segElapsed
            else -> c.wall - (s.segWall ?: c.wall)
        }
        val total = s.accumulatedMs + seg.coerceAtLeast(0)
        return if (s.plannedMs > 0) total.coerceAtMost(s.plannedMs) else total
    }

    fun remaining(s: FocusState, c: Clock): Long =
        if (s.plannedMs == 0L) 0L else (s.plannedMs - elapsed(s, c)).coerceAtLeast(0)

    /**
     * Because elapsed is clamped to the plan, countdowns stay within 0..1.
     */
    fun progress(s: FocusState, c: Clock): Float {
        if (s.plannedMs == 0L) return 0f
        return elapsed(s, c).toFloat() / s.plannedMs
    }

    /**
     * Paused sessions and stopwatches are never due.
     */
    fun isDue(s: FocusState, c: Clock): Boolean =
        s.plannedMs > 0 && s.running && elapsed(s, c) >= s.plannedMs

    /** Wall instant the countdown completes, or null when paused or a stopwatch. */
    fun endsAtWall(s: FocusState, c: Clock): Long? {
        if (!s.running || s.plannedMs == 0L) return null
        return c.wall + remaining(s, c)
    }

    /**
     * Banks elapsed time and clears the segment; pausing twice changes nothing. Stamping the
     * current boot makes recover return this state unchanged.
     */
    fun pause(s: FocusState, c: Clock): FocusState {
        if (!s.running) return s
        return s.copy(
            accumulatedMs = elapsed(s, c),
            segElapsed = null,
            segWall = null,
            boot = c.boot,
        )
    }

    /**
     * Opens a fresh segment from now, so paused time is never counted.
     */
    fun resume(s: FocusState, c: Clock): FocusState {
        if (s.running) return s
        return s.copy(segElapsed = c.elapsed, segWall = c.wall, boot = c.boot)
    }

    /**
     * A reboot invalidates the monotonic clock, so the current segment's earned
     * time is banked and a fresh, running segment opens on the new boot; the
     * session is then flagged as restarted.
     */
    fun recover(s: FocusState, c: Clock): FocusState {
        if (s.boot == c.boot) return s
        // A paused state holds all its time in accumulatedMs, so only the boot changes.
        if (!s.running) return s.copy(boot = c.boot)
        return s.copy(
            accumulatedMs = elapsed(s, c),
            segElapsed = c.elapsed,
            segWall = c.wall,
            boot = c.boot,
            restarted = true,
        )
    }

    fun finish(s: FocusState, c: Clock, outcome: Outcome): Pair<FocusRecord?, FocusState?> {
        // Minutes are floored: 24m59s records 24, and under a minute nothing is recorded.
        val minutes = (elapsed(s, c) / 60_000).toInt()
        // The 600 cap matters for stopwatches, whose elapsed time has no plan to clamp it.
        val record = if (s.phase == Phase.FOCUS && minutes >= 1) FocusRecord(
            endedAt = c.wall,
            minutes = minutes.coerceAtMost(600),
            taskId = s.taskId,
            startedAt = s.startedWall,
            mode = s.mode,
            plannedMin = (s.plannedMs / 60_000).toInt(),
            outcome = outcome,
            restarted = s.restarted,
        ) else null
        // Only a completed Pomodoro focus block schedules a break; a null second value ends the
        // session. Example: cycle 3 becomes 4, 4 % 4 == 0, so the 15-minute break follows.
        val next = if (s.mode == FocusMode.POMODORO && s.phase == Phase.FOCUS && outcome == Outcome.COMPLETED) {
            val cycle = s.cycle + 1
            val isLong = cycle % CYCLES_BEFORE_LONG == 0
            FocusState(
                mode = s.mode,
                phase = if (isLong) Phase.LONG_BREAK else Phase.SHORT_BREAK,
                plannedMs = if (isLong) POMODORO_LONG else POMODORO_SHORT,
                accumulatedMs = 0L,
                segElapsed = c.elapsed,
                segWall = c.wall,
                boot = c.boot,
                startedWall = c.wall,
                taskId = s.taskId,
                cycle = cycle,
            )
        } else null
        return record to next
    }

    /** Focus block following any break. */
    fun nextFocus(after: FocusState, c: Clock): FocusState = FocusState(
        mode = after.mode,
        phase = Phase.FOCUS,
        plannedMs = POMODORO_FOCUS,
        accumulatedMs = 0L,
        segElapsed = c.elapsed,
        segWall = c.wall,
        boot = c.boot,
        startedWall = c.wall,
        taskId = after.taskId,
        cycle = after.cycle,
    )

    /** 25:00, 04:30, 1:02:05 — seconds are rounded up. */
    fun clock(ms: Long): String {
        // Adding 999 rounds up, so 1 ms shows 00:01; negative input floors at 00:00.
        val total = ((ms + 999) / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return buildString {
            // Hours appear only when non-zero and unpadded, so 3_725_000 shows 1:02:05.
            if (h > 0) append("$h:")
            append(m.toString().padStart(2, '0')).append(':')
            append(s.toString().padStart(2, '0'))
        }
    }
}
