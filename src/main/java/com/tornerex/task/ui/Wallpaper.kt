/*
 * Lists the background choices and turns a stored name back into one, falling back to SOFT.
 */
package com.tornerex.task.ui

/** Selectable backgrounds, each with a display label and its ARGB color stops. */
enum class Wallpaper(val label: String, val stops: List<Long>) {
    /**
     * SOFT, PHOTO and PLAIN carry no color stops.
     */
    SOFT("Soft", emptyList()),
    SUNSET("Sunset", listOf(0xFFFFC2A8, 0xFFFF8CC6, 0xFFA48BFF)),
    LAGOON("Lagoon", listOf(0xFFA5F3FC, 0xFF86EFAC)),
    PEACH("Peach", listOf(0xFFFFE4C7, 0xFFFFC1DE)),
    GRAPE_SODA("Grape soda", listOf(0xFFC4B5FD, 0xFFF0ABFC)),
    MIDNIGHT("Midnight", listOf(0xFF1E1B4B, 0xFF4C1D95, 0xFF831843)),
    PHOTO("Your photo", emptyList()),
    PLAIN("Plain", emptyList());

    companion object {
        /**
         * Matches the constant name exactly and with case, not the label: "SUNSET" gives SUNSET,
         * while "Sunset" or any unknown name gives SOFT.
         */
        fun of(name: String): Wallpaper = entries.find { it.name == name } ?: SOFT
    }
}
