/*
 * Enumerates three distinct results: completed, ended early, or interrupted.
 */
package com.tornerex.task.focus

enum class Outcome { COMPLETED, ENDED_EARLY, INTERRUPTED }
