/*
 * Turns a Boolean callback into a call that updates the mascot setting on the view model.
 */
package com.tornerex.task.ui

import com.tornerex.task.DriftViewModel

private class MascotToggle(private val viewModel: DriftViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateMascot(enabled)
    }
}

/*
 * Builds a switch callback that passes each new state to updateMascot.
 */
/** Handler for the Settings mascot switch. */
fun mascotToggle(vm: DriftViewModel): (Boolean) -> Unit {
    return { on -> vm.updateMascot(on) }
}
