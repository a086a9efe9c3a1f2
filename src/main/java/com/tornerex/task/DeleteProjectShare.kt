/*
 * A single view model extension that removes a project's shared copy.
 */
package com.tornerex.task

/** Deletes the shared copy of a project; a failure is reported as a share error. */
internal suspend fun DriftViewModel.deleteProjectShare(id: Long) {
    // When shared is null nothing is called and no error is set.
    runCatching { shared?.deleteShared(id) }.onFailure { shareError = "Couldn't delete the shared project." }
}
