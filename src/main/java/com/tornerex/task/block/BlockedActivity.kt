/*
 * Shows the block board for the package named in the launching intent, rebuilding the reason,
 * title and end time from the extras BlockService puts in. Labels, the focused task's title and
 * the block settings are read once at creation and passed to the Refocus composable. Its callbacks
 * either send the user Home or record an override and reopen the blocked app.
 */
package com.tornerex.task.block

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.tornerex.task.Prefs
import com.tornerex.task.Store
import com.tornerex.task.focus.FocusController
import com.tornerex.task.ui.DriftTheme
import com.tornerex.task.usage.UsageRepo
import java.time.LocalDate

/** The block board, shown after the foreground app has been pushed to the back. */
class BlockedActivity : ComponentActivity() {

    /**
     * These keys must match the ones BlockService writes.
     */
    companion object {
        const val EXTRA_PKG = "pkg"
        const val EXTRA_REASON = "reason"
        const val EXTRA_TITLE = "title"
        const val EXTRA_UNTIL = "until"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Without a package there is nothing to show, so the board closes at once.
        val pkg = intent.getStringExtra(EXTRA_PKG) ?: return finish()
        // valueOf throws on a missing or unknown name, so those cases fall back to FOCUS.
        val reason = runCatching {
            BlockReason.valueOf(intent.getStringExtra(EXTRA_REASON) ?: "")
        }.getOrDefault(BlockReason.FOCUS)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        // 0 means no end time, matching the 0 BlockService writes when the decision has no
        // untilWall.
        val untilWall = intent.getLongExtra(EXTRA_UNTIL, 0L)

        val prefs = Prefs(this)
        val usage = UsageRepo(this)
        val label = usage.label(pkg)
        // This is null unless the focus state has a taskId that matches a task in Store.
        val taskTitle = FocusController.state.value?.taskId?.let { id ->
            Store(this).tasks().firstOrNull { it.id == id }?.title
        }

        setContent {
            DriftTheme(mode = prefs.themeMode) {
                // onOverride saves an override for this package through BlockRules.withOverride
                // and logs it with overridden = true. It then launches the app's launcher entry if one
                // exists and closes the board; a package with no launch intent just closes it.
                Refocus(
                    app = label,
                    reason = reason,
                    title = title,
                    untilWallMs = untilWall,
                    taskTitle = taskTitle,
                    graceSeconds = prefs.block.graceSeconds,
                    overrideMinutes = prefs.block.overrideMinutes,
                    mascot = prefs.mascot,
                    onGo = { goHome() },
                    onOverride = {
                        prefs.block = BlockRules.withOverride(prefs.block, pkg, System.currentTimeMillis())
                        prefs.logBlock(LocalDate.now().toEpochDay(), overridden = true)
                        packageManager.getLaunchIntentForPackage(pkg)?.let { launch ->
                            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        finish()
                    },
                )
            }
        }
    }

    /** Sends the user to the home screen and closes the board. */
    private fun goHome() {
        // The user goes to the launcher rather than back to the blocked app, which may still sit
        // behind the board.
        startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }
}
