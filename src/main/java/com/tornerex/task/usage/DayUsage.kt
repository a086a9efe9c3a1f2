/*
 * Bundles an epoch day, its summary when one exists, and its status.
 */
package com.tornerex.task.usage

data class DayUsage(val day: Long, val summary: UsageSummary?, val status: UsageStatus)
