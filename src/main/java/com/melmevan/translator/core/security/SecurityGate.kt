package com.melmevan.translator.core.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/** Tells a rooted or tampered device, on which the app shows only its block screen. */
object SecurityGate {
    /** Where an su binary lands on a rooted Android device (Android's own paths only). */
    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/vendor/bin/su", "/data/local/su", "/data/local/bin/su",
        "/data/local/xbin/su",
    )

    /** Apps that hand out root. */
    private val ROOT_APPS = listOf(
        "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser",
        "com.noshufou.android.su", "com.kingroot.kinguser",
    )

    fun isCompromised(context: Context): Boolean =
        // A build signed with the test keys is a custom or tampered system image.
        Build.TAGS?.contains("test-keys") == true ||
            SU_PATHS.any { File(it).exists() } ||
            ROOT_APPS.any { installed(context, it) }

    private fun installed(context: Context, pkg: String) = try {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}
