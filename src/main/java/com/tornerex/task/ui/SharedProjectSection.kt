/*
 * The shared part of a project's page. An own project that is not shared yet can be shared. A
 * shared one lists its members and the entry to its chat (its to-dos are the page's own rows); the
 * owner invites by e-mail, removes a member or deletes the share, and a member can leave. Every
 * action goes through the view model, whose failures show as shareError.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Project
import com.tornerex.task.SharedProject

/** The name a member of [sp] goes by: their name, else their e-mail. */
internal fun memberName(sp: SharedProject?, uid: String): String {
    val info = sp?.memberInfo?.get(uid)
    return info?.name?.ifBlank { null } ?: info?.email?.ifBlank { null } ?: "Member"
}

@Composable
fun SharedProjectSection(vm: DriftViewModel, project: Project, nav: Nav) {
    val sp = vm.sharedProject(project.id)
    Column(Modifier.fillMaxWidth()) {
        if (sp == null) {
            GroupTitle("Sharing")
            Grouped {
                GroupRow("Share this project", { vm.shareProject(project.id) },
                    icon = { Badge(Icons.Outlined.GroupAdd, badgeTeal) }, divider = false)
            }
            Footnote("Members see its to-dos and can talk and call in its chat.")
            vm.shareError?.let { Footnote(it) }
            return@Column
        }
        val pid = sp.id
        val owner = sp.ownerUid == vm.myUid
        // The member asked about before removing, or the whole share (delete or leave).
        var removing by remember { mutableStateOf<String?>(null) }
        var ending by remember { mutableStateOf(false) }

        GroupTitle("Members")
        Grouped {
            sp.members.forEachIndexed { i, uid ->
                val name = memberName(sp, uid)
                val role = when (uid) { sp.ownerUid -> "Owner"; vm.myUid -> "You"; else -> null }
                // The owner removes a member by tapping the row; others' rows do nothing.
                GroupRow(name, { if (owner && uid != vm.myUid) removing = uid },
                    icon = { Avatar(name, 28.dp) }, trailing = role, divider = i != sp.members.lastIndex)
            }
        }
        if (owner) {
            var email by rememberSaveable { mutableStateOf("") }
            val invite = { vm.inviteToProject(pid, email); email = "" }
            GlassField(email, { email = it }, "Invite by e-mail",
                Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp), onDone = invite,
                trailing = { TextButton(onClick = invite, enabled = email.isNotBlank()) { Text("Invite") } })
        }
        Grouped(Modifier.padding(top = 12.dp)) {
            GroupRow("Chat", { nav.push("chat/$pid") },
                icon = { Badge(Icons.Outlined.ChatBubbleOutline, badgeTeal) }, chevron = true, divider = false)
        }
        vm.shareError?.let { Footnote(it) }
        Grouped(Modifier.padding(top = 24.dp)) {
            GroupRow(if (owner) "Delete shared project" else "Leave project", { ending = true },
                tint = Drift.danger, divider = false)
        }

        removing?.let { uid ->
            val name = sp.memberInfo[uid]?.name?.ifBlank { null } ?: "this member"
            ConfirmDialog("Remove $name?", "They will no longer see “${sp.title}” or its chat.", "Remove",
                onDismiss = { removing = null }, onConfirm = { vm.removeMember(pid, uid) })
        }
        if (ending) {
            if (owner) {
                ConfirmDialog("Delete shared project?",
                    "Its shared to-dos, comments, chat and invitations are deleted for everyone.", "Delete",
                    onDismiss = { ending = false }, onConfirm = { vm.deleteShare(pid) })
            } else {
                ConfirmDialog("Leave “${sp.title}”?", "You will no longer see it or its chat.", "Leave",
                    onDismiss = { ending = false }, onConfirm = { vm.leaveProject(pid); nav.back() })
            }
        }
    }
}
