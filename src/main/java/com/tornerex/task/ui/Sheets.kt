/*
 * Builds the app's bottom-sheet pieces on Material 3 `ModalBottomSheet`, coloured from `Drift`.
 * `Sheet` is the host: it owns the sheet state, draws an optional Cancel/title/confirm header, and
 * passes a `close` callback into its scrolling content column. `close` hides the sheet with
 * animation and calls `onDismiss` only afterwards, so content that wants the slide-out should call
 * it rather than `onDismiss`. `GlassSheet` wraps `Sheet` with side padding. The title, footnote,
 * field and button-row composables can be placed inside that content.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Shared sheet scaffolding built on `ModalBottomSheet`.

/** Modal sheet host with an optional title header and confirm button. */
@Composable
fun Sheet(
    onDismiss: () -> Unit,
    title: String? = null,
    confirm: String = "Done",
    confirmEnabled: Boolean = true,
    onConfirm: (() -> Unit)? = null,
    content: @Composable ColumnScope.(close: () -> Unit) -> Unit,
) {
    // With `skipPartiallyExpanded` set, the sheet opens straight to full height, so `hide()` goes
    // from expanded to hidden with no half-open stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // `invokeOnCompletion` fires whether `hide()` finishes or its coroutine is cancelled, so
    // `onDismiss` still runs if the animation is interrupted.
    val scope = rememberCoroutineScope()
    // Animate the sheet away first, then report the dismissal.
    val close: () -> Unit = { scope.launch { state.hide() }.invokeOnCompletion { onDismiss() } }

    // Dismissals started by the sheet itself (swipe, scrim tap, back) go straight to `onDismiss`
    // and do not pass through `close`.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        // Keep the sheet below the status bar with a short gap on top.
        modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars).padding(top = 12.dp),
        shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp),
        containerColor = if (Drift.dark) Drift.paper else Drift.grouped,
        contentColor = Drift.text,
        scrimColor = Color.Black.copy(alpha = if (Drift.dark) 0.5f else 0.3f),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // With a null title there is no header and no Cancel button, so content can only dismiss
        // through the `close` it receives or by the sheet's own gestures.
        if (title != null) {
            // The three header children share one `Box` and are placed by `align`, so the title
            // stays centred whatever the widths of the two buttons; the 48dp minimum height sets
            // the header row's height.
            Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp).heightIn(min = 48.dp), contentAlignment = Alignment.TopStart) {
                TextButton(onClick = close, Modifier.align(Alignment.CenterStart)) {
                    Text("Cancel", color = Drift.muted, style = MaterialTheme.typography.labelLarge)
                }
                Text(title, Modifier.align(Alignment.Center).semantics { heading() },
                    color = Drift.text, style = MaterialTheme.typography.titleMedium)
                // With no `onConfirm`, confirm behaves like Cancel and closes the sheet. With an
                // `onConfirm`, only that callback runs and the sheet stays open. For example,
                // `Sheet(title = "Edit")` with defaults makes both "Cancel" and "Done" call
                // `close`.
                TextButton(onClick = { (onConfirm ?: close).invoke() }, Modifier.align(Alignment.CenterEnd), enabled = confirmEnabled) {
                    // The explicit text colour replaces the button's own content colour, so the
                    // disabled look has to be chosen here from `confirmEnabled`.
                    Text(confirm, color = if (confirmEnabled) Drift.teal else Drift.faint,
                        style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        // `imePadding` keeps fields above the keyboard, and `verticalScroll` lets content taller
        // than the full-height sheet scroll.
        Column(
            Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState())
                .padding(top = 8.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content(close) }
    }
}

@Composable
fun GlassSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // No title is passed, so there is no header, and the `close` argument is ignored. The content
    // is wrapped in a column with 24dp padding on each side.
    Sheet(onDismiss = onDismiss) { Column(Modifier.padding(horizontal = 24.dp), content = content) }
}

@Composable
fun SheetTitle(text: String, sub: String? = null) {
    Text(text, color = Drift.text, style = MaterialTheme.typography.titleLarge)
    // The two `Text`s go straight into the caller's layout, so they only stack when the parent is
    // a column.
    if (sub != null) Text(sub, Modifier.padding(top = 4.dp), color = Drift.muted, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The caller's modifier comes first and the 32dp side insets are added after it, so size or
 * background from the caller lies outside the insets.
 */
@Composable
fun Footnote(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.padding(start = 32.dp, top = 8.dp, end = 32.dp), color = Drift.muted, style = MaterialTheme.typography.bodySmall)

/** Single-line text field with a placeholder and optional trailing content. */
@Composable
fun GlassField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    onDone: () -> Unit = {},
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier.fillMaxWidth()
            .background(if (Drift.dark) Drift.raised else Drift.paper, RoundedCornerShape(10.dp))
            .padding(start = 16.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the field all width left after `trailing`. The placeholder sits under
        // the field in the same `Box` and is drawn only while `value` is empty.
        Box(Modifier.weight(1f).padding(vertical = 14.dp), contentAlignment = Alignment.TopStart) {
            if (value.isEmpty()) Text(placeholder, color = Drift.faint,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = fontSize))
            // The placeholder doubles as `contentDescription`, so the field keeps an accessible
            // label after typing hides the visible placeholder.
            BasicTextField(
                value = value, onValueChange = onChange,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Drift.text, fontSize = fontSize),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                singleLine = true, cursorBrush = SolidColor(Drift.teal),
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
            )
        }
        // `trailing` takes its natural width at the row's end, inside the 6dp end padding.
        trailing?.invoke()
    }
}

/** Cancel + coloured prominent confirm button. */
@Composable
fun SheetButtons(
    cancel: String, onCancel: () -> Unit,
    confirm: String, onConfirm: () -> Unit,
    enabled: Boolean = true,
    tint: Color = Drift.teal,
) {
    // `spacedBy` with `Alignment.End` packs both buttons to the right edge with an 8dp gap.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        TextButton(
            onClick = onCancel,
            modifier = Modifier.height(48.dp),
        ) { Text(cancel, color = Drift.muted, style = MaterialTheme.typography.labelLarge) }
        // Text is `Drift.bg` only when `tint` equals `Drift.danger`; any other tint, including the
        // default teal, gets `Drift.onTeal`.
        Button(
            onClick = onConfirm,
            modifier = Modifier.height(48.dp),
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = tint, contentColor = if (tint == Drift.danger) Drift.bg else Drift.onTeal),
        ) { Text(confirm, style = MaterialTheme.typography.labelLarge) }
    }
}

/** Asks before a destructive step; confirming runs [onConfirm] and then closes like a dismiss. */
@Composable
fun ConfirmDialog(
    title: String,
    detail: String,
    confirm: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = if (Drift.dark) Drift.raised else Drift.paper,
        title = { Text(title, color = Drift.text, style = MaterialTheme.typography.titleMedium) },
        text = { Text(detail, color = Drift.muted, style = MaterialTheme.typography.bodyMedium) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) {
                Text(confirm, color = Drift.danger, style = MaterialTheme.typography.labelLarge)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = Drift.muted, style = MaterialTheme.typography.labelLarge)
            }
        },
    )
}
