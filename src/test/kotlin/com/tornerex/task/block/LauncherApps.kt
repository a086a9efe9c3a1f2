/*
 * Registers a package with Robolectric's package manager, so that queries for launcher activities
 * find it under the given label.
 */
package com.tornerex.task.block

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** For tests: installs an app with a launcher activity, as the app drawer would list it. */
fun installLauncherApp(pkg: String, label: String) {
    val pm = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
    val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    // The activity shares appInfo, so its label resolves to nonLocalizedLabel.
    val main = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = appInfo; exported = true }
    pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
    pm.addOrUpdateActivity(main)
    // MAIN with LAUNCHER is what an app-drawer query matches; without this filter the package is
    // installed but never listed.
    pm.addIntentFilterForActivity(
        ComponentName(pkg, main.name),
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER); addCategory(Intent.CATEGORY_DEFAULT) },
    )
}
