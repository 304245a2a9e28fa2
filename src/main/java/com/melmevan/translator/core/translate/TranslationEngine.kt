package com.melmevan.translator.core.translate

/**
 * Abstraction over the translation engines. Implementations take the target language
 * and style as parameters.
 */
interface TranslationEngine {
    /**
     * The same type that TranslateResult records as its producing engine.
     */
    val kind: EngineKind
    /**
     * Translate one caption into [target] dressed in [style].
     */
    suspend fun translate(text: String, style: Style, target: String): String?
}
