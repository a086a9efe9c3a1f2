/*
 * Renders the settings screen: a subscription section driven by the view model's billing state and
 * entitlement, followed by data export and server-backup deletion. On first composition, a single
 * effect connects billing, refreshes and syncs the entitlement, and then reloads the model's
 * entitlement. Billing's shop and message flows are collected as Compose state, so the Pro section
 * recomposes when either changes. Export and delete results go to a separate local message shown
 * under the data buttons. ProSection shows entitlement details when active; otherwise it shows one
 * purchase button per product from the shop state.
 */
package com.tornerex.task.ui

import android.app.Activity
import android.content.Context
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.billing.Shop
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(model: DriftViewModel, onProClick: () -> Unit) {
    // The scope is tied to this composition, so export, delete and restore coroutines are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // This is null when the view's context is not itself an Activity, and in that case the
    // purchase buttons do nothing when tapped.
    val activity = LocalView.current.context as? Activity
    val uriHandler = LocalUriHandler.current

    val shop by model.billing.shop.collectAsState()
    val billingMessage by model.billing.message.collectAsState()
    var message by remember { mutableStateOf<String?>(null) }

    // Connect Google Play as soon as the screen opens.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition. Billing is started before the
        // refresh and the sync, and the boolean returned by the sync decides whether the model
        // also loads the backup.
        model.billing.start()
        model.billing.refreshEntitlement()
        val wasUpgraded = model.billing.syncBackendEntitlement()
        model.refreshEntitlement(loadBackup = wasUpgraded)
    }

    // CreateDocument lets the user pick where to save a JSON file. The uri is null when the picker
    // is cancelled, and then nothing is exported.
    val exportLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) scope.launch { exportTo(model, context, uri) { message = it } }
    }

    ProSection(model, uriHandler, context, onProClick, shop, activity, billingMessage, scope)

    CardTitle("Your data")
    Text(
        "Export a copy of everything, or remove your server backup. The file on your device is never deleted automatically.",
        color = Drift.muted, fontSize = 14.sp
    )
    // The launch argument is only the suggested file name, and the user may change it in the
    // picker.
    QuietButton("Export all my data (JSON)", { exportLauncher.launch("brindlewood-backup.json") }, Modifier.padding(top = 8.dp))
    QuietButton("Delete my backup from the server") { scope.launch { deleteCloud(model) { message = it } } }

    // Holds only the latest export or delete result; billing messages are shown inside the Pro
    // section instead.
    message?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = Drift.teal, fontSize = 13.sp) }
    Text("Licensed under the GNU GPL v3. Not medical or therapeutic advice.", modifier = Modifier.padding(top = 14.dp), color = Drift.faint, fontSize = 11.sp)
}

@Composable
private fun ProSection(
    model: DriftViewModel, uriHandler: UriHandler, context: Context,
    onProClick: () -> Unit, shop: Shop, activity: Activity?, message: String?,
    scope: CoroutineScope
) {
    CardTitle("Brindlewood Pro")
    val e = model.entitlement

    if (e.active) {
        // expiresAt is read as epoch milliseconds and formatted with the device's default date
        // style. When it is null, the suffix is empty and the text reads just "Active".
        val renews = e.expiresAt?.let { " · renews or ends ${DateFormat.getDateInstance().format(Date(it))}" } ?: ""
        Text("Active$renews", color = Drift.text, fontSize = 16.sp)
        Text(
            if (e.source == "grant") "Granted by Brindlewood." else "Purchased through Google Play. Manage or cancel in the Play Store.",
            color = Drift.muted, fontSize = 13.sp
        )
        // Only a "play" source gets the manage link, so granted entitlements show no button.
        if (e.source == "play") {
            QuietButton("Manage subscription", {
                uriHandler.openUri("https://play.google.com/store/account/subscriptions?package=${context.packageName}")
            }, Modifier.padding(top = 8.dp))
        }
    } else {
        // The store offer is shown only when there is no active entitlement.
        when (shop) {
            Shop.Loading -> Text("Checking Google Play…", color = Drift.muted)
            Shop.NotConfigured -> Text(
                "Purchases aren't available in this build yet. The AI features unlock when Pro launches.",
                color = Drift.muted, fontSize = 14.sp
            )
            is Shop.Unavailable -> Text(shop.why, color = Drift.muted, fontSize = 14.sp)
            is Shop.Ready -> shop.products.forEach { product ->
                val price = product.subscriptionOfferDetails?.firstOrNull()
                    ?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
                    ?: product.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                // The price comes from the last pricing phase of the first subscription offer. For
                // example, phases [free trial, 4.99] give 4.99. Otherwise it falls back to the
                // one-time price, or to an empty string, which leaves the label ending in " · ".
                PrimaryButton(
                    "${product.name} · $price",
                    {
                        if (activity != null) model.billing.buy(activity, product)
                    },
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                )
            }
        }
    }

    // Restore is offered once the store is ready, and also to an entitled user while the store is
    // loading or unavailable.
    if (shop is Shop.Ready || e.active) {
        QuietButton("Restore purchases", {
            scope.launch { restorePurchases(model) }
        }, Modifier.padding(top = 4.dp))
    }

    if (message != null) {
        Text(message, modifier = Modifier.padding(top = 6.dp), color = Drift.teal, fontSize = 13.sp)
    }
    // Only the label depends on the entitlement; both states call the same onProClick.
    QuietButton(if (e.active) "What's in Pro" else "See what Pro adds", onProClick, Modifier.fillMaxWidth().padding(top = 8.dp))
    Text(
        "Export, deletion and cancellation are always available, with or without Pro.",
        modifier = Modifier.padding(top = 6.dp), color = Drift.faint, fontSize = 12.sp
    )
}
