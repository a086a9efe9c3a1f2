/*
 * Suspend wrapper that forwards a restore request to the view model's billing.
 */
package com.tornerex.task.ui

import com.tornerex.task.DriftViewModel

/** Restores purchases through the view model's billing. */
suspend fun restoreBilling(vm: DriftViewModel) {
    vm.billing.restore()
}
