package com.tornerex.task.focus

/**
 * A reading of both clocks the engine works with: the wall clock, the
 * elapsedRealtime()-style monotonic clock, and the boot it belongs to. The
 * monotonic value is only comparable within the same boot, so segments record
 * the boot they started in and fall back to wall time across a reboot.
 */
data class Clock(val wall: Long, val elapsed: Long, val boot: Int)
