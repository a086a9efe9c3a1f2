/*
 * Holds the app's colour tokens as one palette object. Every token getter reads the current
 * palette at call time, so assigning palette changes all tokens together.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.mutableStateOf

/**
 * Design tokens read from the current palette, which is held in snapshot state so
 * that swapping it recomposes readers.
 */
object Drift {
    /**
     * Starts on LightPalette and is private, so writes go only through the palette setter.
     */
    private val paletteState = mutableStateOf(LightPalette)

    /**
     * Internal, so only this module can read or replace the whole palette; other code sees just
     * the individual tokens.
     */
    internal var palette: Palette
        get() = paletteState.value
        set(value) {
            paletteState.value = value
        }

    val bg get() = palette.bg
    val paper get() = palette.paper
    val raised get() = palette.raised
    val text get() = palette.text
    val muted get() = palette.muted
    val faint get() = palette.faint
    val line get() = palette.line
    val teal get() = palette.teal
    val tealDark get() = palette.tealDark
    val tealSoft get() = palette.tealSoft
    val wash get() = palette.tealWash
    val onTeal get() = palette.onTeal
    val pink get() = palette.pink
    val amber get() = palette.amber
    val mint get() = palette.mint
    val danger get() = palette.danger
    val dark get() = palette.dark
    val grouped get() = palette.grouped
    val page get() = palette.page
    val pageGrouped get() = palette.pageGrouped
    val accentDeep get() = palette.accentDeep
    val fill get() = palette.fill
    val blue get() = palette.blue
    val red get() = palette.red
    val indigo get() = palette.indigo
    val orange get() = palette.orange
    val gray get() = palette.gray
    val green get() = palette.green

    /**
     * Builds a fresh five-colour list on each read, in the order teal, mint, pink, amber,
     * tealDark.
     */
    val hues get() = listOf(palette.teal, palette.mint, palette.pink, palette.amber, palette.tealDark)

}
