/*
 * Bundles navigation callbacks; the default backLabel ignores its argument and returns "Back".
 */
package com.tornerex.task.ui

class Nav(val push: (String) -> Unit, val back: () -> Unit, val replace: (String) -> Unit, val backLabel: (String) -> String = { t -> "Back" }, val setTab: (String) -> Unit = {})
