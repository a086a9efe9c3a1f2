/*
 * Draws the Pro upgrade page and its pinned purchase bar. ProScreen lays out a scrolling list of
 * paid and free benefits and gives the bottom slot to BuyBar. BuyBar reads the view model's
 * entitlement and collects the billing shop and message flows, so it recomposes when either
 * changes. When Pro is not active, it shows one button per product, with a label and note built by
 * offer. offer uses periodWords to turn Play's ISO billing periods into words. Buying needs the
 * hosting Activity, and restoring runs in a coroutine bound to the bar's composition.
 */
package com.tornerex.task.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.android.billingclient.api.ProductDetails
import com.tornerex.task.DriftViewModel
import com.tornerex.task.billing.Shop
import java.text.DateFormat
import java.time.Period
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The Pro screen. Prices are never written here; the buy bar shows what Google Play returns
 * for each product.
 */

// What is never going behind a price.
internal val Free = listOf(
    "Every list, project and area",
    "Reminders and the call-style alarm",
    "Focus timer and habits",
    "Shared projects with chat",
    "Notes, exams and flashcards",
    "Live voice capture",
    "The web app",
)

/**
 * Builds the page from a top bar, a scrolling body and BuyBar in the bottom slot; the body's
 * layout depends only on whether the entitlement is active and whether the mascot is turned on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProScreen(vm: DriftViewModel, snackbar: SnackbarHostState, nav: Nav) {
    // This one flag picks the mascot mood, the subtitle wording and the title of the first group.
    val active = vm.entitlement.active
    // Scrolling under the bar switches it to the surface colour.
    val behavior = TopAppBarDefaults.pinnedScrollBehavior()
    // The nestedScroll modifier gives the pinned behavior the body's scroll events; without it the
    // bar would never switch colour. The body's bottom padding is the scaffold's, which includes
    // the buy bar's height, plus 24 dp so the footnote can scroll clear of the bar.
    Scaffold(
        modifier = Modifier.nestedScroll(behavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { Text("Larkspur Planner Pro") },
                navigationIcon = { BackLabel(nav.backLabel("pro"), nav.back) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Drift.pageGrouped,
                    scrolledContainerColor = MaterialTheme.colorScheme.surface,
                ),
                scrollBehavior = behavior,
            )
        },
        bottomBar = { BuyBar(vm) },
        snackbarHost = { AppSnackbarHost(snackbar) },
        containerColor = Drift.pageGrouped,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = pad.calculateTopPadding(), bottom = pad.calculateBottomPadding() + 24.dp),
        ) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The mascot shows only when it's turned on.
                if (vm.mascot) Sprig(if (active) Mood.CELEBRATING else Mood.WELCOME, size = 96.dp)
                // Marked as a heading so screen readers can jump to it.
                Text(
                    "Larkspur Planner Pro",
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .semantics { heading() },
                    textAlign = TextAlign.Center,
                    color = Drift.text,
                    style = MaterialTheme.typography.headlineLarge,
                )
                // The subtitle thanks an active subscriber and otherwise pitches Pro.
                Text(
                    if (active) "Pro is active on your account. Thank you."
                    else "An AI that plans with you. Everything you use today stays free.",
                    modifier = Modifier.padding(top = 6.dp),
                    textAlign = TextAlign.Center,
                    color = Drift.muted,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // The list below is the same in both states; only its title changes.
            GroupTitle(if (active) "Included in Pro" else "What Pro adds")
            Grouped {
                // What it adds, stated as outcomes.
                val pro = listOf(
                    "Agent who plans your day, from your windows",
                    "Actions: the agent proposes, you approve, it does",
                    "Agent who explains your numbers",
                    "Behaviour patterns and suggested focus",
                    "Estimates that improve with your history",
                    "Auto-drafted weekly and monthly reviews",
                    "Text-to-speech on Sprig",
                )
                // Every row but the last gets a divider: with seven lines lastIndex is 6, so rows
                // 0 to 5 draw a hairline and row 6 does not.
                pro.forEachIndexed { i, line ->
                    Benefit(HugeIcons.SparklingAi, Drift.teal, line, "", divider = i < pro.lastIndex)
                }
            }

            GroupTitle("Free, always")
            Grouped {
                // Same divider rule as the Pro list, over the file-level Free list.
                Free.forEachIndexed { i, line ->
                    Benefit(HugeIcons.Check, Drift.green, line, "", divider = i < Free.lastIndex)
                }
            }
            // Shown whether or not Pro is active.
            Footnote("Export, deletion and cancellation are always available, with or without Pro.")
        }
    }
}

/**
 * One benefit row: a coloured badge, a title and a body line below it, with an optional hairline
 * under the row.
 */
@Composable
internal fun Benefit(icon: ImageVector, color: Color, title: String, body: String, divider: Boolean = true) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 34 dp badge and the 14 dp spacer below set where the text column starts.
            Badge(icon, color, 34.dp, false)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text all the width left after the badge, so long titles wrap
            // instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(title, color = Drift.text, style = MaterialTheme.typography.titleMedium)
                Text(body, color = Drift.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // 64 dp is the 16 dp row padding plus the 34 dp badge plus the 14 dp spacer, so the line
        // starts under the text, not under the icon.
        if (divider) Hairline(start = 64.dp)
    }
}

/** The pinned buy bar. It subscribes directly, so the model's state is read here. */
@Composable
private fun BuyBar(model: DriftViewModel) {
    // May be null when the composition is not hosted by an Activity; then tapping a buy button
    // does nothing.
    val activity = LocalActivity.current
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // collectAsState makes the bar recompose whenever the shop state or the billing message
    // changes.
    val shop by model.billing.shop.collectAsState()
    val message by model.billing.message.collectAsState()
    val ent = model.entitlement

    Column(
        Modifier
            .background(MaterialTheme.colorScheme.surface)
            .navigationBarsPadding(),
    ) {
        Hairline()
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An active entitlement takes priority over the shop state: no buy buttons are shown,
            // whatever Play reports.
            if (ent.active) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.CheckCircle, null, Modifier.size(22.dp), tint = Drift.teal)
                    Spacer(Modifier.width(8.dp))
                    Text("Pro is active", color = Drift.text, style = MaterialTheme.typography.titleMedium)
                }
                // Only the source "grant" gets the grant wording; every other source is described
                // as a Google Play purchase.
                val how = if (ent.source == "grant") "Granted by Larkspur." else "Purchased through Google Play."
                // expiresAt is read as epoch milliseconds and formatted in the device's default
                // date style; when it is null the sentence is left out.
                val until = ent.expiresAt
                    ?.let { " Renews or ends ${DateFormat.getDateInstance().format(Date(it))}." }
                    ?: ""
                Small("$how$until")
                // Play subscribers manage or cancel in Google Play.
                if (ent.source == "play") QuietButton(
                    "Manage subscription",
                    { uriHandler.openUri("https://play.google.com/store/account/subscriptions?package=${context.packageName}") },
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            } else when (val s = shop) {
                Shop.Loading -> Small("Checking Google Play…")
                Shop.NotConfigured -> PrimaryButton(
                    "Pro isn't on sale in this build yet",
                    {},
                    Modifier.fillMaxWidth(),
                    false,
                )
                is Shop.Unavailable -> Small(s.why)
                is Shop.Ready -> s.products.forEach { product ->
                    val (price, note) = offer(product)
                    // One button and one note per product, in the order the shop lists them.
                    PrimaryButton(
                        price,
                        { if (activity != null) model.billing.buy(activity, product) },
                        Modifier.fillMaxWidth(),
                    )
                    // The note from offer, such as the trial terms or the one-time wording.
                    Small(note)
                }
            }

            // A polite live region makes screen readers announce a new billing message without
            // interrupting.
            message?.let {
                Text(
                    it,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    textAlign = TextAlign.Center,
                    color = Drift.teal,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Restore is offered only when products have loaded or Pro is already active, so it is
            // hidden while loading, not configured or unavailable.
            if (shop is Shop.Ready || ent.active) {
                // rememberCoroutineScope cancels this call if the bar leaves the composition.
                TextButton(onClick = { scope.launch { model.billing.restore() } }) {
                    Text("Restore purchases")
                }
            }
        }
    }
}

/**
 * Centred, muted small print with a 6 dp top gap, used for status lines and product notes.
 */
@Composable
private fun Small(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 6.dp),
        textAlign = TextAlign.Center,
        color = Drift.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The button label and note for a product, built from the prices Google Play returns. */
private fun offer(p: ProductDetails): Pair<String, String> {
    // Only the first subscription offer is read, and any others are ignored. A product with no
    // offers, or with an empty phase list, falls through to the one-time branch.
    val phases = p.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList
    if (!phases.isNullOrEmpty()) {
        // The last phase is taken as the recurring price; earlier phases, such as a trial, come
        // before it.
        val phase = phases.last()
        // The leading "1 " is dropped for single periods: "P1M" gives "1 month", so the label
        // reads "4.99 / month", while "P3M" keeps "/ 3 months".
        val price = "${phase.formattedPrice}" +
            (periodWords(phase.billingPeriod)?.removePrefix("1 ")?.let { " / $it" } ?: "")
        // A free trial is the pricing phase that costs nothing.
        val trial = phases
            .firstOrNull { it.priceAmountMicros == 0L }
            ?.billingPeriod
            ?.let(::periodWords)
        // With phases [free for P1W, 4.99 for P1M] the label is "Try free for 1 week" and the note
        // "Then 4.99 / month. Cancel any time in Google Play." Without a zero-cost phase, the
        // product name leads the label.
        return if (trial != null) {
            "Try free for $trial" to "Then $price. Cancel any time in Google Play."
        } else {
            "${p.name} · $price" to "Cancel any time in Google Play."
        }
    }
    // No subscription phases: treat it as a one-time product.
    val price = p.oneTimePurchaseOfferDetails?.formattedPrice
    // When Play gives no one-time price, the label keeps the name and separator with an empty
    // price.
    return "${p.name} · ${price ?: ""}" to "One-time purchase through Google Play."
}

/**
 * Turns an ISO 8601 period such as "P1M" or "P3D" into words, or null when it can't be read.
 */
fun periodWords(iso: String): String? {
    // Unparseable strings become null instead of throwing.
    val p = runCatching { Period.parse(iso) }.getOrNull()
    // Only the largest non-zero unit is used, so "P1Y6M" reads "1 year". A zero or negative period
    // falls to the else branch and gives null.
    return when {
        p == null -> null
        p.years > 0 -> "${p.years} year${"s".takeIf { p.years > 1 } ?: ""}"
        p.months > 0 -> "${p.months} month${"s".takeIf { p.months > 1 } ?: ""}"
        // Whole multiples of seven days read as weeks: "P14D" gives "2 weeks", and "P1W" parses to
        // 7 days and gives "1 week".
        p.days > 0 && p.days % 7 == 0 -> "${p.days / 7} week${"s".takeIf { p.days > 7 } ?: ""}"
        // Any other positive day count stays in days, for example "P3D" gives "3 days".
        p.days > 0 -> "${p.days} day${"s".takeIf { p.days > 1 } ?: ""}"
        else -> null
    }
}
