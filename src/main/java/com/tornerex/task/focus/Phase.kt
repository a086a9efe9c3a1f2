/*
 * Enumerates one focus phase and two break kinds, short and long.
 */
package com.tornerex.task.focus

enum class Phase { FOCUS, SHORT_BREAK, LONG_BREAK }
