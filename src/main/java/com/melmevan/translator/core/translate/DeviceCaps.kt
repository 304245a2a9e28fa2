package com.melmevan.translator.core.translate

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.StatFs
import com.melmevan.translator.BuildConfig

/**
 * Device and SoC checks for the Gemma model file.
 *
 * RAM, the arm64-v8a ABI, API level, core count, Vulkan and free-storage checks are enforced.
 * Otherwise, the exact (case-sensitive) [Build.SOC_MODEL] is compared against [SOC_DENYLIST],
 * which is empty by default, so nothing is refused by name unless a chip is added there.
 */
object DeviceCaps {
    const val MIN_RAM_GB = 6.0
    const val MIN_CORES = 6
    const val MIN_API = 29

    /** Exact, case-sensitive SoC-name allowlist; empty by default. */
    private val SOC_ALLOWLIST: Set<String> = emptySet()

    /** Exact, case-sensitive SoC-name denylist; empty by default. Nothing is refused by name
     *  unless it is added here. */
    private val SOC_DENYLIST: Set<String> = emptySet()

    /** When true, an SoC missing from [SOC_ALLOWLIST] is not refused. */
    private const val ALLOW_UNLISTED = true

    /** Approximate model size in bytes, used for the storage check. */
    private const val MODEL_BYTES = BuildConfig.GEMMA_MODEL_BYTES

    private var nanoCache: Boolean? = null

    /** Gemini Nano counts as available when the AICore GenerativeModel class resolves;
     *  the result is cached. */
    fun nanoAvailable(): Boolean {
        // Both outcomes are cached, so a missing class is not probed again in this process.
        nanoCache?.let { return it }
        val ok = runCatching {
            Class.forName("com.google.ai.edge.aicore.GenerativeModel")
        }.isSuccess
        return ok.also { nanoCache = it }
    }

    fun gemmaEligible(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Low-RAM devices are refused regardless of total memory.
        if (am.isLowRamDevice) return false
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // totalMem is in bytes; 5,800,000,000 gives 5.8, below the 6.0 minimum.
        val totalGb = mi.totalMem / 1_000_000_000.0      // decimal GB
        if (totalGb < MIN_RAM_GB) return false
        val arm64 = Build.SUPPORTED_ABIS.any { it == "arm64-v8a" }
        if (!arm64) return false
        if (Build.VERSION.SDK_INT < MIN_API) return false
        if (Runtime.getRuntime().availableProcessors() < MIN_CORES) return false
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION)) return false
        // Twice the model size must be free: 5,176,295,424 bytes.
        if (StatFs(context.filesDir.path).availableBytes < MODEL_BYTES * 2) return false
        // SOC_MODEL exists from API 31; older devices are matched as "unknown".
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else "unknown"
        if (soc in SOC_DENYLIST) return false
        // With ALLOW_UNLISTED true, the allowlist is never consulted.
        if (!ALLOW_UNLISTED && soc !in SOC_ALLOWLIST) return false   // strict path, only when ALLOW_UNLISTED is false
        return true
    }
}
