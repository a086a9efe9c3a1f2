/*
 * Starts calendar loading for onboarding by handing the call straight to the view model.
 */
package com.tornerex.task.ui

import com.tornerex.task.DriftViewModel

private fun loadCalendarForOnboarding(vm: DriftViewModel) = vm.loadCalendar()
