/*
 * Reports whether a fixed package can be launched. On API 34 and later it answers true without any
 * lookup; otherwise it needs a launch intent for that package and at least one activity resolving
 * it with MATCH_DEFAULT_ONLY.
 */
package com.zenledor

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

open class SpikePackageChecker {
    fun isPackageInstalled(context: Context): Boolean {
        val packageManager: PackageManager = context.packageManager
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // This return leaves the whole method, so intent is assigned only on older versions.
            return true
        } else {
            // A null launch intent makes the method return false.
            packageManager.getLaunchIntentForPackage("com.google.android.apps.healthdata")
        } ?: return false
        val activities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later use the ResolveInfoFlags overload, since the int-flag one is
            // deprecated there.
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            )
        } else {
            packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        return activities.isNotEmpty()
    }
}
