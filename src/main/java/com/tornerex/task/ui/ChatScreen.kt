/*
 * Renders a project's group chat: a top bar with the project title, member count and a call
 * button, a message list laid out bottom-up, and an input bar. ChatScreen looks up the project
 * through the view model and registers the open chat while the screen is composed. It reads the
 * message list and error from the view model and sends every action (send, delete, start or join a
 * call) back to it. Call links open through an external VIEW intent. MessageRow chooses Bubble or
 * MeetCard for each message and adds the delete menu, while ChatInput draws the field and send
 * controls around a draft that ChatScreen owns.
 */
package com.tornerex.task.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Message
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

@Composable
fun ChatScreen(vm: DriftViewModel, pid: Long, snackbar: SnackbarHostState, nav: Nav) {
    val project = vm.sharedProject(pid)
    // A missing project navigates back once and returns before any effect is registered, so
    // openProjectChat is never called for a project that cannot be shown.
    if (project == null) { LaunchedEffect(Unit) { nav.back() }; return }
    // Keyed on pid: on entry the chat is opened, and if pid changes the old effect disposes first,
    // so closeProjectChat always runs before the next openProjectChat.
    DisposableEffect(pid) {
        vm.openProjectChat(pid)
        ProjectChatDisposer(vm)
    }

    val context = LocalContext.current
    val reduced = LocalMotion.current.reduced

    // rememberSaveable keeps an unsent draft across configuration changes such as rotation.
    val draft = rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Newest lives at entry 0 of the reversed list; jump to it whenever a new message arrives.
    val messages = vm.projectChat
    // Keyed on the id of the newest (last) message, so the effect runs on first display and again
    // whenever the newest message changes, whether one is added or the newest is deleted. With
    // reduced motion it jumps instead of animating.
    LaunchedEffect(messages.lastOrNull()?.id) {
        if (messages.isNotEmpty()) {
            if (reduced) listState.scrollToItem(0) else listState.animateScrollToItem(0)
        }
    }

    val error = vm.projectChatError
    // The bottom bar caps the draft at 2000 characters with take(2000), so pasting 2500 characters
    // keeps only the first 2000.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(project.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Pluralises by count: 1 gives "1 member" and 3 gives "3 members".
                        val participants = "${project.members.size} member" +
                            if (project.members.size == 1) "" else "s"
                        Text(participants, style = MaterialTheme.typography.labelMedium, color = Drift.muted)
                    }
                },
                navigationIcon = {
                    BackLabel(nav.backLabel("chat/$pid"), nav.back)
                },
                actions = {
                    IconButton(onClick = { vm.startCall(pid)?.let { openCallLink(context, vm, it) } }) {
                        Icon(Icons.Outlined.Videocam, contentDescription = "Start a call")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Drift.pageGrouped,
                    scrolledContainerColor = Drift.bg,
                    titleContentColor = Drift.text,
                ),
            )
        },
        bottomBar = { ChatInput(draft.value, { draft.value = it.take(2000) }, error, remember(vm, pid, draft) { ChatSendAction(vm, pid, draft) }) },
        snackbarHost = { AppSnackbarHost(snackbar) },
        containerColor = Drift.pageGrouped,
    ) { pad ->
        val body = Modifier
            .fillMaxSize()
            .padding(top = pad.calculateTopPadding(), bottom = pad.calculateBottomPadding())

        // With no messages, a centred empty state replaces the list, so listState has no items
        // until the first message arrives.
        if (messages.isEmpty()) {
            Column(body.padding(horizontal = 40.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null,
                    modifier = Modifier.size(56.dp), tint = Drift.line)
                Text("No messages yet", Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.titleMedium, color = Drift.text)
                Text(
                    "Everyone in “${project.title}” sees what you write here. Tap the camera to start a call.",
                    Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Drift.muted, textAlign = TextAlign.Center,
                )
            }
        } else {
            // Newest first, laid out from the bottom edge up.
            val reversed = messages.asReversed()
            // reverseLayout puts item 0 at the bottom edge. Scrolling to index 0 therefore reveals
            // the newest message, and new items grow upward.
            LazyColumn(
                body,
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying rows by message id keeps each row's remembered state, such as an open
                // delete menu, attached to its message as the list shifts.
                items(reversed.size, key = ItemsIndexedKey({ _, m -> m.id }, reversed),
                    contentType = ItemsIndexedContentType(reversed)) { i ->
                    ItemsIndexedItem(reversed, vm, reversed, project, pid, context)(i)
                }
            }
        }
    }
}

// Hands any URL to whatever app handles a VIEW intent. When none exists, the failure becomes
// projectChatError, which ChatScreen reads and shows above the input field.
internal fun openCallLink(context: Context, vm: DriftViewModel, url: String) {
    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    catch (_: ActivityNotFoundException) { vm.projectChatError = "No app on this phone can open the call link." }
}

// The text is passed to the view model before the draft is cleared. This function does not
// check for blank text; the keyboard Send action does that before calling it.
internal fun sendChatDraft(vm: DriftViewModel, pid: Long, text: MutableState<String>) { vm.sendMessage(pid, text.value); text.value = "" }

/** Time only for today's messages, otherwise a short date and time. */
private fun timeOf(ms: Long): String {
    // Both sides use the system default zone. A message from earlier today shows only a short
    // time, and one from yesterday shows a short date and time, both formatted for the device
    // locale.
    val today = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()
    val format = if (today) DateFormat.getTimeInstance(DateFormat.SHORT)
    else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    return format.format(Date(ms))
}

@Composable
internal fun MessageRow(
    message: Message,
    mine: Boolean,
    showName: Boolean,
    canDelete: Boolean,
    onDelete: () -> Unit,
    onJoin: () -> Unit,
) {
    // Each row has its own menu flag. Only the long press sets it, and only dismissal or the
    // Delete item clears it.
    var menuOpen by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // A blank author name falls back to "Member" for both the name label and the avatar.
    val author = message.authorName.ifBlank { "Member" }

    // The extra 8dp above a named message separates one author's run from the previous one.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = if (showName) 8.dp else 0.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Others' avatar gutter. A fixed width always reserves its space so an avatar appearing
        // doesn't make the bubble jump sideways.
        if (!mine) {
            Box(
                // Decorative: hidden from accessibility services.
                Modifier
                    .width(36.dp)
                    .clearAndSetSemantics { },
            ) { if (showName) Avatar(author, 28.dp) }
        }
        // Bubbles are capped at 300dp wide. The 48dp start inset on your own messages and the 32dp
        // end inset on others' keep the two sides from spanning the full row.
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .then(if (mine) Modifier.padding(start = 48.dp) else Modifier.padding(end = 32.dp))
                .then(
                    if (!canDelete) Modifier
                    else Modifier
                        // Long-press opens the delete menu, with a haptic tick.
                        .pointerInput(Unit) {
                            // The gesture detector and accessibility action exist only when
                            // canDelete is true, so rows you cannot delete have no long press and
                            // no extra action.
                            detectTapGestures(onLongPress = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                menuOpen = true
                            })
                        }
                        // The same delete, offered as a named accessibility action.
                        .semantics {
                            // Returning true reports the action as handled to the accessibility
                            // service.
                            customActions = listOf(CustomAccessibilityAction("Delete message") {
                                onDelete(); true
                            })
                        }
                )
                // Name, bubble and timestamp are read as a single item.
                .semantics(mergeDescendants = true) {},
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            if (showName) {
                Text(author, style = MaterialTheme.typography.labelMedium, color = Drift.muted,
                    modifier = Modifier.padding(start = 12.dp, bottom = 2.dp))
            }
            // A call card needs both kind "meet" and a URL. A "meet" message without a URL falls
            // back to a plain bubble.
            if (message.kind == Message.MEET && message.url != null) {
                MeetCard(text = message.text, onJoin = onJoin)
            } else {
                Bubble(message.text, mine)
            }
            // The timestamp sits inside the merged column, so it is read together with the name
            // and text.
            Text(timeOf(message.createdAt), style = MaterialTheme.typography.labelSmall,
                color = Drift.faint, modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp))

            // The menu is placed inside the message column, so it opens next to the bubble that
            // was pressed.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false },
                containerColor = Drift.raised) {
                DropdownMenuItem(
                    text = { Text("Delete", color = Drift.danger) },
                    onClick = { menuOpen = false; onDelete() },
                )
            }
        }
    }
}

/** The chat bubble — teal gradient for your own messages, "paper" for others. */
@Composable
internal fun Bubble(text: String, mine: Boolean) {
    // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart. Your own bubbles get a
    // sharp 6dp bottom-end corner, and others' get a sharp bottom-start corner, on the side each
    // aligns to.
    val shape = if (mine) RoundedCornerShape(22.dp, 22.dp, 6.dp, 22.dp)
    else RoundedCornerShape(22.dp, 22.dp, 22.dp, 6.dp)
    // The gradient runs from teal to teal moved 18% toward white, giving your own bubbles a slight
    // left-to-right lightening.
    val bg = if (mine) Brush.horizontalGradient(listOf(Drift.teal, lerp(Drift.teal, Color.White, 0.18f)))
    else SolidColor(Drift.paper)
    val fg = if (mine) Drift.onTeal else Drift.text
    Text(text, Modifier.clip(shape).background(bg).padding(horizontal = 16.dp, vertical = 11.dp),
        style = MaterialTheme.typography.bodyLarge, color = fg)
}

/** A "video call" card for call messages, with a join button. */
@Composable
private fun MeetCard(text: String, onJoin: () -> Unit) {
    // A fixed 280dp width fits within the 300dp column cap, so call cards are the same size
    // whatever their text.
    Column(
        Modifier
            .width(280.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Drift.wash)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Badge(Icons.Outlined.Videocam, badgeTeal)
            Spacer(Modifier.width(10.dp))
            Text(text, style = MaterialTheme.typography.titleSmall, color = Drift.text)
        }
        // onJoin comes from ChatScreen, which opens the message's URL through the same VIEW intent
        // as starting a call.
        PrimaryButton("Join call", onJoin, Modifier.fillMaxWidth().padding(top = 12.dp))
        Text("meet.jit.si may ask the first person to join to sign in.",
            style = MaterialTheme.typography.bodySmall, color = Drift.muted,
            modifier = Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun ChatInput(
    value: String,
    onChange: (String) -> Unit,
    error: String?,
    onSend: () -> Unit,
) {
    // navigationBarsPadding and imePadding keep the input above the system navigation bar and the
    // keyboard.
    Column(Modifier.background(Drift.bg).navigationBarsPadding().imePadding()) {
        Hairline()
        // A null error removes the line entirely, so the input bar shrinks back once the view
        // model clears it.
        if (error != null) {
            // Polite live region: the error is announced without interrupting the user.
            Text(error, style = MaterialTheme.typography.bodySmall, color = Drift.danger,
                modifier = Modifier
                    .padding(start = 20.dp, top = 8.dp, end = 20.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite })
        }
        MessageBar(value, onChange, "Message everyone", "Message everyone in this project", value.isNotBlank(), onSend)
    }
}

/** The message field with its send arrow, shared by the project chat and the assistant. */
@Composable
internal fun MessageBar(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    description: String,
    canSend: Boolean,
    onSend: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // A basic text field (not M3's filled TextField) so the field reads as a soft pill.
        Box(
            Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Drift.fill)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is drawn in the same Box behind the field and is composed only
            // while the value is empty, so the first typed character removes it.
            if (value.isEmpty()) {
                Text(placeholder, style = MaterialTheme.typography.bodyLarge, color = Drift.faint)
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Drift.text),
                cursorBrush = SolidColor(Drift.teal),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (canSend) onSend() }),
                maxLines = 5,
                // The placeholder is only visual, so the field carries its own spoken label.
                modifier = Modifier.fillMaxWidth()
                    .semantics { contentDescription = description },
            )
        }
        Spacer(Modifier.width(8.dp))
        // SendButton receives whether there is something to send along with the same onSend used by
        // the keyboard action.
        SendButton(canSend, onSend)
    }
}
