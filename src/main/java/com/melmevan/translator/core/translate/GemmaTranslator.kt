package com.melmevan.translator.core.translate

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.melmevan.translator.BuildConfig
import com.melmevan.translator.core.tier.TierManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * On-device LLM translation via LiteRT-LM (Gemma). The [Engine] is created
 * once and kept; each request opens its own conversation, collects the whole
 * reply and closes it again. A failed engine init disables this translator.
 */
class GemmaTranslator(
    private val context: Context? = null,
    private val tiers: TierManager? = null,
) : TranslationEngine {

    override val kind = EngineKind.GEMMA
    private var engine: Engine? = null
    private var initFailed = false

    // Guards engine init and serializes generation on the shared engine.
    private val lock = Mutex()

    /**
     * Returns null rather than throwing in every case: no context or tiers, a failed init, Gemma
     * disabled, no model file, low RAM, a generation error, or output that is blank once cleaned.
     */
    override suspend fun translate(text: String, style: Style, target: String): String? {
        val ctx = context ?: return null
        val tier = tiers ?: return null
        if (initFailed) return null
        if (!tier.gemmaEnabled.first()) return null
        if (!GemmaModel.isPresent(ctx)) return null
        if (!ramHeadroom(ctx)) {
            Log.w(TAG, "skip: low RAM headroom")
            return null
        }
        ensureEngine(ctx) ?: return null
        val prompt = buildPrompt(text, style, target)
        return withContext(Dispatchers.Default) {
            runCatching {
                // Only one conversation runs on the shared engine at a time.
                lock.withLock {
                    val buf = StringBuilder()
                    // use closes the conversation even when collecting throws. The engine is read
                    // under the lock, so one that close() released is never used.
                    (engine ?: return@withLock null).createConversation().use { c ->
                        c.sendMessageAsync(prompt).collect { buf.append(it) }
                    }
                    buf.toString()
                }
            }.onFailure {
                Log.e(TAG, "generate failed", it)
            }.getOrNull()
                ?.let { clean(it) }
                ?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Needs room for loading the model plus a reserve while no engine is
     * loaded, only the reserve once one is resident, and never while the
     * framework reports low memory.
     */
    private fun ramHeadroom(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // memory taken by a cold model load
        val needed = if (engine != null) 0L else BuildConfig.GEMMA_MODEL_BYTES
        // With RESERVE_BYTES at 419,430,400, a cold load needs availMem of at least 3,007,578,112
        // bytes and a resident engine needs 419,430,400.
        return !info.lowMemory && info.availMem >= needed + RESERVE_BYTES
    }

    private suspend fun ensureEngine(ctx: Context): Engine? {
        // Fast path without the lock; the null check is repeated under the lock so two callers
        // never both build an engine.
        engine?.let { return it }
        return lock.withLock {
            // On failure engine stays null and initFailed blocks every later call.
            if (engine == null) engine = runCatching {
                Engine(EngineConfig(GemmaModel.file(ctx).absolutePath)).also { it.initialize() }
            }.onFailure { Log.e(TAG, "engine init failed", it); initFailed = true }.getOrNull()
            engine
        }
    }

    private fun buildPrompt(text: String, style: Style, target: String): String {
        val lang = LanguagePacks.byCode(target).english
        return "You are a translation engine. Translate the game text into $lang.\n" +
            "Style/tone: ${style.promptHint}\n" +
            "Output ONLY the translation, nothing else.\n" +
            "Text: $text\nTranslation:"
    }

    // Strips wrapping quotes and any echoed prompt-label prefix the model adds
    // despite "output ONLY the translation" ("Translation:", Thai "แปล:").
    private fun clean(raw: String): String =
        raw.trim()
            .removePrefix("Translation:")
            .removePrefix("แปล:")
            .trim()
        .trim('"', '“', '”', ' ', '\n')

    /**
     * Closes the engine once a running generation or init lets go of the lock, without blocking
     * the caller. After close, the next translate loads the engine again and must pass the
     * cold-load RAM check.
     */
    fun close() {
        CoroutineScope(Dispatchers.Default).launch {
            lock.withLock {
                runCatching { engine?.close() }
                engine = null
            }
        }
    }

    private companion object {
        const val TAG = "GemmaTranslator"
        // free memory kept on top of what the model itself needs
        const val RESERVE_BYTES = 400L * 1024 * 1024
    }
}
