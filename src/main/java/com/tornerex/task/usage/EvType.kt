/*
 * Event-type codes that UsageRepo.read filters on and UsageAggregator dispatches on; they must
 * equal the UsageEvents.Event type values.
 */
package com.tornerex.task.usage

/** Event types da UsageEvents. */
object EvType {
    const val RESUMED = 1
    const val PAUSED = 2
    const val STOPPED = 23
    const val SCREEN_INTERACTIVE = 15
    const val SCREEN_NON_INTERACTIVE = 16
    const val KEYGUARD_SHOWN = 17
    const val KEYGUARD_HIDDEN = 18
    const val DEVICE_SHUTDOWN = 26
    const val DEVICE_STARTUP = 27
}
