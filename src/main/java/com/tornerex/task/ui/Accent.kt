/*
 * Named accent options, each pairing a display label with light and dark Long values.
 */
package com.tornerex.task.ui

enum class Accent(val label: String, val light: Long, val dark: Long) {
    MATCHA("Matcha", 0xFF09747AL, 0xFF5FD4C9L),
    GRAPE("Grape", 0xFF7C3AEDL, 0xFFB794FFL),
    BUBBLEGUM("Bubblegum", 0xFFC8137AL, 0xFFFF7AC2L),
    TANGERINE("Tangerine", 0xFFC2410CL, 0xFFFF9A5CL),
    ELECTRIC("Electric", 0xFF2D55F5L, 0xFF8AA6FFL),
    LIME("Lime", 0xFF2E7D00L, 0xFFA6E86AL);

    companion object {
        /**
         * Matches the exact enum name, not the label, so unknown or differently cased names fall
         * back to MATCHA.
         */
        fun of(name: String) = entries.firstOrNull { it.name == name } ?: MATCHA
    }
}
