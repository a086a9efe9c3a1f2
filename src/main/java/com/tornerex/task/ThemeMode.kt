/*
 * Choice among following the system theme, light, or dark.
 */
package com.tornerex.task

enum class ThemeMode { SYSTEM, LIGHT, DARK }
