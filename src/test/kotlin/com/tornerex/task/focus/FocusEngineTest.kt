/*
 * Unit-tests FocusEngine's pure state steps against hand-built Clock values instead of the system
 * clock. Each step takes a session and a Clock of wall time, time since boot and boot count, and
 * returns a new session or a record. The tests chain start, pause, resume, recover, finish and
 * nextFocus, and read elapsed, due and end times.
 */
package com.tornerex.task.focus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class FocusEngineTest {
    private val min = 60_000L
    /**
     * Gives minute m after a fixed start: wall and elapsed advance together on boot 1 unless a
     * test builds a Clock by hand.
     */
    private fun at(m: Long, boot: Int = 1) = Clock(wall = 1_000_000 + m * min, elapsed = m * min, boot = boot)
    private val timer = FocusEngine.start(FocusMode.TIMER, 25 * min, 7, at(0))

    @Test(expected = IllegalArgumentException::class) fun rejectsPlanOutside1To600Minutes() {
        FocusEngine.start(FocusMode.TIMER, 601 * min, null, at(0))
    }

    @Test fun stopwatchHasNoPlanNoCountdownNoDue() {
        val s = FocusEngine.start(FocusMode.STOPWATCH, 5, null, at(0))
        assertEquals(0L, s.plannedMs)
        assertEquals(900 * min, FocusEngine.elapsed(s, at(900)))
        assertFalse(FocusEngine.isDue(s, at(900)))
        assertNull(FocusEngine.endsAtWall(s, at(1)))
    }

    @Test fun elapsedClampsToPlanAndNeverGoesBackwards() {
        assertEquals(25 * min, FocusEngine.elapsed(timer, at(40)))
        assertEquals(1f, FocusEngine.progress(timer, at(40)))
        val paused = FocusEngine.pause(timer, at(10))
        val resumed = FocusEngine.resume(paused, at(20))
        // A reading at elapsed 19 min, before the resume at 20, still gives the 10 banked minutes
        // rather than less.
        assertEquals(10 * min, FocusEngine.elapsed(resumed, Clock(0, 19 * min, 1)))
    }

    @Test fun pausedTimeIsExcludedAndPauseIsIdempotent() {
        val paused = FocusEngine.pause(timer, at(10))
        assertSame(paused, FocusEngine.pause(paused, at(12)))
        assertFalse(FocusEngine.isDue(paused, at(99)))
        assertNull(FocusEngine.endsAtWall(paused, at(99)))
        val resumed = FocusEngine.resume(paused, at(20))
        // The session ran 0–10, paused 10–20 and ran 20–25, so 10 + 5 = 15 min. That leaves 10
        // min, so the end is at(25).wall plus 10 min, and the session is due by minute 35.
        assertEquals(15 * min, FocusEngine.elapsed(resumed, at(25)))
        assertEquals(at(25).wall + 10 * min, FocusEngine.endsAtWall(resumed, at(25)))
        assertTrue(FocusEngine.isDue(resumed, at(35)))
    }

    @Test fun rebootMeasuresOnWallAndRecoverBanks() {
        val afterBoot = Clock(wall = at(10).wall, elapsed = 2 * min, boot = 2)
        // After a reboot, time since boot restarts, so elapsed falls back to wall time:
        // at(10).wall minus the start wall is 10 min.
        assertEquals(10 * min, FocusEngine.elapsed(timer, afterBoot))
        val r = FocusEngine.recover(timer, afterBoot)
        assertTrue(r.restarted)
        // Recover banks those 10 min from boot-2 elapsed 2 min. At elapsed 5 min that gives 10 + 3
        // = 13 min.
        assertEquals(13 * min, FocusEngine.elapsed(r, Clock(0, 5 * min, 2)))
        val paused = FocusEngine.pause(timer, at(4))
        assertEquals(paused.copy(boot = 2), FocusEngine.recover(paused, afterBoot))
    }

    @Test fun finishRecordsFlooredMinutesOfFocusOnly() {
        // 24 min 59 s floors to 24 minutes, and finishing a timer yields no next session.
        val (rec, next) = FocusEngine.finish(timer, Clock(at(0).wall + 24 * min + 59_000, 24 * min + 59_000, 1), Outcome.ENDED_EARLY)
        assertEquals(FocusRecord(at(0).wall + 24 * min + 59_000, 24, 7, at(0).wall, FocusMode.TIMER, 25, Outcome.ENDED_EARLY, false), rec)
        assertNull(next)
        assertNull(FocusEngine.finish(timer, Clock(0, 59_999, 1), Outcome.COMPLETED).first)
        val sw = FocusEngine.start(FocusMode.STOPWATCH, 0, null, at(0))
        assertEquals(600, FocusEngine.finish(sw, at(700), Outcome.COMPLETED).first!!.minutes)
    }

    @Test fun pomodoroBreaksLongEveryFourthCycle() {
        val pomo = FocusEngine.start(FocusMode.POMODORO, FocusEngine.POMODORO_FOCUS, 3, at(0))
        // The first finished focus turns into a short break at cycle 1. Finishing at cycle 3 gives
        // the long break, and finishing that break records nothing. nextFocus then resumes at
        // cycle 4, still on to-do 3.
        val short = FocusEngine.finish(pomo, at(25), Outcome.COMPLETED).second!!
        assertEquals(Triple(Phase.SHORT_BREAK, FocusEngine.POMODORO_SHORT, 1), Triple(short.phase, short.plannedMs, short.cycle))
        val long = FocusEngine.finish(pomo.copy(cycle = 3), at(25), Outcome.COMPLETED).second!!
        assertEquals(Phase.LONG_BREAK to FocusEngine.POMODORO_LONG, long.phase to long.plannedMs)
        assertEquals(null to null, FocusEngine.finish(long, at(40), Outcome.COMPLETED))
        val focus = FocusEngine.nextFocus(long, at(40))
        assertEquals(Triple(Phase.FOCUS, 4, 3L), Triple(focus.phase, focus.cycle, focus.taskId))
    }

    @Test fun clockRoundsUpSecondsAndShowsHoursOnlyWhenSet() {
        assertEquals("00:01", FocusEngine.clock(1))
        assertEquals("25:00", FocusEngine.clock(25 * min))
        // 3,725,000 ms is 1 h 2 min 5 s, and a negative span shows 00:00.
        assertEquals("1:02:05", FocusEngine.clock(3_725_000))
        assertEquals("00:00", FocusEngine.clock(-5_000))
    }
}
