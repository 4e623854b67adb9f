/*
 * Opens links in a Custom Tab whose toolbar uses the Beacon primary colour, launched as a new task
 * and, on API 22 and up, with this app named as referrer.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

internal class LinkLauncher(
    private val context: Context,
    beaconColours: BeaconColours
) {

    /**
     * The colour is read once here, so later changes to primaryColor do not reach tabs opened by
     * this instance.
     */
    private val tabsBuilder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
        .setToolbarColor(beaconColours.primaryColor)

    fun openLink(linkUri: String) {
        val tabsIntent = tabsBuilder.build()
        // Assigning flags replaces any flags already on the intent; FLAG_ACTIVITY_NEW_TASK lets
        // the launch work from a non-Activity Context.
        tabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // EXTRA_REFERRER exists only from API 22 (LOLLIPOP_MR1).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            val packageUrl = Uri.parse("android-app://${context.packageName}")
            tabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, packageUrl)
        }

        tabsIntent.launchUrl(context, Uri.parse(linkUri))
    }
}
