/*
 * Tells why a DayUsage has a summary or lacks one.
 */
package com.tornerex.task.usage

enum class UsageStatus { OK, NO_ACCESS, PAUSED, NO_HISTORY }
