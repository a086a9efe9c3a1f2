/*
 * The home page's view-model sections: pending invitations to shared projects (join or decline),
 * the next exam with the days left, and the study rows (exams and flashcards due).
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Study

/** One card per pending invitation, joined or declined through the view model. */
@Composable
fun InviteCards(vm: DriftViewModel) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        vm.invites.forEach { inv ->
            Card(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                Text(inv.projectTitle, color = Drift.text, style = MaterialTheme.typography.titleMedium)
                Text("${inv.invitedByName.ifEmpty { "Someone" }} invited you to this shared project.",
                    color = Drift.muted, style = MaterialTheme.typography.bodyMedium)
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    QuietButton("Decline", { vm.declineInvite(inv) }, Modifier.weight(1f), color = Drift.muted)
                    PrimaryButton("Join", { vm.acceptInvite(inv) }, Modifier.weight(1f))
                }
            }
        }
    }
}

/** The next exam within 30 days and how many days are left; nothing when there is none. */
@Composable
fun ExamCountdownCard(vm: DriftViewModel, nav: Nav) {
    val exam = Study.nextExam(vm.exams, vm.today) ?: return
    val left = exam.day - vm.today
    Column {
        Spacer(Modifier.height(16.dp))
        Grouped {
            GroupRow(
                exam.title, { nav.push("exam/${exam.id}") }, icon = { Badge(Icons.Outlined.Event, Drift.amber) },
                trailing = when (left) { 0L -> "Today"; 1L -> "Tomorrow"; else -> "$left days left" },
                chevron = true, divider = false,
            )
        }
    }
}

/** The study entries: exams (upcoming count) and flashcards (due count). */
@Composable
fun StudyRows(vm: DriftViewModel, nav: Nav) {
    val upcoming = vm.exams.count { !it.done && it.day >= vm.today }
    val due = vm.cards.count { it.due <= vm.today }
    Grouped {
        GroupRow("Exams", { nav.push("exams") }, icon = { Badge(Icons.Outlined.School, Drift.amber) },
            trailing = upcoming.takeIf { it > 0 }?.toString(), chevron = true)
        GroupRow("Flashcards", { nav.push("deck/all") }, icon = { Badge(Icons.Outlined.Layers, Drift.indigo) },
            trailing = due.takeIf { it > 0 }?.toString(), chevron = true, divider = false)
    }
}
