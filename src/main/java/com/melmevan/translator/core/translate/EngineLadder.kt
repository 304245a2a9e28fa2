package com.melmevan.translator.core.translate

import android.content.Context
import com.melmevan.translator.core.tier.TierManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Engine ladder: each rung is tried only when the ones above it return nothing.
 *
 *  - [quick]: Google web tier, then ML Kit on-device, then the input text.
 *  - [styled]: local cache, then on-device AI (Nano, then Gemma), then the
 *    cloud backend only when the device cannot run Gemma.
 */
class EngineLadder(
    tiers: TierManager? = null,
    deviceId: String = "android",
    context: Context? = null,
    private val nano: NanoTranslator = NanoTranslator(),
    private val googleWeb: GoogleWebTranslator = GoogleWebTranslator(),
    private val mlKit: MlKitTranslator = MlKitTranslator(),
) {
    private val gemma = GemmaTranslator(context, tiers)
    private val cloud = BackendTranslator(tiers, deviceId)
    private val styleCache = StyleCache(tiers, deviceId) // local cache of styled results
    private val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var sourceLang = "auto"

    // A device able to run Gemma never falls back to the cloud for styled
    // translation; this depends on the device, not on whether the model is
    // downloaded yet.
    private val gemmaCapable = context != null && GemmaModel.configured &&
        DeviceCaps.gemmaEligible(context)

    /**
     * Sets the language the user types in, for both the Google web tier and
     * ML Kit.
     */
    fun setSourceLanguage(tag: String) {
        sourceLang = tag
        mlKit.sourceLang = tag
        googleWeb.sourceLang = tag
    }

    /**
     * Cheap fast line shown while the richer style renders. FAST tiers first:
     * Google Translate web tier, then ML Kit on-device. Returns the first that
     * answers, or the input text when neither does.
     */
    suspend fun quick(text: String, target: String): String? {
        googleWeb.translate(text, Style.GENERAL, target)?.let { return it }
        return mlKit.translate(text, Style.BASIC, target) ?: text
    }

    /**
     * Styled translation. Order: cache → on-device AI (Nano, then Gemma) →
     * cloud ONLY if the device cannot run Gemma → null. An on-device answer is
     * stored in the cache in the background.
     *
     * `null` means the styled pass is unavailable on a Gemma-capable device.
     */
    suspend fun styled(text: String, style: Style, target: String): String? {
        val cached = styleCache.lookup(style, target, text, sourceLang)
        if (cached != null) return cached
        val onDevice = nano.translate(text, style, target) ?: gemma.translate(text, style, target)
        if (onDevice != null) {
            bg.launch { runCatching { styleCache.store(style, target, text, onDevice, sourceLang) } }
            return onDevice
        }
        return if (gemmaCapable) null else cloud.translate(text, style, target)
    }

    fun close() {
        mlKit.close()
        gemma.close()
        bg.cancel()
    }
}
