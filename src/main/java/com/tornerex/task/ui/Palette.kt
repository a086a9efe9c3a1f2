package com.tornerex.task.ui

import androidx.compose.ui.graphics.Color

/**
 * The colours the screen draws with.
 *
 * `bg` → the window; `paper` → an elevated sheet; `raised` → a surface nested inside a sheet.
 * Text: `text` for the main line, `muted` for its supporting line, `faint` for the quietest.
 * The roles after `dark` default to one of the base colours when not given.
 */
data class Palette(
    val bg: Color, val paper: Color, val raised: Color,
    val text: Color, val muted: Color, val faint: Color, val line: Color,
    val teal: Color, val tealDark: Color, val tealSoft: Color, val tealWash: Color,
    val onTeal: Color,
    val pink: Color, val amber: Color, val mint: Color, val danger: Color,
    val dark: Boolean,
    val grouped: Color = bg,   // the screen behind an inset-grouped stack of rows
    val fill: Color = tealWash, // the quiet selected/wash field
    val page: Color = bg,
    val pageGrouped: Color = grouped,
    // Semantic roles, each mapped onto one of the base colours by default.
    val accentDeep: Color = teal,
    val blue: Color = teal,    // link / primary → the accent
    val red: Color = danger,   // destructive
    val indigo: Color = teal,  // action / create → the accent
    val orange: Color = amber, // warning
    val gray: Color = muted,   // de-emphasised
    val green: Color = mint,   // success
)
