/*
 * Builds the appearance settings screen, where the user picks an accent color, a background and a
 * light, dark or system theme mode. Every tap calls straight into DriftViewModel through
 * updateAccent, updateWallpaper, updateTheme or setPhoto, and the screen reads the current choices
 * back from the model to mark the selected item. The page is one LazyColumn under a collapsing
 * large top bar, with keyed items for each section. Background tiles are drawn by WallTile, which
 * decodes the user's photo thumbnail off the main thread and reloads it whenever the model's
 * photoVersion changes. The photo tile either opens the system picker or applies the photo,
 * depending on whether a photo file exists and whether it is already the current wallpaper.
 */
package com.tornerex.task.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Apariencia: muestrario de acento, galería de fondo (con foto propia)
 *  y modo sistema/claro/oscuro. Todo aplica al toque. */
@Composable
fun AppearanceScreen(model: DriftViewModel, state: SnackbarHostState, nav: Nav) {
    // The launcher is remembered across recompositions and launched only from the photo tile's
    // click handler further down, so the picker result always comes back through this callback.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // Foto elegida: se la pasa al ViewModel. Si cancela, no hace nada.
        if (uri != null) model.setPhoto(uri)
    }
    // The same behavior is handed to both the Scaffold's nestedScroll and the app bar, so
    // scrolling the list first collapses the large title and only then scrolls the content.
    val scroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Only the top inset from the Scaffold padding is applied to the list; the bottom gap comes
    // from the list's own 48 dp content padding instead.
    Scaffold(
        modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = { AppearanceHeadline() },
                navigationIcon = { BackLabel(nav.backLabel("appearance"), nav.back) },
                colors = TopAppBarDefaults.largeTopAppBarColors(
                    containerColor = Drift.pageGrouped,
                    scrolledContainerColor = Drift.bg,
                ),
                scrollBehavior = scroll,
            )
        },
        snackbarHost = { AppSnackbarHost(state) },
        containerColor = Drift.pageGrouped,
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(top = pad.calculateTopPadding()),
            contentPadding = PaddingValues(bottom = 48.dp),
        ) {
            // Stable string keys let the list keep each section's item identity and scroll
            // position when the model's values change and recompose the page.
            item(key = "accent-title") { AccentTitle() }
            item(key = "accents") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each accent becomes a 48 dp swatch, and it counts as selected when it equals
                    // model.accent, so exactly one swatch shows the check.
                    Accent.entries.forEach { a ->
                        val selected = model.accent == a
                        // Because remember runs at the same position in every pass over the fixed
                        // entries order, each accent keeps its own interaction source between
                        // recompositions.
                        val interactionSource = remember { MutableInteractionSource() }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The clip comes before the background so the fill is circular, and
                            // the border width drops to 0 dp on unselected swatches so only the
                            // chosen one gets a ring in the text color.
                            Box(
                                modifier = Modifier
                                    .bouncy(interactionSource, pressedScale = 0.88f)
                                    .size(48.dp)
                                    .clip(CircleShape)
                                    .background(Color(if (Drift.dark) a.dark else a.light))
                                    .border(
                                        if (selected) 3.dp else 0.dp,
                                        if (selected) Drift.text else Color.Transparent,
                                        CircleShape,
                                    )
                                    .semantics(mergeDescendants = false) {
                                        // The swatch has no text of its own, so the label and
                                        // selected flag go into semantics; together with
                                        // Role.RadioButton this reports a one-of-many choice to
                                        // accessibility services.
                                        contentDescription = a.label
                                        this.selected = selected
                                    }
                                    .clickable(
                                        interactionSource = interactionSource,
                                        indication = null,
                                        role = Role.RadioButton,
                                    ) { model.updateAccent(a) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The check tint is a near-black in dark mode and white otherwise,
                                // set against the same dark or light accent shade used for the
                                // fill.
                                if (selected) {
                                    Icon(Icons.Outlined.Check, null,
                                        tint = if (Drift.dark) Color(0xFF111414) else Color.White)
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            Text(a.label,
                                color = if (selected) Drift.text else Drift.muted,
                                style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }

            item(key = "bg-title") { BackgroundTitle() }
            // Wallpapers are split into rows of three with one keyed item per row; for example,
            // seven entries give rows of 3, 3 and 1 under keys bg-0, bg-1 and bg-2.
            Wallpaper.entries.chunked(3).forEachIndexed { row, rowItems ->
                item(key = "bg-$row") {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowItems.forEach { w ->
                            val selected = model.wallpaper == w
                            // Weight 1 on every tile splits the row width equally after the 12 dp
                            // gaps.
                            WallTile(
                                wallpaper = w,
                                selected = selected,
                                model = model,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    // Tocar la foto: si aún no hay o ya es el fondo actual, abre el selector del sistema; si no, la pone de fondo.
                                    if (w == Wallpaper.PHOTO && (!model.photoFile.exists() || model.wallpaper == Wallpaper.PHOTO)) {
                                        // ImageOnly limits the system picker to images; the chosen
                                        // Uri reaches setPhoto through the launcher callback
                                        // above.
                                        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                    } else {
                                        // Reached for every non-photo tile, and for the photo tile
                                        // when a photo file already exists and some other
                                        // wallpaper is current.
                                        model.updateWallpaper(w)
                                    }
                                },
                            )
                        }
                        // The last row is padded with weighted spacers, so a row holding one tile
                        // gets two spacers and that tile stays one third wide instead of
                        // stretching.
                        repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            item(key = "bg-note") { BackgroundNote() }

            item(key = "mode-title") { ModeTitle() }
            item(key = "mode") {
                // Each pair maps a ThemeMode to its button label, and the list order sets the
                // left-to-right order of the segments.
                val modes = listOf(ThemeMode.SYSTEM to "Auto", ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark")
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                ) {
                    // itemShape uses the index and the total count so only the first and last
                    // segments get rounded outer corners.
                    modes.forEachIndexed { i, (m, label) ->
                        SegmentedButton(
                            selected = model.themeMode == m,
                            onClick = { model.updateTheme(m) },
                            shape = SegmentedButtonDefaults.itemShape(i, modes.size),
                            colors = SegmentedButtonDefaults.colors(
                                activeContainerColor = Drift.teal,
                                activeContentColor = Drift.onTeal,
                                activeBorderColor = Drift.teal,
                                inactiveContainerColor = Drift.paper,
                                inactiveContentColor = Drift.text,
                                inactiveBorderColor = Drift.line,
                            ),
                            icon = {},
                            label = { Text(label) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one background tile: a preview at a fixed aspect ratio with a border and a corner check
 * when selected, and its label underneath. The caller's modifier, which carries the row weight,
 * sizes the whole column, and the click decision is left to the caller's onClick.
 */
@Composable
private fun WallTile(
    wallpaper: Wallpaper,
    selected: Boolean,
    model: DriftViewModel,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The same source is passed to bouncy and to clickable, so the press events that clickable
    // emits are the ones bouncy observes; indication is null, so no ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    // One shape object is shared by clip and border so the outline follows the same 20 dp corners
    // as the clipped preview.
    val shape = RoundedCornerShape(20.dp)
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier) {
        // aspectRatio 0.72 fixes the height from the width; a tile 100 dp wide comes out about 139
        // dp tall.
        Box(
            modifier = Modifier
                .bouncy(interactionSource, pressedScale = 0.93f)
                .fillMaxWidth()
                .aspectRatio(0.72f)
                .clip(shape)
                .border(
                    if (selected) 3.dp else 1.dp,
                    if (selected) Drift.teal else Drift.line,
                    shape,
                )
                .semantics(mergeDescendants = false) {
                    contentDescription = wallpaper.label
                    this.selected = selected
                }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.RadioButton,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // PLAIN, SOFT and PHOTO have their own drawing, and every other wallpaper paints its
            // stops as a linear gradient, each stop converted through Color.
            when (wallpaper) {
                Wallpaper.PLAIN -> Box(Modifier.fillMaxSize().background(Drift.grouped))
                Wallpaper.SOFT -> Box(Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Drift.tealSoft, Drift.wash, Drift.grouped)),
                ))
                Wallpaper.PHOTO -> {
                    // Miniatura de la foto elegida; si todavía no hay, un "+" para agregarla.
                    val thumb = produceState<ImageBitmap?>(null, model.photoVersion) {
                        // loadPhoto runs on the IO dispatcher so reading and decoding the image
                        // does not block the main thread during composition.
                        value = withContext(Dispatchers.IO) { loadPhoto(model) }
                    }.value
                    // A null result, whether the load is still running or has returned nothing,
                    // falls through to the add-photo placeholder.
                    if (thumb != null) {
                        Image(bitmap = thumb, contentDescription = null,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Box(Modifier.fillMaxSize().background(Drift.fill), contentAlignment = Alignment.Center) {
                            Icon(Icons.Outlined.AddPhotoAlternate, null, Modifier.size(30.dp), tint = Drift.muted)
                        }
                    }
                }
                else -> Box(Modifier.fillMaxSize().background(
                    Brush.linearGradient(wallpaper.stops.map { Color(it) }),
                ))
            }
            // The badge aligns itself to the top-end corner, overriding the Box's center
            // alignment, and is drawn after the preview so it sits on top of it.
            if (selected) {
                Box(
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                        .size(24.dp).clip(CircleShape).background(Drift.teal),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.Check, null, Modifier.size(16.dp), tint = Drift.onTeal)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The label color switches to the text color for the selected tile and stays muted for the
        // others, the same as the accent labels.
        Text(
            wallpaper.label,
            color = if (selected) Drift.text else Drift.muted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
