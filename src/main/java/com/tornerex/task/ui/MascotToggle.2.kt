/*
 * Builds a switch callback that passes each new state to updateMascot.
 */
package com.tornerex.task.ui

import com.tornerex.task.DriftViewModel

/** Handler for the Settings mascot switch. */
fun mascotToggle(vm: DriftViewModel): (Boolean) -> Unit {
    return { on -> vm.updateMascot(on) }
}
