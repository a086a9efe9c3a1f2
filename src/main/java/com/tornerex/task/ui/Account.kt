/*
 * Two composables for the account flow: SignInScreen for the signed-out state and AccountCard for
 * the signed-in state. Both read vm.busy and vm.authError, which the view model owns, and route
 * sign-in, sign-out and deletion to the view model with the current Activity. Neither screen keeps
 * auth state of its own; AccountCard only holds a local flag for its two-step delete confirmation.
 */
package com.tornerex.task.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.BuildConfig
import com.tornerex.task.DriftViewModel
import com.tornerex.task.R

/** Sign-in screen with Google sign-in, a study space entry and the privacy policy link. */
@Composable
fun SignInScreen(vm: DriftViewModel, onStudy: () -> Unit) {
    // LocalActivity.current can be null when the composition is not hosted in an Activity, so
    // handlers below use context?.let and a tap then does nothing instead of calling the view
    // model.
    val context = LocalActivity.current
    val uriHandler = LocalUriHandler.current
    Box(modifier = Modifier.fillMaxSize()) {
        // Aurora is the first child of the Box, so it is drawn behind the column.
        Aurora()
        // systemBarsPadding comes before verticalScroll so the scroll area stays clear of the
        // system bars, while the later padding applies inside the scrolled content;
        // Arrangement.Center centres the content when it fits and it scrolls when it does not,
        // such as on short screens or with large fonts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo has a null contentDescription because it is decorative and the app name
            // text below carries its meaning.
            Box(Modifier.size(132.dp).glass(CardShape), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(R.drawable.ic_brand),
                    contentDescription = null,
                    modifier = Modifier.size(84.dp),
                )
            }
            Spacer(Modifier.height(28.dp))
            Text(stringResource(R.string.app_name), color = Drift.text, fontWeight = FontWeight(650),
                fontSize = 36.sp, letterSpacing = (-1.5).sp, textAlign = TextAlign.Center)
            Text("Sign in to sync your Orbitly lists, projects, and focus history.",
                color = Drift.muted, fontSize = 16.sp, textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 340.dp).padding(top = 10.dp))
            Spacer(Modifier.height(40.dp))
            // enabled = !vm.busy blocks a second sign-in while one is running, and the label below
            // reads the same flag, so both change together on recomposition.
            GlassButton(
                onClick = { context?.let(vm::signIn) },
                modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth().height(56.dp),
                shape = Pill,
                tint = Drift.teal,
                strength = 2.5f,
                enabled = !vm.busy,
            ) {
                Text(
                    if (vm.busy) "Signing in…" else "Continue with Google",
                    color = Drift.text,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp,
                )
            }
            if (BuildConfig.LOCAL_EMULATOR_HOST.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                QuietButton(
                    "QA: sign in to local emulator",
                    { vm.signInEmulator() },
                    modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth(),
                )
            }
            // The error appears whenever authError is non-null, and the polite live region lets
            // screen readers announce it without interrupting.
            vm.authError?.let {
                Text(it, color = Drift.pink, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 14.dp).semantics { liveRegion = LiveRegionMode.Polite })
            }
            Spacer(Modifier.height(12.dp))
            // onStudy is passed through unchanged, so opening the study space never goes through
            // the view model or needs a signed-in user.
            QuietButton(
                "Open study space",
                onStudy,
                modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth(),
                color = Drift.teal,
            )
            Spacer(Modifier.height(12.dp))
            // This button has no enabled argument, so the privacy policy stays reachable even
            // while vm.busy is true.
            GlassButton(
                onClick = { uriHandler.openUri("https://app.example/tasks/privacy") },
                shape = Pill,
                strength = 0.5f,
            ) { Text("Privacy policy", color = Drift.tealDark, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** Signed-in account card with sign-out, privacy policy and permanent account deletion. */
@Composable
fun AccountCard(vm: DriftViewModel, modifier: Modifier = Modifier) {
    val context = LocalActivity.current
    val uriHandler = LocalUriHandler.current
    // The confirmation flag lives in remember rather than in the view model, so it resets to false
    // whenever the card leaves the composition.
    var confirmDelete by remember { mutableStateOf(false) }
    GlassCard(modifier.fillMaxWidth()) {
        Text("Account", color = Drift.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // If the user or its email is null, the fixed text "Signed in" is shown instead.
        Text(vm.user?.email ?: "Signed in", color = Drift.text, fontSize = 16.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp))
        if (confirmDelete) {
            Text(
                "This permanently deletes your Orbitly account and every task, habit and focus session, on all devices. It can't be undone. Google will ask you to confirm it's you.",
                color = Drift.text, fontSize = 14.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Cancel only clears the local flag; the delete action hands the Activity to
            // vm.deleteAccount, and vm.busy both relabels it and feeds the busy argument.
            SheetButtons(
                "Cancel",
                { confirmDelete = false },
                if (vm.busy) "Deleting…" else "Delete forever",
                { context?.let(vm::deleteAccount) },
                !vm.busy,
                Drift.danger,
            )
        } else {
            SheetButtons(
                "Privacy policy",
                { uriHandler.openUri("https://app.example/tasks/privacy") },
                "Sign out",
                { context?.let(vm::signOut) },
                !vm.busy,
                Drift.tealDark,
            )
            // This button only switches the card into confirmation mode, so deletion always takes
            // a second deliberate tap.
            GlassButton(
                { confirmDelete = true },
                Modifier.padding(top = 10.dp).fillMaxWidth().height(48.dp),
                Pill,
                strength = 0.5f,
            ) { Text("Delete account", color = Drift.pink, fontWeight = FontWeight.SemiBold) }
        }
        // Errors from sign-out or deletion appear below either button set, announced politely like
        // those on the sign-in screen.
        vm.authError?.let {
            Text(it, color = Drift.pink, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp)
                .semantics { liveRegion = LiveRegionMode.Polite })
        }
    }
}
