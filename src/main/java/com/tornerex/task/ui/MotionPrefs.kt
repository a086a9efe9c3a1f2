package com.tornerex.task.ui

/**
 * Whether reduced motion is requested.
 */
data class MotionPrefs(val reduced: Boolean)
