package com.melmevan.translator.core.translate

/**
 * On-device AI translation engine. Not wired to a model yet, so it always
 * returns `null`.
 */
class NanoTranslator : TranslationEngine {
    override val kind = EngineKind.NANO

    override suspend fun translate(text: String, style: Style, target: String): String? {
        // Both paths return null, so style and target never affect the result.
        if (!DeviceCaps.nanoAvailable()) return null
        return null
    }
}
